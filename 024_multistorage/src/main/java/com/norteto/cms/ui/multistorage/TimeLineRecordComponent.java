package com.norteto.cms.ui.multistorage;

import com.norteto.cms.device.api.StorageInterval;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JComponent;

/**
 * The component representing a single time line.
 * 
 */
public class TimeLineRecordComponent extends JComponent {
	// the stroke of time line
	private static final BasicStroke timeLineStroke = new BasicStroke(20,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	/**
	 * The default stroke that is put back after painting, because the Graphics object is shared
	 * with later painting.
	 */
	private static final BasicStroke defaultStroke = new BasicStroke();
	// the y coordinate of time ruler
	private static final int yCoordinateTime = 0;
	// the height of panel
	private static final int heightPanel = 15;

	// check if the component is enable
	private boolean flagOn;
	// the list of record
	private List<StorageInterval> listStorage;

	/**
	 * the constructor class of time line record
	 * 
	 * @param listStorage
	 *            - the list of record
	 */
	public TimeLineRecordComponent(List<StorageInterval> listStorage) {
		this.listStorage = listStorage;
		initComponents();
		this.repaint();
	}

	/**
	 * update the list of record
	 * 
	 * @param listStorage
	 *            - the list of record
	 */
	public void setListStorage(List<StorageInterval> listStorage) {
		this.listStorage = listStorage;
		this.repaint();
	}

	private void initComponents() {

	}
	
	/**
	 * It paints the time line.
	 * 
	 * @param g2
	 *            The graphic component.
	 */
	private void paintTimeLine(Graphics2D g2) {
			// A null list draws nothing.
			if (listStorage!=null) {
				// set the type of time line
				g2.setStroke(timeLineStroke);

				// time line in red
				g2.setPaint(Color.RED);

				// scroll in list of storage
				for (StorageInterval currentRecord : listStorage) {
					// the first coordinate
					Point2D p1 = UtilitiesStorage
							.dateToPoint2D(currentRecord.getStartDate());

					// the last coordinate
					Point2D p2;

					// An interval that ends on a later day is cut off at the right edge (fraction
					// 1).
					if (UtilitiesStorage.isEqualsDay(currentRecord.getStartDate(),
							currentRecord.getEndDate())) {
						p2 = UtilitiesStorage.dateToPoint2D(currentRecord.getEndDate());
					} else {
						p2 = new Point2D.Double(1, 0);
					}

					// Fractions are scaled by the current width, so the bars follow resizing.
					g2.draw(new Line2D.Double(p1.getX() * getWidth(),
							yCoordinateTime, p2.getX() * getWidth(),
							yCoordinateTime));
				}
		
			}
	}

	@Override
	public void paintComponent(Graphics g) {
		// flagOn is false by default, so a row paints nothing until it is enabled.
		if (!flagOn) {

			super.paintComponent(g);
		} else {
			// Graphics adapted
			Graphics2D g2 = (Graphics2D) g;
			// After drawing, the stroke and paint are reset so that later painting with this
			// Graphics is unaffected.
			paintTimeLine(g2);

			// reset to default value
			g2.setStroke(defaultStroke);
			// reset the default value of paint
			g2.setPaint(Color.black);
		}
	}

	/**
	 * set if the component is enabled
	 * 
	 * @param enabled
	 *            if is enable
	 */
	public void setEnabledComponent(boolean enabled) {
		flagOn = enabled;
		this.repaint();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		flagOn = enabled;
		this.repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		// The preferred width is fixed at 600 and the height matches heightPanel.
		return new Dimension(600, heightPanel);
	}
}
