/*
 * Swing form implementing DomeAdvancedView: labelled rows for home, number, preset, pattern and
 * tour, laid out with GroupLayout. Spinner value changes and the four button clicks are forwarded
 * to one listener, and are ignored while none is set. The presenter drives it back through
 * setEnabled, setNum and the pattern and tour setters, which update toggle selection and captions.
 */
package com.norteto.cms.ui.live;

import java.awt.event.ActionEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.util.NbBundle;

/**
 * The Class DomeAdvancedPanel
 */
public class DomeAdvancedPanel extends javax.swing.JPanel implements DomeAdvancedView
{

	/** The start pattern text. */
	private static final String PATTERN_START = NbBundle
			.getMessage(DomeAdvancedPanel.class, "DomeAdvancedPanel.btnPattern.text");

	/** The start tour text. */
	private static final String TOUR_START = NbBundle.getMessage(DomeAdvancedPanel.class,
			"DomeAdvancedPanel.btnTour.text");

	/** The stop pattern text. */
	private static final String PATTERN_STOP = NbBundle.getMessage(DomeAdvancedPanel.class,
			"DomeAdvancedPanel.btnPattern.stop.text");

	/** The stop tour text. */
	private static final String TOUR_STOP = NbBundle.getMessage(DomeAdvancedPanel.class,
			"DomeAdvancedPanel.btnTour.stop.text");

