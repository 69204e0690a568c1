/*
 * Renders a millisecond delay for log messages, truncated to whole seconds: 999 gives "now", 45000
 * "in 45s", 90000 "in 1m30s".
 */
package com.norteto.cms.core.connect;

class Delay {

    private final long milli;

    public Delay(long milli) {
        this.milli = milli;
    }

    @Override
    public String toString() {
        long seconds = milli / 1000;
        if (seconds == 0) {
            return "now";
        } else if (seconds < 60) {
            return String.format("in %ds", seconds);
        } else {
            return String.format("in %dm%02ds", seconds / 60, seconds % 60);
        }
    }

}
