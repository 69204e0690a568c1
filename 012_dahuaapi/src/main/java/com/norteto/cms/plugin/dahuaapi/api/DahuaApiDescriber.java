/*
 * Probes the device through a fixed chain of HTTP GET requests. Each reply handler parses its
 * lines, pushes what it found into the device callback, the channel and IO identifiers, the
 * storage record config or local fields, and then starts the next request. Every step hands the
 * same result future to its MandatoryResult, so the Future returned by start completes with
 * SUCCESS only after the software-version step, or with UNAUTHORIZED when the first reply reports
 * invalid authority. Later steps read counts and channel ids stored by earlier ones, so the order
 * of the chain matters, and fetchOutputStatus also relies on the output count and ids stored by
 * it.
 */
package com.norteto.cms.plugin.dahuaapi.api;

import com.norteto.cms.device.api.Device;
import com.norteto.cms.device.api.Output;
import com.norteto.cms.device.spi.DeviceProvider;
import com.norteto.cms.device.util.certifier.CertifierInfoProvider;
import com.norteto.cms.plugin.dahuaapi.DahuaApiIdentifiers;
import com.norteto.cms.plugin.dahuaapi.DahuaApiPlugin;
import com.norteto.cms.plugin.dahuaapi.DahuaApiStorageRecordConfig;
import com.norteto.cms.plugin.dahuaapi.api.http.MandatoryResult;
import com.norteto.cms.plugin.dahuaapi.api.http.SimpleResult;
import com.norteto.util.http.netty.HttpClient;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaApiDescriber {

    private static final Logger log = LoggerFactory.getLogger(DahuaApiDescriber.class);

    private final HttpClient httpClient;
    private final CertifierInfoProvider certifierInfoProvider;
    private final DeviceProvider.DeviceCallback deviceCallback;
    private final DahuaApiIdentifiers dahuaApiIds;
    private final DahuaApiStorageRecordConfig dahuaApiStorageRecordConfig;
    /**
     * Shared by every request in the chain and returned from start; it is completed with the final
     * status of the whole probe.
     */
    private final CompletableFuture<Device.Status> result;
    /**
     * Motion-event upload flag per zero-based channel id, filled by onMotionEventsUploadConfig and
     * exposed as is by getMotionEventsUploadConfig.
     */
    private final Map<String, Boolean> motionEventsUpload;

    /**
     * Stays 0 unless the RTSP reply carries a purely numeric port.
     */
    private int rtspPort;
    private String firmwareVersionAndBuildDate;

    private String model;

    public DahuaApiDescriber(final HttpClient httpClient,
                             final DahuaApiIdentifiers dahuaApiIds,
                             final DahuaApiStorageRecordConfig dahuaApiStorageRecordConfig,
                             final DeviceProvider.DeviceCallback deviceCallback,
                             final CertifierInfoProvider certifierInfoProvider) {
        this.httpClient = httpClient;
        this.deviceCallback = deviceCallback;
        this.dahuaApiIds = dahuaApiIds;
        this.dahuaApiStorageRecordConfig = dahuaApiStorageRecordConfig;
        this.motionEventsUpload = new HashMap<>();
        this.result = new CompletableFuture<>();
        this.certifierInfoProvider = certifierInfoProvider;
    }

    /**
     * Only issues the first request and returns at once; the future completes when the last
     * handler, or the unauthorized branch, finishes.
     */
    public Future<Device.Status> start() {
        httpClient.startGetRequest("/cgi-bin/configManager.cgi?action=getConfig&name=General",
                new MandatoryResult(this::onDeviceInfo, result));
        return result;
    }

    public int getRtspPort() {
        return rtspPort;
    }

    private void onDeviceInfo(final String [] lines) throws IOException, ParseException {
        try {
            deviceCallback.setModelName(DahuaApiUtils.parseResponse(lines, "table.General.MachineName"));
            httpClient.startGetRequest("/cgi-bin/configManager.cgi?action=getConfig&name=RTSP",
                    new MandatoryResult(this::onRtspInfo, result));
        } catch (ParseException e) {
            // A parse failure whose reply mentions invalid authority in any letter case ends the
            // chain with UNAUTHORIZED instead of starting the RTSP step; any other parse failure
            // is rethrown.
            if (Arrays.stream(lines).anyMatch(s -> s.toLowerCase().contains("invalid authority"))) {
                result.complete(Device.Status.UNAUTHORIZED);
            } else {
                throw e;
            }
        }
    }

    private void onRtspInfo(final String [] lines) throws IOException, ParseException {
        final String port = DahuaApiUtils.parseResponse(lines, "table.RTSP.Port");
        if (StringUtils.isNumeric(port)) {
            rtspPort = Integer.parseInt(port);
        }
        httpClient.startGetRequest("/cgi-bin/magicBox.cgi?action=getSystemInfo",
                new MandatoryResult(this::onSystemInfo, result));
    }

    private void onSystemInfo(final String [] lines) throws IOException, ParseException {
        deviceCallback.setSerialNumber(DahuaApiUtils.parseResponse(lines, "serialNumber"));
        httpClient.startGetRequest("/cgi-bin/configManager.cgi?action=getConfig&name=ChannelTitle",
                new MandatoryResult(this::onChannelList, result));
    }

    private void onChannelList(final String [] lines) throws IOException {
        // Channel ids come from the zero-based index parser, and lines whose index is not numeric
        // are dropped.
        dahuaApiIds.setChannelsIds(Arrays.stream(lines).map(s -> DahuaApiUtils.parseIndexZeroBased(s))
                .filter(s -> StringUtils.isNumeric(s)).collect(Collectors.toList()));
        deviceCallback.changeChannels(dahuaApiIds.getChannelsIds());

        Arrays.stream(lines).forEach(s -> {
            String index = DahuaApiUtils.parseIndex(s);
            if (StringUtils.isNumeric(index)) {
                // Remote names are keyed by one-based channel number, so a line with index 2 names
                // channel 3.
                String channelNumber = String.valueOf(Integer.parseInt(index) + 1);
                deviceCallback.setChannelRemoteName(channelNumber, DahuaApiUtils.parseResponse(s, true));
                deviceCallback.setChannelEnabled(channelNumber, true);
            }
        });
        httpClient.startGetRequest("/cgi-bin/alarm.cgi?action=getInSlots",
                new MandatoryResult(this::onAlarmInGetNumber, result));
    }

    private void onAlarmInGetNumber(final String [] lines) throws IOException {
        // The input count must be stored here because the next two steps bound their loops by it;
        // a non-numeric reply throws NumberFormatException.
        dahuaApiIds.setNumberOfInputs(Integer.parseInt(DahuaApiUtils.parseResponse(lines, 0, true)));
        deviceCallback.changeSensorsSize(dahuaApiIds.getNumberOfInputs());
        httpClient.startGetRequest("/cgi-bin/configManager.cgi?action=getConfig&name=Alarm",
                new MandatoryResult(this::onAlarmInInfoList, result));
    }

    private void onAlarmInInfoList(final String [] lines) throws IOException {
        // Enable and Name lines are scanned separately, EventHandler sub-keys are excluded so only
        // the input's own settings match, and indexes at or beyond the input count are ignored.
        if (dahuaApiIds.getNumberOfInputs() > 0) {
            Arrays.stream(lines)
                    .filter(s -> !s.isEmpty() && s.contains(".Enable") && !s.contains(".EventHandler."))
                    .forEach(s -> {
                        int index = Integer.parseInt(DahuaApiUtils.parseIndex(s));
                        if (index < dahuaApiIds.getNumberOfInputs()) {
                            deviceCallback.setSensorId(index, String.valueOf(index));
                            deviceCallback.setSensorEnabled(index, DahuaApiUtils.parseResponse(s, true).toLowerCase().equals("true"));
                        }
                    });
            Arrays.stream(lines)
                    .filter(s -> !s.isEmpty() && s.contains(".Name") && !s.contains(".EventHandler."))
                    .forEach(s -> {
                        int index = Integer.parseInt(DahuaApiUtils.parseIndex(s));
                        if (index < dahuaApiIds.getNumberOfInputs()) {
                            deviceCallback.setSensorRemoteName(index, DahuaApiUtils.parseResponse(s, true));
                        }
                    });
        }
        httpClient.startGetRequest("/cgi-bin/alarm.cgi?action=getInState",
                new MandatoryResult(this::onAlarmInStatusList, result));
    }

    private void onAlarmInStatusList(final String [] lines) throws IOException {
        if (dahuaApiIds.getNumberOfInputs() > 0) {
            // All input states arrive as one integer; position i of it, read through getBit, sets
            // sensor i, overwriting the enabled flags set by the previous step.
            int inputStates = Integer.parseInt(DahuaApiUtils.parseResponse(lines, 0, true));
            for (int i = 0; i < dahuaApiIds.getNumberOfInputs(); i++) {
                deviceCallback.setSensorEnabled(i, DahuaApiUtils.getBit(inputStates, i) == 1);
            }
        }
        // The RecordMode request registers a second handler together with status 403, and both
        // handlers go on to the alarm output count request.
        httpClient.startGetRequest("/cgi-bin/configManager.cgi?action=getConfig&name=RecordMode",
                new MandatoryResult(this::onChannelsPlaybackRecordInfo, this::onChannelsPlaybackRecordInfoNotAvailable, result, 403));
    }

    private void onChannelsPlaybackRecordInfoNotAvailable() {
        dahuaApiStorageRecordConfig.setNotAvailable(true);
        httpClient.startGetRequest("/cgi-bin/alarm.cgi?action=getOutSlots",
                new MandatoryResult(this::onAlarmOutGetNumber, result));
    }

    private void onChannelsPlaybackRecordInfo(final String [] lines) throws IOException {
        // init must run before setStorageRecordType and uses the channel ids stored by
        // onChannelList.
        dahuaApiStorageRecordConfig.init(dahuaApiIds.getChannelsIds());
        Arrays.stream(lines).forEach(s -> {
            String index = DahuaApiUtils.parseIndex(s);
            String value = DahuaApiUtils.parseResponse(s, true);
            // The key suffix picks the stream: .mode= means main and .modeextra1= means sub; the
            // second does not contain .mode=, so the two checks never overlap.
            DahuaApiStorageRecordConfig.STREAM_TYPE type = s.toLowerCase().contains(".mode=")
                    ? DahuaApiStorageRecordConfig.STREAM_TYPE.MAIN
                    : s.toLowerCase().contains(".modeextra1=")
                    ? DahuaApiStorageRecordConfig.STREAM_TYPE.SUB
                    : DahuaApiStorageRecordConfig.STREAM_TYPE.UNKNOWN;
            // The value is used as an ordinal into STORAGE_RECORD_TYPE, so value 1 selects its
            // second constant, and the line index is mapped to a channel id through getChannelId.
            if (StringUtils.isNumeric(index) && StringUtils.isNumeric(value) &&
                    (type != DahuaApiStorageRecordConfig.STREAM_TYPE.UNKNOWN)) {
                dahuaApiStorageRecordConfig.setStorageRecordType(dahuaApiIds.getChannelId(Integer.parseInt(index)), type,
                        DahuaApiStorageRecordConfig.STORAGE_RECORD_TYPE.values()[Integer.parseInt(value)]);
            }
        });
        httpClient.startGetRequest("/cgi-bin/alarm.cgi?action=getOutSlots",
                new MandatoryResult(this::onAlarmOutGetNumber, result));
    }

    private void onAlarmOutGetNumber(final String [] lines) throws IOException {
        dahuaApiIds.setNumberOfOutputs(Integer.parseInt(DahuaApiUtils.parseResponse(lines, 0, true)));
        httpClient.startGetRequest("/cgi-bin/configManager.cgi?action=getConfig&name=AlarmOut",
                new MandatoryResult(this::onAlarmOutConfig, result));
    }

    private void onAlarmOutConfig(final String [] lines) throws IOException {
        if (dahuaApiIds.getNumberOfOutputs() > 0) {
            // Each output has several keys, so the numeric indexes are made distinct before they
            // become the output ids.
            dahuaApiIds.setOutputsIds(Arrays.stream(lines).map(s -> DahuaApiUtils.parseIndex(s))
                    .filter(s -> StringUtils.isNumeric(s)).distinct()
                    .collect(Collectors.toList()));
            deviceCallback.changeOutputs(dahuaApiIds.getOutputsIds());
            Arrays.stream(lines).filter(s -> !s.isEmpty() && s.contains("Name")).forEach(s -> {
                String index = DahuaApiUtils.parseIndex(s);
                // Name lines whose index is at or beyond the output count are skipped.
                if (Integer.parseInt(index) < dahuaApiIds.getNumberOfOutputs()) {
                    deviceCallback.setOutputRemoteName(index, DahuaApiUtils.parseResponse(s, true));
                }
            });
        }
        httpClient.startGetRequest("/cgi-bin/configManager.cgi?action=getConfig&name=MotionDetect",
                new MandatoryResult(this::onMotionEventsUploadConfig, result));
    }

    private void onMotionEventsUploadConfig(final String [] lines) throws IOException {
        // The joined text only serves to check whether a channel's key exists before parsing that
        // key from the lines.
        String s = String.join(System.getProperty("line.separator"), lines);
        for (String channelId : dahuaApiIds.getZeroBasedChannelsIds()) {
            try {
                String key = String.format("table.MotionDetect[%s].EventHandler.MessageEnable", channelId);
                if (s.contains(key)) {
                    Boolean uploadEnabled = Boolean.parseBoolean(DahuaApiUtils.parseResponse(lines, key));
                    motionEventsUpload.put(channelId, uploadEnabled);
                } else {
                    // A missing key falls back to the shared constant, while a key that fails to
                    // parse stores false.
                    motionEventsUpload.put(channelId, DahuaApiConsts.EVENTS_UPLOAD_VALUE_IF_NOT_AVAILABLE);
                }
            } catch (ParseException e) {
                log.info("Channel {} not found in motion detection upload configuration: {}", channelId, e.getMessage());
                log.trace("parse exception", e);
                motionEventsUpload.put(channelId, false);
            }
        }
        httpClient.startGetRequest("/cgi-bin/magicBox.cgi?action=getDeviceType", new MandatoryResult(this::onDeviceType, result));
    }

    private void onDeviceType (final String [] lines) throws IOException {
        // The model and firmware lookups are optional: a parse failure is logged, the field stays
        // null, and the chain still proceeds.
        try {
            model = DahuaApiUtils.parseResponse(lines, "type");
        } catch (ParseException e) {
            log.error("Error getting device type");
            Exceptions.printStackTrace(e);
        }
        httpClient.startGetRequest("/cgi-bin/magicBox.cgi?action=getSoftwareVersion", new MandatoryResult(this::onSoftwareVersion, result));
    }

    private void onSoftwareVersion (final String [] lines) throws IOException {
        try {
            firmwareVersionAndBuildDate = DahuaApiUtils.parseResponse(lines, "version");
        } catch (ParseException e) {
            log.error("Error getting software version");
            Exceptions.printStackTrace(e);
        }
        // Device info is filled before the future completes, so it is in place when anyone waiting
        // on the future resumes.
        setDeviceInfo();
        result.complete(Device.Status.SUCCESS);
    }

    private void setDeviceInfo() {
        // Null fields left by failed lookups are skipped, while make and plugin id are always set.
        if (model != null) certifierInfoProvider.getDeviceInfo().setModel(model);
        if (firmwareVersionAndBuildDate != null) certifierInfoProvider.getDeviceInfo().setFirmware(firmwareVersionAndBuildDate);
        certifierInfoProvider.getDeviceInfo().setMake("dahua");
        certifierInfoProvider.getDeviceInfo().setPlugin_id(Lookup.getDefault().lookup(DahuaApiPlugin.class).getInternalName());
    }

    /**
     * Position i of the state integer gives output i, with 0 mapped to OPEN and anything else to
     * CLOSED, keyed by the output id at that position; with no outputs the map is empty.
     */
    private Map<String, Output.Status> onFetchAlarmOutStatus(final String [] lines) {
        Map<String, Output.Status> map = new HashMap<>();
        if (dahuaApiIds.getNumberOfOutputs() > 0) {
            int outputStates = Integer.parseInt(DahuaApiUtils.parseResponse(lines, 0, true));
            for (int i = 0; i < dahuaApiIds.getNumberOfOutputs(); i++) {
                map.put(dahuaApiIds.getOutputId(i),
                        DahuaApiUtils.getBit(outputStates, i) == 0 ? Output.Status.OPEN : Output.Status.CLOSED);
            }
        }
        return map;
    }

    /**
     * Blocks the caller on future.get until the reply arrives; a failure from the future
     * propagates through the declared Exception.
     */
    public Map<String, Output.Status> fetchOutputStatus() throws Exception {
        CompletableFuture<String> future = new CompletableFuture<>();
        httpClient.startGetRequest("/cgi-bin/alarm.cgi?action=getOutState", new SimpleResult(future));
        return onFetchAlarmOutStatus(DahuaApiUtils.splitCsvResponse(future.get()));
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<String, Boolean> getMotionEventsUploadConfig() {
        return motionEventsUpload;
    }
}
