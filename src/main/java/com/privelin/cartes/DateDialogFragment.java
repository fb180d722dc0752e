/*
 * Opens a DatePickerDialog on int arguments and hands the picked day, as a Calendar, to a listener
 * set by the host. The arguments must be set before the dialog is created.
 */
package com.privelin.cartes;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker opened on the "Year", "Month" and "Day" arguments. The picked day is reported to the
 * listener as a Calendar.
 */
public class DateDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface DateDialogFragmentListener {
		public void dateDialogFragmentDateSet(Calendar date);
	}

	private DateDialogFragmentListener mListener;

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// getInt gives 0 for a missing key, and the month is zero-based, as DatePickerDialog
		// expects.
		return new DatePickerDialog(getActivity(), this, args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar date = Calendar.getInstance();
		// Only year, month and day are set, so the time of day stays the current one from
		// getInstance.
		date.set(year, monthOfYear, dayOfMonth);
		if (mListener != null) {
			mListener.dateDialogFragmentDateSet(date);
		}
	}
}
