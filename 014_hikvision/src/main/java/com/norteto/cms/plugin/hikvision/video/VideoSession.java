/*
 * Builds RTSP URLs for a camera's live or recorded streams from the session provider's address and
 * an RTSP port. Instances are immutable: the factories create live or playback sessions, and
 * setStartDate returns a new session rather than changing this one. getUrl picks the resource path
 * from whether a start date is set and appends the query parameters.
 */
package com.norteto.cms.plugin.hikvision.video;

import com.norteto.cms.plugin.hikvision.HikvisionSessionProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoSession {

	/**
	 * SimpleDateFormat is not thread-safe, so getUrl formats under a lock on it. No time zone is
	 * set, so fields come from the default zone and the trailing Z is only a literal.
	 */
	private static final DateFormat DATE_FORMAT_URL = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	
	private static final String STREAM_RESOURCES = "/PSIA/streaming/channels";
	private static final String PLAYBACK_RESOURCES = "/Streaming/tracks";
	
	private final HikvisionSessionProvider session;	
	private final Date timestampSearch;
	private final Date start;
	private final Date end;	
	private final long name;
	private final long size;	
	private final String rtspPort;
	
	private VideoSession(HikvisionSessionProvider session, String rtspPort, 
			Date timestampSearch, Date start, Date end, long name, long size) {
		this.session = session;
		this.rtspPort = rtspPort;
		this.timestampSearch = timestampSearch;
		this.start = start;
		this.end = end;
		this.name = name;
		this.size = size;
	}
	
	public static VideoSession live(HikvisionSessionProvider session, String rtspPort) {
		return new VideoSession(session, rtspPort, null, null, null, -1L, -1L);
	}
	
	public static VideoSession playback(HikvisionSessionProvider session, String rtspPort, Date start) {
		return new VideoSession(session, rtspPort, null, start, null, -1L, -1L);
	}
	
	/**
	 * Gives a copy with the new dates. The end date is not carried over and is left null.
	 */
	public synchronized VideoSession setStartDate(Date start, Date timestampSearch) {
		return new VideoSession(session, rtspPort, timestampSearch, start, null, -1L, -1L);
	}
	
	public Date getStartDate() {
		return start;
	}
	
	public Date getTimestampSearch() {
		return timestampSearch;
	}
	
	public String getUrl(String channel, VideoProfile profile) {
		StringBuilder buffer = new StringBuilder("rtsp://");
		buffer.append(session.getAddress());
		buffer.append(':').append(rtspPort);		
		buffer.append(start != null || name > 0 ? PLAYBACK_RESOURCES : STREAM_RESOURCES);
		buffer.append("/").append(channel).append(profile.getType());
		if (start != null) synchronized (DATE_FORMAT_URL) {
			buffer.append("?starttime=").append(DATE_FORMAT_URL.format(start));			
			if (end != null)
				buffer.append("&endtime=").append(DATE_FORMAT_URL.format(end));						
		}
		if (name > 0) {
			if (start != null)
				buffer.append("&");
			else
				buffer.append("?");
			buffer.append("name=").append(name);
			if (size > 0)
				buffer.append("&size=").append(size);
		}
		return buffer.toString();
	}
	
}
