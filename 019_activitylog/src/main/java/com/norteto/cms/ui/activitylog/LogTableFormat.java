/*
 * Maps each Activity onto six table columns for a glazed lists table; getColumnName takes
 * localized headers from the NbBundle and getColumnValue returns the matching field, so the two
 * switches must keep the same column order.
 */
package com.norteto.cms.ui.activitylog;

import ca.odell.glazedlists.gui.TableFormat;

import com.norteto.activitylogger.api.ActivityRetriever.Activity;

import java.util.Date;

import org.openide.util.NbBundle;

class LogTableFormat implements TableFormat<Activity> {

    @Override
    public int getColumnCount() {
        // Must equal the number of cases handled below (0 through 5); raising it without adding
        // cases makes both methods throw.
        return 6;
    }

    @Override
    public String getColumnName(int index) {
        switch (index) {
            case 0:
                return NbBundle.getMessage(LogTableFormat.class, "Header_Timestamp");
            case 1:
                return NbBundle.getMessage(LogTableFormat.class, "Header_Category");
            case 2:
                return NbBundle.getMessage(LogTableFormat.class, "Header_Type");
            case 3:
                return NbBundle.getMessage(LogTableFormat.class, "Header_User");
            case 4:
                return NbBundle.getMessage(LogTableFormat.class, "Header_Subject");
            case 5:
                return NbBundle.getMessage(LogTableFormat.class, "Header_Info");
        }
        // Any index outside 0 to 5 falls through the switch and ends here.
        throw new IndexOutOfBoundsException();
    }

    @Override
    public Object getColumnValue(Activity activity, int columnIndex) {
        switch (columnIndex) {
            case 0:
                // Date(long) reads the timestamp as milliseconds since the epoch.
                return new Date(activity.getTimestamp());
            case 1:
                return activity.getCategoryName();
            case 2:
                return activity.getTypeName();
            case 3:
                return activity.getUserName();
            case 4:
                return activity.getSubjectName();
            case 5:
                return activity.getInfo();
        }
        throw new IndexOutOfBoundsException();
    }

}
