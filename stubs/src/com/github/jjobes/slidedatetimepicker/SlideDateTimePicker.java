package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the slidedatetimepicker library's SlideDateTimePicker: a dialog (built in code)
 * with a DatePicker and a TimePicker; OK hands the chosen Date (not before the minimum date) to
 * the listener.
 */
public class SlideDateTimePicker {

    private final FragmentManager mFragmentManager;
    private SlideDateTimeListener mListener;
    private Date mInitialDate, mMinDate;
    private boolean mIs24HourTime;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * The listener is not checked here, so with none set OK and cancel just close the dialog; the
     * slidedatetimepicker library's show throws a NullPointerException when no listener was set.
     */
    public void show() {
        PickerDialog dialog = new PickerDialog();
        dialog.mPicker = this;
        dialog.show(mFragmentManager, "SlideDateTimePicker");
    }

    public static class Builder {
        private final SlideDateTimePicker mPicker;

        public Builder(FragmentManager fragmentManager) {
            mPicker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            mPicker.mListener = listener;
            return this;
        }

        public Builder setInitialDate(Date date) {
            mPicker.mInitialDate = date;
            return this;
        }

        public Builder setMinDate(Date date) {
            mPicker.mMinDate = date;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            mPicker.mIs24HourTime = is24HourTime;
            return this;
        }

        public SlideDateTimePicker build() {
            return mPicker;
        }
    }

    public static class PickerDialog extends DialogFragment {
        SlideDateTimePicker mPicker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mPicker == null) {
                // Recreated by the system without its picker: nothing to report to.
                mPicker = new SlideDateTimePicker(null);
            }
            final SlideDateTimePicker p = mPicker;
            Calendar c = Calendar.getInstance();
            if (p.mInitialDate != null) {
                c.setTime(p.mInitialDate);
            }
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            final DatePicker date = new DatePicker(getActivity());
            date.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
            if (p.mMinDate != null) {
                date.setMinDate(p.mMinDate.getTime());
            }
            final TimePicker time = new TimePicker(getActivity());
            time.setIs24HourView(p.mIs24HourTime);
            time.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            time.setCurrentMinute(c.get(Calendar.MINUTE));
            layout.addView(date);
            layout.addView(time);
            ScrollView scroll = new ScrollView(getActivity());
            scroll.addView(layout);
            return new AlertDialog.Builder(getActivity())
                    .setView(scroll)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Calendar picked = Calendar.getInstance();
                            picked.set(date.getYear(), date.getMonth(), date.getDayOfMonth(),
                                    time.getCurrentHour(), time.getCurrentMinute(), 0);
                            picked.set(Calendar.MILLISECOND, 0);
                            Date result = picked.getTime();
                            if (p.mMinDate != null && result.before(p.mMinDate)) {
                                result = p.mMinDate;
                            }
                            if (p.mListener != null) {
                                p.mListener.onDateTimeSet(result);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (p.mListener != null) {
                                p.mListener.onDateTimeCancel();
                            }
                        }
                    })
                    .create();
        }
    }
}
