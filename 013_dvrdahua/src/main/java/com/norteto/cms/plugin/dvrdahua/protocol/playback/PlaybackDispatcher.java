package com.norteto.cms.plugin.dvrdahua.protocol.playback;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.norteto.cms.plugin.dvrdahua.net.DahuaSocketManager;
import com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlaybackDispatcher {

    private final DahuaSocketManager dsm;

    public PlaybackDispatcher(DahuaSocketManager dsm) {
        this.dsm = dsm;
    }

    /**
     * Send the play signal
     *
     * @param channel   channel
     */
	public void play(int channel) {
		playPause( channel, true);
	}

    /**
     * Send the pause signal
     *
     * @param channel   channel
     */
	public void pause(int channel) {
		playPause( channel, false);
	}

    /**
     * To send a play/pause signal
     *
     * @param channel  channel number
     * @param play   playback type, true - play, false - pause
     */
	private void playPause(int channel, boolean play) {
		ByteBuffer msg = playPauseMsg(channel, play);
		dsm.writeAsynch(msg);
	}

    /**
     * To generate a start signal
     *
     * @param session id of the session
     * @param channel channel number
     * @param connectionID connection ID
     * @param date start time
     * @param driveNo information received from DVR
     * @param clusterNo information received from DVR
     */
    public void start(int session, int channel, String connectionID,
                      Date date, int driveNo, int clusterNo) {
        String startTime = convertDate(date);
        stop(session, channel, connectionID);

        ByteBuffer msg = startMsg(session, channel, connectionID, startTime, driveNo, clusterNo);
        dsm.writeAsynch(msg);
    }

    /**
     * Send the stop signal
     *
     * @param session id of the session
     * @param channel channel number
     * @param connectionID connection ID
     */
	public void stop(int session, int channel, String connectionID) {
		ByteBuffer msg = stopMsg(session, channel, connectionID);
		dsm.writeAsynch(msg);
	}

    /**
     * Send the close signal
     *
     * @param session id of the session
     * @param channel channel number
     * @param connectionID connection ID
     */
	protected void closeSocket(int session, int channel, String connectionID) {
        stop(0, channel, connectionID);
		ByteBuffer msg = closeSckMsg(session, connectionID);
		dsm.writeAsynch(msg);
	}

	/**
	 *To generate a start and pause signal for playback
	 * @param channel channel number
	 * @param playPause play or pause
	 * @return LE byte array
	 */
	@VisibleForTesting
	ByteBuffer playPauseMsg(int channel, boolean playPause) {
		return msg(DahuaConsts.PB_PLAY_PAUSE, channel, playPause);
	}

    /**
     * To generate a start and pause signal for playback
     *
     * @param stub   message template
     * @param play   play or pause
     * @param channel      channel number
     * @return LE byte array
     */
	private ByteBuffer msg(byte[] stub, int channel, boolean play){
		byte[] type = Arrays.copyOf(stub, 32);
		type[1] = (byte) (play ? 1 : 0);
		type[8] = (byte) (0xFF & channel + 1);
		return ByteBuffer.wrap(type);
	}

	/**
	 * To convert a date in DVR format
	 * @param t date to convert
	 * @return date in DVR format
	 */
	private String convertDate(Date t) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(t);
		return String.format("%d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * To generate a start signal for playback
	 * @param session    session id
	 * @param channel  channel number
	 * @param connectionID    connection ID
	 * @param startTime    start time
	 * @param driveNo    information received from DVR
	 * @param clusterNo    information received from DVR
	 * @return LE byte array
	 */
	private ByteBuffer startMsg(int session, int channel, String connectionID, String startTime, int driveNo, int clusterNo) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("", String.valueOf(session));
		map.put("Method", "GetParameterNames");
		map.put("ParameterName", "Dahua.Device.Network.PlayBack.General");
		map.put("channel", String.valueOf(channel + 1));
		map.put("ConnectionID", connectionID);
		map.put("StartTime", startTime);
		map.put("EndTime", "");
		map.put("DriveNo", String.valueOf(driveNo));
		map.put("ClusterNo", String.valueOf(clusterNo));
		map.put("Hint", "0");
		map.put("Type", "0");
		map.put("IFrames", "0");
		map.put("IsTime", "1");
		map.put("OffLength", "0");
		map.put("Direction", "0");
		ByteBuffer buff = buildBody(map);
        return generateRequest(buff);
	}

    /**
     * To generate a stop signal for playback
     *
     * @param session    session id
     * @param channel  channel number
     * @param connectionID    connection ID
     * @return LE byte array
     */
    private ByteBuffer stopMsg(int session, int channel, String connectionID) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("", String.valueOf(session));
        map.put("Method", "GetParameterNames");
        map.put("ParameterName", "Dahua.Device.Network.PlayBack.Stop");
        map.put("channel", String.valueOf(channel + 1));
        map.put("ConnectionID", connectionID);
        ByteBuffer buff = buildBody(map);
        return generateRequest(buff);
    }

    /**
     * To generate a close signal for playback
     *
     * @param session    session id
     * @param connectionID    connection ID
     * @return LE byte array
     */
    private ByteBuffer closeSckMsg(int session, String connectionID) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("", String.valueOf(session));
        map.put("Method", "DeleteObject");
        map.put("ParameterName", "Dahua.Device.Network.ControlConnection.Passive");
        map.put("ConnectionID", connectionID);
        ByteBuffer buff = buildBody(map);
        return generateRequest(buff);
    }

	/**
	 *To generate Body
	 * @param map    parameters map
	 * @return   LE byte  array
	 */
	protected ByteBuffer buildBody(Map<String, String> map) {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		for(Map.Entry<String, String> pairs : map.entrySet()){
			out.write(pairs.getKey().getBytes());
			out.write(":".getBytes());
			out.write(pairs.getValue().getBytes());
			out.write("\r\n".getBytes());
		}
		out.write("\r\n".getBytes());
		ByteBuffer buffer = ByteBuffer.wrap(out.toByteArray());
		return buffer;
	}

	/**
	 * To generate a request made of header and body
	 * @param body body request
	 * @return LE byte array
	 */
	protected ByteBuffer generateRequest(ByteBuffer body) {
		byte[] header = Arrays.copyOf(DahuaConsts.PB_REQ_TYPE, 32);
		ByteBuffer buff = ByteBuffer.wrap(header);
        buff.position(4);
        buff.put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.capacity()).array());
        buff.position(buff.limit());
		buff.flip();
		ByteBuffer request = ByteBuffer.allocate(header.length + body.capacity());
		request.put(buff);
		request.put(body);
		request.flip();
		return request;
	}
}
