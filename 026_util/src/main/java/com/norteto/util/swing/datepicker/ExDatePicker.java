package com.norteto.util.swing.datepicker;

import java.util.Date;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Date picker whose "today" can be moved on while the program keeps running over midnight.
 */
public class ExDatePicker extends JXDatePicker {

    public void updateToday() {
        setLinkDay(new Date());
    }
}
