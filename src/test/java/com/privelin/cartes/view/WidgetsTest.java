/*
 * Checks the four font text widgets, CustomGallery and two static helpers of BaseActivity under
 * Robolectric. The font test inflates the splash layout through a Factory2 that builds every font
 * widget from the attributes of its one FontTextView tag. It then draws each widget on a
 * RecordingCanvas to read the pivot translation and the rotation that it applies. A second test
 * rasterizes the real splash title and counts inked pixels outside its box. The gallery test
 * drives stickToBorder with touch events, and the last test checks e-mail validation and the slide
 * animation's end matrix.
 */
package com.privelin.cartes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.privelin.cartes.BaseActivity;
import com.privelin.cartes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The widgets of the layouts and BaseActivity's static helpers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/** Keeps the first translation and the rotation that a draw makes. */
	static class RecordingCanvas extends Canvas {
		/**
		 * The first translate's dx and dy, followed by every rotation in call order.
		 */
		final List<Float> calls = new ArrayList<>();

		@Override
		public void translate(float dx, float dy) {
			// Later translates aren't kept, so the first three entries are the first translation's
			// x and y and then the first angle, provided no rotate comes before that translate.
			if (calls.isEmpty()) {
				calls.add(dx);
				calls.add(dy);
			}
			// Both overrides still call super, so the drawing itself goes on unchanged.
			super.translate(dx, dy);
		}

		@Override
		public void rotate(float degrees) {
			calls.add(degrees);
			super.rotate(degrees);
		}
	}

	@Test
	public void fontWidgetsLoadTheirFontAndTurnAroundTheirPivot() {
		Context context = RuntimeEnvironment.getApplication();
		final List<TextView> widgets = new ArrayList<>();
		// the splash title's attributes (font, angle -8, pivot bottom_left) given to each widget
		LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
				// Returning null for every other tag lets the inflater build those views as usual.
				if (!name.equals(FontTextView.class.getName())) {
					return null;
				}
				// All four widgets are built from the one AttributeSet, but only the FontTextView
				// at index 3 goes into the layout tree, while the list keeps all four.
				widgets.add(new FontButton(c, attrs));
				widgets.add(new FontRadioButton(c, attrs));
				widgets.add(new FontToggleButton(c, attrs));
				widgets.add(new FontTextView(c, attrs));
				return widgets.get(3);
			}

			@Override
			public View onCreateView(String name, Context c, AttributeSet attrs) {
				return onCreateView(null, name, c, attrs);
			}
		});
		inflater.inflate(R.layout.splash_activity, null);
		// Four widgets are added per call, so 4 means that the layout has exactly one FontTextView
		// tag.
		assertEquals(4, widgets.size());
		for (TextView widget : widgets) {
			Typeface font = widget instanceof FontTextView ? ((FontTextView) widget).getFont()
					: widget instanceof FontButton ? ((FontButton) widget).getFont()
					: widget instanceof FontRadioButton ? ((FontRadioButton) widget).getFont() : ((FontToggleButton) widget).getFont();
			assertNotNull(font);
			// Checked by identity: the font reported must be the very typeface the view uses.
			assertSame(font, widget.getTypeface());
			widget.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
			widget.layout(0, 0, 120, 60);
			RecordingCanvas canvas = new RecordingCanvas();
			widget.draw(canvas);
			// With a 120 x 60 box and a bottom-left pivot, the expected calls are translate(0,
			// 60), where 60 is the height, then rotate(-8). The class name labels the failure.
			assertEquals(widget.getClass().getSimpleName(), List.of(0f, 60f, -8f), canvas.calls.subList(0, 3));
		}

		// Built without attributes, it has no font and the same typeface as a plain TextView.
		FontTextView plain = new FontTextView(context);
		assertNull(plain.getFont());
		assertEquals(new TextView(context).getTypeface(), plain.getTypeface());

		// a font that the assets don't hold is left out, and the widget keeps the default one
		new FontButton(context).setFont("fonts/Absente.ttf");
		new FontRadioButton(context).setFont("fonts/Absente.ttf");
		new FontToggleButton(context).setFont("fonts/Absente.ttf");
		plain.setFont("fonts/Absente.ttf");
		// The other three widgets are only expected to survive the missing font without throwing,
		// so only plain is checked.
		assertNull(plain.getFont());
	}

	/**
	 * NATIVE graphics mode makes Robolectric really rasterize, so the bitmap holds the pixels that
	 * were drawn.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSplashTitleTurnsInsideItsBox() {
		Context context = RuntimeEnvironment.getApplication();
		View splash = LayoutInflater.from(context).inflate(R.layout.splash_activity, null);
		splash.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		splash.layout(0, 0, 480, 800);
		// The title is taken as the root's first child, so reordering the layout's children breaks
		// this test.
		View title = ((ViewGroup) splash).getChildAt(0);
		// drawn with a 100 px margin all round: every inked pixel must lie inside the title's own box
		Bitmap bitmap = Bitmap.createBitmap(title.getWidth() + 200, title.getHeight() + 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// With this shift, the title's box covers x in [100, 100+width) and y in [100, 100+height)
		// of the bitmap.
		canvas.translate(100, 100);
		title.draw(canvas);
		int inside = 0;
		int outside = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// A new ARGB_8888 bitmap starts fully transparent, so any nonzero alpha is ink
				// from the title.
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
					boolean in = x >= 100 && x < 100 + title.getWidth() && y >= 100 && y < 100 + title.getHeight();
					inside += in ? 1 : 0;
					outside += in ? 0 : 1;
				}
			}
		}
		// Requiring some ink inside keeps a title that draws nothing from passing the outside
		// check by default.
		assertTrue(inside > 0);
		assertEquals(0, outside);
	}

	@Test
	public void galleryMovesOffItsEndsWhenReleased() {
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		CustomGallery gallery = new CustomGallery(context, null);
		context.setContentView(gallery);
		gallery.setAdapter(new android.widget.ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c", "d"}));
		gallery.setSelection(0);
		// The test expects stickToBorder to leave the first item alone while a touch is down, and
		// the release to move the selection to 1.
		gallery.onTouch(gallery, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		gallery.stickToBorder();
		assertEquals(0, gallery.getSelectedItemPosition());
		gallery.onTouch(gallery, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(1, gallery.getSelectedItemPosition());
		// From the last of four items (3), stickToBorder moves one step inward to 2.
		gallery.setSelection(3);
		gallery.stickToBorder();
		assertEquals(2, gallery.getSelectedItemPosition());

		// with two items there is no middle to move to: nothing moves
		final List<Integer> moves = new ArrayList<>();
		// Overriding setSelection(position, animate) records every move requested, so an empty
		// list proves that no move was asked for, not only that the position is unchanged.
		CustomGallery two = new CustomGallery(context, null) {
			@Override
			public void setSelection(int position, boolean animate) {
				moves.add(position);
				super.setSelection(position, animate);
			}
		};
		two.setAdapter(new android.widget.ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
		two.stickToBorder();
		assertEquals(List.of(), moves);
	}

	@Test
	public void emailValidationAndSlideAnimation() {
		for (String valid : new String[] {"a@b.fr", "prenom.nom@exemple.co.uk"}) {
			assertEquals(valid, true, BaseActivity.validateEmail(valid));
		}
		// Each invalid input lacks one piece: null, empty, a domain without a dot, no local part,
		// no @, or an empty label before the dot. The null is expected to give false rather than
		// throw.
		for (String invalid : new String[] {null, "", "a@b", "@b.fr", "a.b.fr", "a@.fr"}) {
			assertEquals(invalid, false, BaseActivity.validateEmail(invalid));
		}

		// initialize gives the view 40 x 20 and its parent 200 x 100. The expected end translation
		// (100, -100) equals 0.5 × 200 and -1 × 100, so these values are fractions of the parent's
		// size.
		Animation slide = BaseActivity.createSlideAnimation(0f, 0.5f, 0f, -1f);
		assertEquals(500, slide.getDuration());
		slide.initialize(40, 20, 200, 100);
		slide.setStartTime(0);
		Transformation end = new Transformation();
		// At 500 ms, the full duration, the animation reaches its end state. values[2] and
		// values[5] are the matrix's x and y translation.
		slide.getTransformation(500, end);
		float[] values = new float[9];
		end.getMatrix().getValues(values);
		assertEquals(100f, values[2], 0.01f);
		assertEquals(-100f, values[5], 0.01f);
		// Fill-after keeps the view at the end position once the animation is over.
		assertEquals(true, slide.getFillAfter());
	}
}
