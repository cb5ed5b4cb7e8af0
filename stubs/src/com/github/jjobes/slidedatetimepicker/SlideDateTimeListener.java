package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Stand-in for the slidedatetimepicker library's SlideDateTimeListener: told the date and time
 * picked in a SlideDateTimePicker, or that it was cancelled.
 */
public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
