/*
 * Shows a single live event in a dockable NetBeans window that exists once per application. A
 * caller passes an entry to setEvent, which swaps in a new displayer for it and keeps the entry. A
 * double click on the window can then open the full detail window on that same entry. findInstance
 * prefers the component the window system already holds under the preferred ID and falls back to
 * the lazily created singleton otherwise. Serialization goes through ResolvableHelper, so
 * restoring the window reuses that singleton instead of building a second one.
 */
package com.norteto.cms.ui.event;

import com.norteto.cms.ui.event.spi.EventDisplayer;
import com.norteto.cms.ui.event.table.EventTableEntry;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class LiveEventDetailTopComponent extends TopComponent {
	
	private static final Logger log = Logger.getLogger(LiveEventDetailTopComponent.class.getName());
	private static LiveEventDetailTopComponent instance;
	/**
	 * Last entry passed to setEvent. It stays null until the first call, and while it is null a
	 * double click does nothing.
	 */
	private EventTableEntry current = null;

	private static final String PREFERRED_ID = "LiveEventDetailTopComponent";

	private LiveEventDetailTopComponent() {
		initComponents();				
		addMouseListener(new MouseClickListener());
		setName(NbBundle.getMessage(LiveEventDetailTopComponent.class,
				"CTL_LiveEventDetailTopComponent"));
		setToolTipText(NbBundle.getMessage(LiveEventDetailTopComponent.class,
				"HINT_LiveEventDetailTopComponent"));
		// Asks the window system to keep this component's preferred size when it slides in from a
		// minimized side.
		putClientProperty(
				"netbeans.winsys.tc.keep_preferred_size_when_slided_in",
				Boolean.TRUE);
	}

	private void initComponents() {
		setLayout(new BorderLayout());
	}
	
	/**
	 * Lazily creates the single instance. It is synchronized so that concurrent first calls still
	 * build only one.
	 */
	public static synchronized LiveEventDetailTopComponent getDefault() {
		if (instance == null) {
			instance = new LiveEventDetailTopComponent();
		}
		return instance;
	}

	/**
	 * Obtain the LiveEventDetailTopComponent instance. Never call
	 * {@link #getDefault} directly!
	 */
	public static synchronized LiveEventDetailTopComponent findInstance() {
		TopComponent win = WindowManager.getDefault().findTopComponent(
				PREFERRED_ID);
		if (win == null) {
			Logger.getLogger(LiveEventDetailTopComponent.class.getName()).fine(
					"Cannot find "
							+ PREFERRED_ID
							+ " component. It will not be located properly in the window system.");
			return getDefault();
		}
		// A component of another type registered under this ID is logged below and bypassed in
		// favour of the singleton.
		if (win instanceof LiveEventDetailTopComponent) {
			return (LiveEventDetailTopComponent) win;
		}
		Logger
				.getLogger(LiveEventDetailTopComponent.class.getName())
				.warning(
						"There seem to be multiple components with the '"
								+ PREFERRED_ID
								+ "' ID. That is a potential source of errors and unexpected behavior.");
		return getDefault();
	}

	@Override
	public int getPersistenceType() {
		// Always persisted, so the window system stores this window in its layout and restores it
		// through writeReplace and ResolvableHelper.
		return TopComponent.PERSISTENCE_ALWAYS;
	}

	@Override
	public void componentOpened() {
	}

	@Override
	public void componentClosed() {
	}

	/**
	 * Replaces this in object stream by {@link ResolvableHelper}.
	 * 
	 * @return alternative object that should be serialized instead of this
	 */
	@Override
	public Object writeReplace() {
		return new ResolvableHelper();
	}

	@Override
	protected String preferredID() {
		return PREFERRED_ID;
	}

	final static class ResolvableHelper implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Returns the singleton instead of this helper, so a window read back from the stored
		 * layout is the same object getDefault hands out.
		 */
		public Object readResolve() {
			return LiveEventDetailTopComponent.getDefault();
		}
	}
	
	/**
	 * Replaces all content with a new displayer each call. Revalidate and repaint are needed
	 * because the children changed after layout; without them the old view may stay on screen.
	 */
	public void setEvent(EventTableEntry e) {		
		current = e;
		EventDisplayer display = new BasicEventDisplayer();
		display.setEvent(e);
		removeAll();
		add(display, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
	
	private class MouseClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			EventDetailTopComponent full = EventDetailTopComponent.findInstance();
			// Only double clicks act. The full window is opened if needed, made active, and then
			// given the stored entry.
			if (e.getClickCount() == 2) {
				if (current != null) {
					if (!full.isOpened()) {
						full.open();
					}
					full.requestActive();
					full.setEvent(current);
				}
			}
		}
	}
}
