/*
 * Shows a yes/no prompt whose title comes from the intent's "title" extra. Either button sets the
 * matching result code and closes, so the caller reads the answer in onActivityResult.
 */
package com.privelin.cartes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.privelin.cartes.utils.Constants;

/**
 * Confirmation popup titled by the "title" extra. Yes ends with Constants.RESULT_YES, no with
 * Constants.RESULT_NO.
 */
public class CustomPopupActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custompopup);
		((TextView) findViewById(R.id.title)).setText(getIntent().getCharSequenceExtra("title"));
		findViewById(R.id.btn_yes).setOnClickListener(this);
		findViewById(R.id.btn_no).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		setResult(v.getId() == R.id.btn_yes ? Constants.RESULT_YES : Constants.RESULT_NO);
		finish();
	}
}
