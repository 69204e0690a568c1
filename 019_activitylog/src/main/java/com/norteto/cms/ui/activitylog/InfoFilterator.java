/*
 * Gives only an activity's info text to the info filter field, so text typed there is matched
 * against that one value and no other field.
 */
package com.norteto.cms.ui.activitylog;

import ca.odell.glazedlists.TextFilterator;

import com.norteto.activitylogger.api.ActivityRetriever;

import java.util.List;

/**
 * Text filterator for info text field
 *
 */
class InfoFilterator implements TextFilterator<ActivityRetriever.Activity> {

    @Override
    public void getFilterStrings(List<String> list, ActivityRetriever.Activity activity) {
        list.add(activity.getInfo());
    }

}
