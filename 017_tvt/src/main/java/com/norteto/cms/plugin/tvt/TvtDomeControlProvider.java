package com.norteto.cms.plugin.tvt;

import com.norteto.cms.device.api.DomeControl;
import com.norteto.cms.device.spi.DomeAdvancedControlProvider;
import com.norteto.cms.plugin.tvt.net.TvtConnection;
import com.norteto.cms.plugin.tvt.protocol.PtzEncoder;
import com.norteto.cms.plugin.tvt.protocol.TvtConsts;

import org.jboss.netty.channel.Channels;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvtDomeControlProvider implements DomeAdvancedControlProvider {
    private final int camera;
    private final TvtDeviceProvider tvt;

    private static final Logger log = LoggerFactory.getLogger(TvtDomeControlProvider.class);

    public TvtDomeControlProvider(TvtDeviceProvider tvt, int camera) {
        this.tvt = tvt;
        this.camera = camera;
    }

    private TvtConnection getConnection() {
        return tvt.getConnection();
    }


    /**
     * Maps a fractional speed onto the device scale by adding 0.1, multiplying by 8 and rounding,
     * capped at 8: 0.0 gives 1, 0.5 gives 5 (4.8 rounded), and 1.0 gives 9, which is capped to 8.
     * Only the top is capped, so inputs below about -0.04 yield 0 or less.
     */
    private int getSpeed(double s) {
        int speed = (int) Math.round((s + 0.1) * 8);
        if (speed > 8) {
            speed = 8;
        }
        return speed;
    }

    @Override
    public void stop() {
        // Stop carries no speed or argument; stopPattern and stopTour send this same message.
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, TvtConsts.PTZ_STOP, 0, 0));
    }

    @Override
    public void move(DomeControl.Direction direction, double speed) {
        int function;
        switch (direction) {
            case UP:
                function = TvtConsts.PTZ_UP;
                break;
            case RIGHT:
                function = TvtConsts.PTZ_RIGHT;
                break;
            case DOWN:
                function = TvtConsts.PTZ_DOWN;
                break;
            case LEFT:
                function = TvtConsts.PTZ_LEFT;
                break;
            case UP_RIGHT:
                function = TvtConsts.PTZ_UP_RIGHT;
                break;
            case DOWN_RIGHT:
                function = TvtConsts.PTZ_DOWN_RIGHT;
                break;
            case DOWN_LEFT:
                function = TvtConsts.PTZ_DOWN_LEFT;
                break;
            case UP_LEFT:
                function = TvtConsts.PTZ_UP_LEFT;
                break;
            default:
                // Any direction not listed above falls back to moving up.
                function = TvtConsts.PTZ_UP;
        }


        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, function, getSpeed(speed), 0));
    }

    @Override
    public void zoom(DomeControl.Sign direction, double speed) {
        int function;
        switch (direction) {
            case PLUS:
                function = TvtConsts.PTZ_ZOOM_PLUS;
                break;
            case MINUS:
                function = TvtConsts.PTZ_ZOOM_MINUS;
                break;
            default:
                // An unexpected sign falls back to the plus zoom function; iris and focus below do
                // the same.
                function = TvtConsts.PTZ_ZOOM_PLUS;
        }


        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, function, getSpeed(speed), 0));
    }

    @Override
    public void iris(DomeControl.Sign direction, double speed) {
        int function;
        switch (direction) {
            case PLUS:
                function = TvtConsts.PTZ_IRIS_PLUS;
                break;
            case MINUS:
                function = TvtConsts.PTZ_IRIS_MINUS;
                break;
            default:
                function = TvtConsts.PTZ_IRIS_PLUS;
        }
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, function, getSpeed(speed), 0));
    }

    @Override
    public void focus(DomeControl.Sign direction, double speed) {
        int function;
        switch (direction) {
            case PLUS:
                function = TvtConsts.PTZ_FOCUS_PLUS;
                break;
            case MINUS:
                function = TvtConsts.PTZ_FOCUS_MINUS;
                break;
            default:
                function = TvtConsts.PTZ_FOCUS_PLUS;
        }
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, function, getSpeed(speed), 0));
    }

    @Override
    public void goToPreset(int preset) {
        // Preset numbers are sent one lower, so preset 1 goes out as argument 0; speed is not used
        // and is sent as 0.
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, 16, 0, preset - 1));
    }

    @Override
    public void startPattern(int pattern) {
        // Pattern numbers are shifted down by one, the same way as presets.
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, 25, 0, pattern - 1));
    }

    @Override
    public void startTour(int tour) {
        // Tour numbers are shifted down by one as well.
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, 22, 0, tour - 1));
    }

    @Override
    public void stopPattern(int pattern) {
        // The pattern number is not sent; the general stop code is used instead.
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, TvtConsts.PTZ_STOP, 0, 0));
    }

    @Override
    public void stopTour(int tour) {
        Channels.write(getConnection().getChannel(), new PtzEncoder.PtzMessage(camera, TvtConsts.PTZ_STOP, 0, 0));
    }

}
