/*
 * Maps device event names to the names the central system uses, the kind of source each refers to,
 * and whether it comes as start/stop pairs. Lookup by device name ignores case through a map
 * filled once when the class loads.
 */
package com.norteto.cms.plugin.dvrdahua.event;

import com.norteto.cms.device.spi.SourceType;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
	ALARMOUTPUT("AlarmLocal",     "INPUT",      SourceType.SENSOR,  false), // TODO: check CmsType
	VIDEOMOTION("VideoMotion",    "MOTION",      SourceType.CHANNEL, false),
	VIDEOLOSS(  "VideoLoss",      "VIDEOLOSS",      SourceType.CHANNEL, true),
	VIDEOBLIND( "VideoBlind",     "TAMPER",      SourceType.CHANNEL, true),
	STORAGENOTEXIST("StorageNotExist", "FAULT",    null, true),
	STORAGEFAILURE("StorageFailure",   "FAULT",    null, true),
	STORAGELOWSPACE("StorageLowSpace", "FAULT",    null, true)
    ;


	private static final Map<String, EventType> DH_NAMES;
	
	static {
		// Keys are upper-cased, so "videomotion" and "VideoMotion" both find VIDEOMOTION; names
		// not in the enum return null. Several constants share the system name "FAULT", but their
		// device names stay distinct keys.
		DH_NAMES = new HashMap<>();
	    for (EventType e : values()) {
	    	DH_NAMES.put(e.dhName.toUpperCase(), e);
		}
	    
	}
	
	private final String dhName;
	private final String cmsName;
	private final SourceType sourceType;
	private final boolean hasEnd;
	
	private EventType(String dhName, String cmsName, SourceType sourceType, boolean hasEnd) {
		this.dhName = dhName;
		this.cmsName = cmsName;
		this.sourceType = sourceType;
		this.hasEnd = hasEnd;
	}
	
	static EventType fromDhName(String value){ return DH_NAMES.get(value.toUpperCase()); }
	String getDhName(){ return dhName; }
	String getCmsName(){ return cmsName; }
	SourceType getSourceType() {return this.sourceType;}
	boolean hasEnd() {return this.hasEnd;}

}
