/*
 * Filters DahuaChannel messages by type, then receives the shared message buffer.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import java.nio.ByteBuffer;

public interface DahuaMessageListener {
	
	public boolean doesMatterMe(int msg_type);
	
	public void handleMessage(ByteBuffer msg);


}
