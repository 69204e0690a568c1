/*
 * Keeps a simulated timestamp that advances with the wall clock from a requested start and can be
 * paused and resumed. Pausing folds the elapsed time into requestedDate, and restoring restarts
 * the clock from now.
 */
package com.norteto.cms.plugin.hikvision.api;

import java.util.Date;

public final class TSSimulation {

  private Date presentationDate;
  private Date requestedDate = null;
  private boolean paused = false;

  public void init(Date _requestedDate, Date _presentationDate) {
    presentationDate = _presentationDate;
    requestedDate = _requestedDate;
  }

  public void doPause() {
    paused = true;
    // init must run first. Example: requested 1000 ms, presented at 0, now 500 gives 1500.
    requestedDate = new Date(requestedDate.getTime() + (new Date().getTime() - presentationDate.getTime()));
  }

  public void doRestore() {
    presentationDate = new Date();
    paused = false;
  }

  public boolean isPaused() {
    return paused;
  }

  public boolean isInitialized() {
    return (requestedDate != null) && (presentationDate != null);
  }

  public Date getSimulatedTS() {
    if (isInitialized()) {
      if (paused) {
        return new Date(requestedDate.getTime());
      }
      // Adds the time elapsed since presentationDate to requestedDate.
      return new Date(requestedDate.getTime() + (new Date().getTime() - presentationDate.getTime()));
    } else {
      // Before init, this returns the real current time.
      return new Date();
    }
  }

}
