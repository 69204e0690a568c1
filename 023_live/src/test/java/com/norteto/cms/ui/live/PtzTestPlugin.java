/*
 * Declares the "ptztest" device type used by LiveTest. Connecting registers a DomeCookie as device
 * content, then makes one channel and marks it PTZ. Every dome call on any channel becomes a
 * string in the shared COMMANDS queue, which the test polls.
 */
package com.norteto.cms.ui.live;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.DomeControl;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.spi.DevicePlugin;
import com.norteto.cms.device.spi.DomeCookie;
import com.norteto.cms.device.spi.DomeControlProvider;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Test device type "ptztest": one PTZ channel whose dome commands land in {@link #COMMANDS}. */
public final class PtzTestPlugin implements DevicePlugin {

    /**
     * Static and blocking, so commands added on whatever thread drives the dome control can be
     * awaited by the test with poll; entries stay until taken.
     */
    static final BlockingQueue<String> COMMANDS = new LinkedBlockingQueue<>();

    @Override
    public String getInternalName() {
        return "ptztest";
    }

    @Override
    public String getLocalizedName() {
        return "PTZ test";
    }

    @Override
    public DeviceProvider newDevice(Map<String, String> settings) {
        return new DeviceProvider() {
            // Kept from initialize; connect needs it.
            private DeviceCallback callback;

            @Override
            public void initialize(DeviceCallback callback) {
                this.callback = callback;
            }

            @Override
            public Map<String, String> getSettings() {
                return settings;
            }

            @Override
            public String getDefaultName() {
                return "dome";
            }

            @Override
            public Device.Status connect(boolean collectDetails) {
                // The cast gives the lambda its target type. The channel argument is ignored, so
                // each channel gets a provider writing to the same queue.
                callback.addContent((DomeCookie) channel -> new DomeControlProvider() {
                    @Override
                    public void stop() {
                        COMMANDS.add("stop");
                    }

                    @Override
                    public void move(DomeControl.Direction direction, double speed) {
                        // Speed is dropped and the direction's string form is appended; the test
                        // expects "move UP" for a press on the up shape.
                        COMMANDS.add("move " + direction);
                    }

                    @Override
                    public void zoom(DomeControl.Sign sign, double speed) {
                        COMMANDS.add("zoom " + sign);
                    }

                    @Override
                    public void iris(DomeControl.Sign sign, double speed) {
                        COMMANDS.add("iris " + sign);
                    }

                    @Override
                    public void focus(DomeControl.Sign sign, double speed) {
                        COMMANDS.add("focus " + sign);
                    }
                });
                callback.changeChannelsSize(1);
                // Index 0 is the channel just created.
                callback.setChannelPTZ(0, true);
                return Device.Status.SUCCESS;
            }

            @Override
            public void disconnect() {
            }
        };
    }
}
