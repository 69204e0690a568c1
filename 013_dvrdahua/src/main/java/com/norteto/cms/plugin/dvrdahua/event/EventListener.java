package com.norteto.cms.plugin.dvrdahua.event;

import java.util.Date;

/**
 * Interface for listening event messages.
 *
 */
public interface EventListener {

	/**
	 * Called with one raw event line and the time to attach to the event built from it.
	 */
	public void pushEvent(String line, Date timestamp);

}
