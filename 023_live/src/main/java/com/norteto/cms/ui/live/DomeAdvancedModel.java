/*
 * Holds advanced dome state for a view: the selected number and the control of the chosen channel.
 * A channel change refreshes the view from that control, and enables the view only when the
 * channel supports advanced PTZ, its device is connected and the user holds the dome privilege.
 * Each button click starts a new thread running one command object. The command first stops a
 * conflicting pattern or tour, goes on only if the stop took effect, and posts view updates back
 * to the Swing event thread.
 */
package com.norteto.cms.ui.live;

import com.norteto.acl.api.UserUtils;
import com.norteto.cms.device.api.Channel;
import com.norteto.cms.device.api.DomeAdvancedControl;

import javax.swing.SwingUtilities;

public class DomeAdvancedModel implements DomeAdvancedView.Listener
{
	private final DomeAdvancedView view;

	/**
	 * The number is set by numChanged and replaced by the control's own number on each channel
	 * change. Each button handler passes its current value.
	 */
	private int num;
	private DomeAdvancedControl control;

	public DomeAdvancedModel(final DomeAdvancedView view,
		final int num,
		final Channel channel)
	{
		this.view = view;
		this.num = num;
		control = channel != null ? channel.getDomeAdvancedControl() : null;
	}

	@Override
	public void numChanged(final int value)
	{
		num = value;
	}

	@Override
	public void channelChanged(final Channel channel)
	{
		final boolean enabled =
			channel != null
				&& channel.isAdvancedPTZ()
				&& channel.getParent().isConnected()
				&& UserUtils.hasUserPrivileges("dome");
		// The control is kept even when the view ends up disabled. With a null channel the control
		// becomes null and the view's number and flags are left unchanged.
		control = channel != null ? channel.getDomeAdvancedControl() : null;
		if (control != null)
		{
			num = control.getNum();
			view.setNum(control.getNum());
			view.setPatternActive(control.isRunningPattern());
			view.setTourActive(control.isRunningTour());
		}
		view.setEnabled(enabled);
	}

	@Override
	public void btnHomeClicked()
	{
        // -1 takes the home branch in PresetOrHome, because any negative number is treated as
        // home.
        new Thread(new PresetOrHome(control, -1, view), "a PtzCommandThread").start();
	}

	@Override
	public void btnPresetClicked()
	{
        new Thread(new PresetOrHome(control, num, view), "a PtzCommandThread").start();
	}

	@Override
	public void btnPatternClicked()
	{
        new Thread(new Pattern(control, num, view), "a PtzCommandThread").start();
	}

	@Override
	public void btnTourClicked()
	{
        new Thread(new Tour(control, num, view), "a PtzCommandThread").start();
	}


	/**
     * Pattern PTZ Command Thread
     */
    private static final class Pattern implements Runnable
    {

    	private final DomeAdvancedControl control;
		private final int num;
		private final DomeAdvancedView view;

		public Pattern(final DomeAdvancedControl control, final int num, DomeAdvancedView view)
        {
            this.control = control;
            this.num = num;
            this.view = view;
        }

        @Override
        public void run()
        {
            // The tour is checked again after stopping because the stop may not have taken effect.
            // If the tour still runs, the pattern is not touched and the view is not updated.
            if (control.isRunningTour())
            {
                control.stopTour();
            }
            if (!control.isRunningTour())
            {
            	// force unselect tour
            	SwingUtilities.invokeLater(new Runnable()
            	{
            		@Override
            		public void run()
            		{
            			view.setTourActive(false);
            		}
            	});
                if (control.isRunningPattern())
                {
                    control.stopPattern();
                }
                else
                {
                    control.startPattern(num);
                }
                // The state is read on the worker thread after the command and copied into a final
                // local. The later event-thread update then shows what the control reported right
                // after the call.
                final boolean patternActive = control.isRunningPattern();
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setPatternActive(patternActive);
                    }
                });
            }
        }
    }

    /**
     * Dome Preset Dome PTZ Command Thread.
     */
    private static final class PresetOrHome implements Runnable
    {

    	private final DomeAdvancedControl control;
		private final int num;
		private final DomeAdvancedView view;

		public PresetOrHome(final DomeAdvancedControl control, final int num, DomeAdvancedView view)
        {
            this.control = control;
            this.num = num;
            this.view = view;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            // A preset or home move is sent only once neither pattern nor tour is reported
            // running.
            if (control.isRunningPattern())
            {
                control.stopPattern();
            }
            if (control.isRunningTour())
            {
                control.stopTour();
            }
            if (!control.isRunningPattern() && !control.isRunningTour())
            {
            	// force unselect pattern and tour
            	SwingUtilities.invokeLater(() -> view.setPatternActive(false));
            	SwingUtilities.invokeLater(() -> view.setTourActive(false));
                // Example: Home passes -1, so home() runs; Preset with num 3 calls preset(3).
                if (num < 0)
                {
                    control.home();
                }
                else
                {
                    control.preset(num);
                }
            }
        }
    }

	/**
     * Tour PTZ Command Thread
     */
    private static final class Tour implements Runnable
    {

        private final DomeAdvancedControl control;
		private final int num;
		private final DomeAdvancedView view;

		public Tour(final DomeAdvancedControl control, final int num, DomeAdvancedView view)
        {
            this.control = control;
            this.num = num;
            this.view = view;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
        	// This mirrors Pattern with the roles swapped: a running pattern must stop before the
        	// tour is toggled. The tour state is then sampled and delivered in the same way.
        	if(control.isRunningPattern()) control.stopPattern();
            if (!control.isRunningPattern())
            {
            	// force unselect pattern
            	SwingUtilities.invokeLater(() -> view.setPatternActive(false));
                if (control.isRunningTour())
                {
                    control.stopTour();
                }
                else
                {
                    control.startTour(num);
                }
                final boolean tourActive = control.isRunningTour();
                SwingUtilities.invokeLater(() -> view.setTourActive(tourActive));
            }
        }
    }
}
