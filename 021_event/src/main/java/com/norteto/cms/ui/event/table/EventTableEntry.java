/*
 * Wraps a NotifierEvent as a table row that exposes its model, source, type and media values.
 * Snapshot and environment images are fetched on demand through the event's MediaFetcher. Fetched
 * images are held only by soft references, so the garbage collector may drop them. getImage and
 * getEnvImage never fetch: they return only what loadImage cached earlier, or null.
 */
package com.norteto.cms.ui.event.table;

import com.google.common.base.Preconditions;
import com.norteto.cms.device.api.MediaFetcher;
import com.norteto.cms.device.api.Model;
import com.norteto.cms.device.api.NotifierEvent;
import com.norteto.cms.ui.event.LiveEventsPanel;

import java.awt.Image;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Date;

import org.openide.util.NbBundle;

public class EventTableEntry {
	private final NotifierEvent event;
	private final String message;
	private Reference<Image> imgRef;
	private Reference<Image> envRef;

	/**
	 * Construction throws IllegalArgumentException when the event has no source or no model, which
	 * lets the name getters dereference both without checks.
	 */
	public EventTableEntry(NotifierEvent event) {
		Preconditions.checkArgument(event.getSource() != null);
		Preconditions.checkArgument(event.getModel() != null);
		this.event = event;
		this.message = event.getMedia("message");
	}

	public String getDeviceName() {
		return event.getModel().getName();
	}

	public String getSourceName() {
		return event.getSource().getName();
	}

	public String getType() {
		return event.getType();
	}

	public String getMessage() {
		return message;
	}

	public Model getModel() {
		return event.getModel();
	}

	public NotifierEvent getEvent() {
		return event;
	}

	public Image getImage() {
		return imgRef == null ? null : imgRef.get();
	}

	public Image getEnvImage() {
		return envRef == null ? null : envRef.get();
	}

	/**
	 * A name equal to "snapshot" in any letter case uses the image slot. Every other name shares
	 * the single env slot.
	 */
	public Image loadImage(String name) {
		String key = event.getMedia(name);
		if (key == null)
			return null;
		Image image;
		if (name.equalsIgnoreCase("snapshot")) {
			image = loadImage(imgRef, key);
			if (image != null)
				imgRef = new SoftReference<Image>(image);
		} else {
			image = loadImage(envRef, key);
			if (image != null)
				envRef = new SoftReference<Image>(image);
		}
		return image;
	}

	/**
	 * Returns the image still held by the reference if there is one; otherwise it fetches the
	 * image by key. A missing fetcher or an IOException during the fetch yields null.
	 */
	private Image loadImage(Reference<Image> ref, String key) {
		Image image = null;
		if (ref != null)
			image = ref.get();
		try {
			if (image == null) {
				MediaFetcher mf = event.getMediaFetcher();
				if (mf != null) {
					image = mf.fetchImage(key);
				}
			}
		} catch (IOException ex) { /* ignora */
		}
		return image;
	}

	public Date getTimestamp() {
		return event.getTimestamp();
	}

	public int getChannelNumber() {
		return event.getNumber();
	}

	/**
	 * The media key comes from LiveEventsPanel's resource bundle rather than from a literal
	 * string.
	 */
	public String getNote1() {
		return event.getMedia(NbBundle.getMessage(LiveEventsPanel.class, "EventTableEntry.note1.key"));
	}

	public String getNote2() {
		return event.getMedia(NbBundle.getMessage(LiveEventsPanel.class, "EventTableEntry.note2.key"));
	}

	public String getNote3() {
		return event.getMedia(NbBundle.getMessage(LiveEventsPanel.class, "EventTableEntry.note3.key"));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getType().toString());
		sb.append(" - ").append(getMessage());
		return sb.toString();
	}
}
