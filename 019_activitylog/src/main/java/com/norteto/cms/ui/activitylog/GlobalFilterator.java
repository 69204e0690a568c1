/*
 * Gives an activity's category, type, user, subject and info text as the strings the global filter
 * field is matched against, so typed text can match any of these five values.
 */
package com.norteto.cms.ui.activitylog;

import ca.odell.glazedlists.TextFilterator;

import com.norteto.activitylogger.api.ActivityRetriever;

import java.util.List;

/**
 * Text filterator for the generic text field
 *
 */
class GlobalFilterator implements TextFilterator<ActivityRetriever.Activity> {

    @Override
    public void getFilterStrings(List<String> list, ActivityRetriever.Activity activity) {
        list.add(activity.getCategoryName());
        list.add(activity.getTypeName());
        list.add(activity.getUserName());
        list.add(activity.getSubjectName());
        list.add(activity.getInfo());
    }

}
