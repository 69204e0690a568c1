package com.norteto.cms.plugin.dvrdahua.event;

import com.google.common.collect.Maps;
import com.norteto.cms.device.spi.SourceType;

import java.util.Date;
import java.util.Map;

/**
 * Immutable view of one parsed event line. Instances come only from EventBuilder.build().
 */
public class Event {
	
	private final EventType type;
	private final boolean action; // start = true; stop = false
	private final int source;
	private final Date timestamp;

	private final Map<String, String> media;

	public Event(EventBuilder builder) {
		this.type = builder.type();
		this.action = builder.action();
		this.source = builder.source();
		this.timestamp = builder.timestamp();
		this.media = builder.media();
	}

	public int getIdSource() {
		return source;
	}

	public SourceType getSourceType() {
		return type.getSourceType();
	}

	public String getEventType() {
		return type.getCmsName();
	}

	/**
	 * Returns true if the event type has start/stop action.
	 * @return true if event type has start/stop action
	 */
	public boolean hasEnd() {
		return type.hasEnd();
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Returns true if the event started, false if it ended.
	 * @return true for a start action, false otherwise
	 */
	public boolean isStarted() {
		return this.action;
	}

	public Map<String, String> getMedia() {
		return media;
	}

	public static class EventBuilder {

		private final String line;
		private final Date timestamp;
		private EventType type;
		private boolean action;
		private int source;

		public EventBuilder(String line, Date timestamp){
			this.line = line;
			this.timestamp = timestamp;
		}

		public Date timestamp(){
			return timestamp;
		}
		
		public EventType type(){
			return type;
		}

		public boolean action(){
			return action;
		}

		public int source(){
			return source;
		}

		/**
		 * Requires type to be set, so this is valid only after build() has parsed a known "code"
		 * pair. Only VIDEOMOTION gets a "snapshot" entry, for example "3 " followed by the
		 * timestamp text for source 3.
		 */
		private Map<String, String> media() {
			Map<String, String> media = Maps.newHashMap();
			if(type.equals(EventType.VIDEOMOTION)) {
				media.put("snapshot", this.source + " " + this.timestamp);
			}
			media.put("messageType", type.getCmsName());
			media.put("message", type.getDhName());
			return media;
		}

		/**
		 * Parses "key=value" pairs separated by ';', with keys matched in any case and unknown
		 * keys ignored. For example, "Code=VideoMotion;action=Start;index=2" gives VIDEOMOTION,
		 * start, source 2. A missing action pair leaves action false, which means stop.
		 */
		public Event build() {
			String[] keyValuePairs = line.split(";");
			for (String pair : keyValuePairs) {
				String[] entry = pair.split("=");
				switch (entry[0].toLowerCase()) {
					case "code":
						type = EventType.fromDhName(entry[1]);
						break;
					case "action":
						// Only "start", in any case, is a start. Any other value, such as "Stop",
						// counts as a stop.
						this.action = entry[1].toLowerCase().equals("start");
						break;
					case "index":
						source = Integer.parseInt(entry[1]);
						break;
				}
			}

			// Lines without a known "code" pair carry no event.
			if (type == null) {
				return null;
			}
			return new Event(this);
		}
		
	}

}
