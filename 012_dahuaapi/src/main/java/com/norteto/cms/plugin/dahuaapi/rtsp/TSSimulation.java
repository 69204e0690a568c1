/*
 * Simulates a playback clock: after init, time runs from the requested timestamp at wall-clock
 * speed, counted from the presentation timestamp; pausing freezes it and restoring resumes from
 * there.
 */
package com.norteto.cms.plugin.dahuaapi.rtsp;

import java.util.Date;

public final class TSSimulation {
    private Date presentationDate;
    private Date requestedDate = null;
    private boolean paused = false;
    
    public void init(Date requestedTS, Date presentationTS) {
        this.presentationDate = presentationTS;
        this.requestedDate = requestedTS;
    }
    
    public void doPause() {
        paused = true;
        // Needs init first; folds elapsed time into requestedDate so the paused value holds.
        requestedDate = new Date(requestedDate.getTime() + ((new Date()).getTime() - presentationDate.getTime()));
    }
    
    public void doRestore() {
        // Elapsed time restarts at now, so paused time is skipped.
        presentationDate = new Date();
        paused = false;
    }
    
    public boolean isPaused() {
        return paused;
    }
    
    public boolean isInitialized() {
        return (requestedDate != null && presentationDate != null);
    }

    public Date getSimulatedTS() {
        if (isInitialized()) {
            if (paused) {
                return new Date(requestedDate.getTime());
            }
            // E.g. requested 10:00, presented 10:05, now 10:06 gives 10:01.
            return new Date(requestedDate.getTime() + ((new Date()).getTime() - presentationDate.getTime()));
        } else {
            return new Date();
        }
    }

}
