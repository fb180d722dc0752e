package com.privelin.cartes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private static AttributeSet attrs(String attributes) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<w xmlns:font=\"" + FontTextView.NAMESPACE + "\" " + attributes + "/>"));
		parser.next();
		return Xml.asAttributeSet(parser);
	}

	@Test
	public void probe() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FontButton b = new FontButton(context, attrs("font:name=\"fonts/DejaVuSans.ttf\" font:angle=\"90\" font:pivot=\"top_left\""));
		assertNotNull(b.getFont());
		FontTextView t = new FontTextView(context, attrs(""));
		System.out.println("TYPEFACE " + t.getTypeface() + " " + t.getFont());
	}
}