	/**
	 * Instantiates a new dome advanced panel.
	 */
	public DomeAdvancedPanel()
	{
		// initComponents must run first because spnNum is created there.
		initComponents();
		// Listening on the model means programmatic changes from setNum also reach numChanged, not
		// only user edits.
		spnNum.getModel().addChangeListener(new ChangeListener()
		{

			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (listener != null) {
					listener.numChanged(getNum());
				}
			}
		});
	}

	public int getNum()
	{
		// The model was built from int arguments, so its value is an Integer.
		return (Integer) spnNum.getModel().getValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents()
	{

		lblNum = new javax.swing.JLabel();
		// Initial value 1, minimum 1, maximum 128, step 1: the arrows step through 1 to 128.
		spnNum = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(1, 1, 128, 1));
		lblHome = new javax.swing.JLabel();
		btnHome = new javax.swing.JButton();
		lblPreset = new javax.swing.JLabel();
		btnPreset = new javax.swing.JButton();
		lblPattern = new javax.swing.JLabel();
		// Toggle buttons let the selected state show a running pattern or tour.
		btnPattern = new javax.swing.JToggleButton();
		lblTour = new javax.swing.JLabel();
		btnTour = new javax.swing.JToggleButton();

		lblNum.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		org.openide.awt.Mnemonics.setLocalizedText(lblNum, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.lblNum.text")); // NOI18N

		// This runs before the change listener is added in the constructor, so no numChanged is
		// fired for it.
		spnNum.setValue(1);

		lblPreset.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		org.openide.awt.Mnemonics.setLocalizedText(lblPreset, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.lblPreset.text")); // NOI18N

		org.openide.awt.Mnemonics.setLocalizedText(btnPreset, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.btnPreset.text")); // NOI18N
		// Each button only delegates to a private handler that forwards to the listener.
		btnPreset.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnPresetActionPerformed(evt);
			}
		});

		lblPattern.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		org.openide.awt.Mnemonics.setLocalizedText(lblPattern, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.lblPattern.text")); // NOI18N

		org.openide.awt.Mnemonics.setLocalizedText(btnPattern, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.btnPattern.text")); // NOI18N
		btnPattern.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnPatternActionPerformed(evt);
			}
		});

		lblTour.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		org.openide.awt.Mnemonics.setLocalizedText(lblTour, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.lblTour.text")); // NOI18N

		org.openide.awt.Mnemonics.setLocalizedText(btnTour, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.btnTour.text")); // NOI18N
		btnTour.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnTourActionPerformed(evt);
			}
		});

		lblHome.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		org.openide.awt.Mnemonics.setLocalizedText(lblHome, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.lblHome.text")); // NOI18N

		org.openide.awt.Mnemonics.setLocalizedText(btnHome, org.openide.util.NbBundle.getMessage(
				DomeAdvancedPanel.class, "DomeAdvancedPanel.btnHome.text")); // NOI18N
		btnHome.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				btnHomeActionPerformed(evt);
			}
		});

		// Horizontally the home row is its own sequence (label 70, button 67), while the other
		// rows share a label column and a control column.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addComponent(lblHome, javax.swing.GroupLayout.PREFERRED_SIZE, 70,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnHome, javax.swing.GroupLayout.PREFERRED_SIZE, 67,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.TRAILING,
												false)
												.addComponent(lblPattern,
														javax.swing.GroupLayout.Alignment.LEADING,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(lblPreset,
														javax.swing.GroupLayout.Alignment.LEADING,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(lblNum,
														javax.swing.GroupLayout.Alignment.LEADING,
														javax.swing.GroupLayout.DEFAULT_SIZE, 70,
														Short.MAX_VALUE)
												.addComponent(lblTour,
														javax.swing.GroupLayout.Alignment.LEADING,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE))
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(
												javax.swing.GroupLayout.Alignment.TRAILING,
												false)
												.addComponent(btnPattern,
														javax.swing.GroupLayout.Alignment.LEADING,
														javax.swing.GroupLayout.DEFAULT_SIZE, 67,
														Short.MAX_VALUE)
												.addComponent(btnPreset,
														javax.swing.GroupLayout.Alignment.LEADING,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(spnNum,
														javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(btnTour,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE))
								.addContainerGap()));
		// Vertically the rows run home, number, preset, pattern, tour, baseline-aligned, with
		// 18-pixel gaps between them.
		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblHome).addComponent(btnHome))
						.addGap(18, 18, 18)
						.addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblNum)
										.addComponent(spnNum,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE))
						.addGap(18, 18, 18)
						.addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblPreset).addComponent(btnPreset))
						.addGap(18, 18, 18)
						.addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblPattern).addComponent(btnPattern))
						.addGap(18, 18, 18)
						.addGroup(
								layout.createParallelGroup(
										javax.swing.GroupLayout.Alignment.BASELINE)
										.addComponent(lblTour).addComponent(btnTour))
						.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
	}

	/**
	 * Button preset action performed.
	 * 
	 * @param evt
	 *            the evt
	 */
	private void btnPresetActionPerformed(ActionEvent evt)
	{
		// The null check makes clicks before setListener do nothing.
		if (listener != null)
			listener.btnPresetClicked();
	}

	/**
	 * Button pattern action performed.
	 * 
	 * @param evt
	 *            the evt
	 */
	private void btnPatternActionPerformed(ActionEvent evt)
	{
		if (listener != null)
			listener.btnPatternClicked();
	}

	/**
	 * Button tour action performed.
	 * 
	 * @param evt
	 *            the evt
	 */
	private void btnTourActionPerformed(ActionEvent evt)
	{
		if (listener != null)
			listener.btnTourClicked();
	}

	/**
	 * Button home action performed.
	 * 
	 * @param evt
	 *            the evt
	 */
	private void btnHomeActionPerformed(ActionEvent evt)
	{
		if (listener != null)
			listener.btnHomeClicked();
	}

	/**
	 * The listener notified of the user's actions on this panel.
	 */
	private Listener listener;

	/**
	 * Sets the listener notified of the user's actions on this panel.
	 * 
	 * @param listener
	 *            the listener
	 */
	@Override
	public void setListener(Listener listener)
	{
		// Only one listener is kept; a second call replaces the first.
		this.listener = listener;
	}

	// Variables declaration
	private javax.swing.JButton btnHome;
	private javax.swing.JToggleButton btnPattern;
	private javax.swing.JButton btnPreset;
	private javax.swing.JToggleButton btnTour;
	private javax.swing.JLabel lblHome;
	private javax.swing.JLabel lblNum;
	private javax.swing.JLabel lblPattern;
	private javax.swing.JLabel lblPreset;
	private javax.swing.JLabel lblTour;
	private javax.swing.JSpinner spnNum;

	@Override
	public void setEnabled(boolean enabled)
	{
		// Each label and control is enabled or disabled individually so whole rows grey out
		// together.
		lblHome.setEnabled(enabled);
		btnHome.setEnabled(enabled);
		lblNum.setEnabled(enabled);
		spnNum.setEnabled(enabled);
		lblPreset.setEnabled(enabled);
		btnPreset.setEnabled(enabled);
		lblPattern.setEnabled(enabled);
		btnPattern.setEnabled(enabled);
		lblTour.setEnabled(enabled);
		btnTour.setEnabled(enabled);
	}

	@Override
	public void setNum(final int num)
	{
		// Setting through the model fires its change listener, which reports the value back
		// through numChanged.
		spnNum.getModel().setValue(num);
	}

	@Override
	public void setPatternActive(final boolean active)
	{
		// Clicking a toggle flips its selection by itself, so the presenter forces it to the
		// control's real state; for example, active true selects it and shows the stop caption.
		btnPattern.setSelected(active);
		btnPattern.setText(active
				? PATTERN_STOP
				: PATTERN_START);
	}

	@Override
	public void setTourActive(final boolean active)
	{
		// Same as for the pattern: selection and caption follow the state reported by the
		// presenter, not the click.
		btnTour.setSelected(active);
		btnTour.setText(active
				? TOUR_STOP
				: TOUR_START);
	}
}
