/*
 * Second step after a date pick. newInstance stores a context, a title resource and a Calendar.
 * The dialog opens on that Calendar's hour and minute in 24-hour form, and the pick is written
 * back into the same Calendar before the listener type shared with DateDialogFragment receives it.
 */
package com.privelin.cartes;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.privelin.cartes.DateDialogFragment.DateDialogFragmentListener;

import java.util.Calendar;

/**
 * Time picker for a day already chosen: the picked hour and minute are set on that Calendar, which
 * is then reported to the listener.
 */
public class TimeDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private Context mContext;
	private int mTitleResId;
	private Calendar mDate;
	private DateDialogFragmentListener mListener;

	public static TimeDialogFragment newInstance(Context context, int titleResId, Calendar date) {
		TimeDialogFragment f = new TimeDialogFragment();
		f.mContext = context;
		f.mTitleResId = titleResId;
		// The Calendar is kept by reference, so onTimeSet changes the caller's own object.
		f.mDate = date;
		return f;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TimePickerDialog dialog = new TimePickerDialog(mContext, this, mDate.get(Calendar.HOUR_OF_DAY), mDate.get(Calendar.MINUTE), true);
		dialog.setTitle(mTitleResId);
		return dialog;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Seconds and milliseconds are left as the Calendar held them.
		mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mDate.set(Calendar.MINUTE, minute);
		if (mListener != null) {
			mListener.dateDialogFragmentDateSet(mDate);
		}
	}
}
