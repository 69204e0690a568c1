package com.norteto.cms.plugin.dvrdahua;

import com.norteto.cms.device.api.DomeControl;
import com.norteto.cms.device.spi.DomeAdvancedControlProvider;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaDomeControlProvider implements DomeAdvancedControlProvider {

    private static final Logger log = LoggerFactory.getLogger(DahuaDomeControlProvider.class);
    private static final long REPEAT_MILLIS = 150;
    /**
     * Stored as a byte, so only the low eight bits of the channel passed in are kept.
     */
    private final byte channel;
    private final DahuaSocketManager dsm;
    private final AtomicReference<Thread> task = new AtomicReference<>();

    public DahuaDomeControlProvider(int channel, DahuaSocketManager dsm) {
        this.channel = (byte) channel;
        this.dsm = dsm;
    }

    private void start(byte direction, double speed) {
        // Command speed is 1 plus the whole part of speed times 7. Speed 0 gives 1, 0.5 gives 1 +
        // 3 = 4, and 1.0 gives 8.
        byte cmdSpeed = (byte) (1 + (int) (speed * 7));
        Task task = new Task(channel, direction, cmdSpeed);
        Thread thread = new Thread(task, getClass().getSimpleName());
        // Replacing the reference makes any earlier worker leave its loop and send its stop. It is
        // not interrupted, so it may sleep up to REPEAT_MILLIS first.
        this.task.set(thread);
        thread.start();
    }

    @Override
    public void stop() {
        // getAndSet clears the reference first, so the worker's loop test fails. The interrupt
        // only cuts its sleep short.
        Thread t = task.getAndSet(null);
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public void move(DomeControl.Direction direction, double speed) {
        byte virtualCode;
        switch (direction) {
            case UP_RIGHT:
                virtualCode = DahuaConsts.PTZ_UP_RIGHT;
                break;
            case RIGHT:
                virtualCode = DahuaConsts.PTZ_RIGHT;
                break;
            case DOWN_RIGHT:
                virtualCode = DahuaConsts.PTZ_DOWN_RIGHT;
                break;
            case DOWN:
                virtualCode = DahuaConsts.PTZ_DOWN;
                break;
            case DOWN_LEFT:
                virtualCode = DahuaConsts.PTZ_DOWN_LEFT;
                break;
            case LEFT:
                virtualCode = DahuaConsts.PTZ_LEFT;
                break;
            case UP_LEFT:
                virtualCode = DahuaConsts.PTZ_UP_LEFT;
                break;
            default:
                // Any direction not listed above, UP included, sends PTZ_UP.
                virtualCode = DahuaConsts.PTZ_UP;
        }
        start(virtualCode, speed);
    }

    @Override
    public void zoom(DomeControl.Sign sign, double speed) {
        byte virtualCode;
        switch (sign) {
            case MINUS:
                virtualCode = DahuaConsts.PTZ_ZOOM_MINUS;
                break;
            default:
                // Any sign other than MINUS counts as plus, and the same holds in iris and focus.
                virtualCode = DahuaConsts.PTZ_ZOOM_PLUS;
        }
        start(virtualCode, speed);
    }

    @Override
    public void iris(DomeControl.Sign sign, double speed) {
        byte virtualCode;
        switch (sign) {
            case MINUS:
                virtualCode = DahuaConsts.PTZ_IRIS_MINUS;
                break;
            default:
                virtualCode = DahuaConsts.PTZ_IRIS_PLUS;
        }
        start(virtualCode, speed);
    }

    @Override
    public void focus(DomeControl.Sign sign, double speed) {
        byte virtualCode;
        switch (sign) {
            case MINUS:
                virtualCode = DahuaConsts.PTZ_FOCUS_MINUS;
                break;
            default:
                virtualCode = DahuaConsts.PTZ_FOCUS_PLUS;
        }
        start(virtualCode, speed);
    }

    @Override
    public void goToPreset(int preset) {
        sendAdvCommand(DahuaConsts.PTZ_PRESET, (byte) preset, (byte) 0x00);
    }

    @Override
    public void startPattern(int pattern) {
        sendAdvCommand(DahuaConsts.PTZ_PATTERN_START, (byte) pattern, (byte) 0x00);
    }

    @Override
    public void startTour(int tour) {
        // Callers number tours from one, but the command is zero-based, so tour 1 goes out as 0.
        sendAdvCommand(DahuaConsts.PTZ_TOUR_CMD, (byte) (tour - 1), DahuaConsts.PTZ_TOUR_START_CTRL);
    }

    @Override
    public void stopPattern(int pattern) {
        sendAdvCommand(DahuaConsts.PTZ_PATTERN_STOP, (byte) pattern, (byte) 0x00);
    }

    @Override
    public void stopTour(int tour) {
        sendAdvCommand(DahuaConsts.PTZ_TOUR_CMD, (byte) (tour - 1), DahuaConsts.PTZ_TOUR_STOP_CTRL);
    }

    private static ByteBuffer ptzStart(byte channel, byte direction, byte speed) {
        byte[] command = new byte[32];
        command[0] = (byte) 0x12;
        command[9] = channel;
        command[10] = direction;
        // The speed goes in byte 11 only for direction codes of 32 or more, while byte 12 always
        // carries it.
        command[11] = direction >= 32 ? speed : 0;
        command[12] = speed;
        return ByteBuffer.wrap(command);
    }

    private class Task implements Runnable {

        private final byte channel;
        private final byte direction;
        private final byte speed;

        Task(byte channel, byte direction, byte speed) {
            this.channel = channel;
            this.direction = direction;
            this.speed = speed;
        }

        @Override
        public void run() {
            try {
                // The do-while sends at least one start command, even if stop() ran before the
                // thread began.
                do {
                    dsm.getConnectionChannel().writeMessage(ptzStart(channel, direction, speed));
                    try {
                        Thread.sleep(REPEAT_MILLIS);
                    } catch (InterruptedException ex) {
                        // go on
                    }
                } while (task.get() == Thread.currentThread());
                // Sent once after the loop. An IOException from any write ends the worker without
                // sending a stop command.
                dsm.getConnectionChannel().writeMessage(ptzStop(channel, direction));
            } catch (IOException ex) {
                log.debug("Exception in PTZ thread", ex);
            }
        }
    }

    private static ByteBuffer ptzStop(byte channel, byte direction) {
        byte[] command = new byte[32];
        command[0] = (byte) 0x12;
        // Setting byte 8 to 1 and leaving out the speed distinguish this from the start command
        // that ptzStart builds.
        command[8] = 1;
        command[9] = channel;
        command[10] = direction;
        
        return ByteBuffer.wrap(command);
    }

    private void sendAdvCommand(byte direction, byte argument, byte complementaryCode) {
        byte[] command = new byte[32];
        command[0] = (byte) 0x12;
        command[9] = channel;
        command[10] = direction;
        // A preset number goes in byte 12 and every other argument in byte 11. The casts keep only
        // the low eight bits, so preset 300 is sent as 44.
        command[direction == DahuaConsts.PTZ_PRESET ? 12 : 11] = argument;
        command[16] = complementaryCode;
        ByteBuffer bbCommand = ByteBuffer.wrap(command);
        
        // Not awaited, and unlike the worker's writeMessage it declares no IOException.
        dsm.getConnectionChannel().writeAsynch(bbCommand);
    }
}
