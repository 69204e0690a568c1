/*
 * Checks that LogPoller turns one alarm-input entry from the device log into a single INPUT event
 * while the device clock stands exactly on a minute.
 */
package com.norteto.cms.plugin.hikvision.event;

import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.plugin.hikvision.HikvisionSessionProvider;
import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.stubs.hikvision.HikvisionDevice;

import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LogPollerTest {

    /** At a whole minute the device's time has no seconds in OffsetDateTime.toString(). */
    @Test
    public void readsTheLogAtAWholeMinute() throws Exception {
        try (HikvisionDevice standIn = new HikvisionDevice(0, 0, "admin", "12345", 1, 1, 1, true, 0, 0)) {
            // A proxy whose every method returns null serves as the device callback, since only
            // the fetched events are checked.
            DeviceProvider.DeviceCallback callback = (DeviceProvider.DeviceCallback) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{DeviceProvider.DeviceCallback.class}, (p, m, a) -> null);
            LogPoller poller = new LogPoller(callback,
                    new HttpService(new HikvisionSessionProvider("127.0.0.1", standIn.getWebPort(), "admin", "12345")),
                    new EventManager(null), new LogEventFactory());
            // One alarm input entry is logged before the clock is moved.
            standIn.event("Alarm/alarmIn", 1);
            // the device's clock reads a whole minute for the next second
            standIn.setTime(LocalDateTime.now().plusMinutes(1).truncatedTo(ChronoUnit.MINUTES));
            // fetchData is called directly, without starting any polling.
            List<Event> events = poller.fetchData();
            assertEquals(1, events.size());
            assertEquals("INPUT", events.get(0).getEventType());
        }
    }
}
