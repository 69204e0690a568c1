/*
 * Reads and writes length-prefixed binary messages over a ByteChannel and hands each message read
 * to the registered listeners. readMessage reads an 8-byte header holding a little-endian type and
 * data size, then a body of 24 plus the data size bytes, all under one timeout. The body goes to
 * every listener whose doesMatterMe accepts the type. Writes pass through the synchronized
 * writeMessage with a 5-second timeout, either directly or on the executor through writeAsynch,
 * which reports an IOException to the connection listener. The channel must also be an
 * InterruptibleChannel, or the timeout casts throw ClassCastException.
 */
package com.norteto.cms.plugin.dvrdahua.net;

import com.norteto.cms.device.spi.ConnectionListener;
import com.norteto.util.net.BinaryUtils;
import com.norteto.util.net.NioUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.InterruptibleChannel;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DahuaChannel {
	
	private static final Logger log = LoggerFactory.getLogger(DahuaChannel.class);
	
	private final ByteChannel channel;
	private final Executor exec;
	/**
	 * CopyOnWriteArrayList lets listeners be added or removed while handleMessage is iterating
	 * over them.
	 */
	private final CopyOnWriteArrayList<DahuaMessageListener> listeners;
	private final ConnectionListener connectionListener;
	
	public DahuaChannel(ByteChannel channel, Executor exec, ConnectionListener connectionListener) {
		this.channel            = channel;
		this.exec               = exec;
		this.connectionListener = connectionListener;
		this.listeners          = new CopyOnWriteArrayList<DahuaMessageListener>();
	}
	
	public void addMessageListener(DahuaMessageListener l) { 	listeners.add(l);   }
	
	public void removeMessageListener(DahuaMessageListener l) {	listeners.remove(l);   }
	
	public void close() throws IOException {
		listeners.clear();
		channel.close();
	}
	
	public boolean isOpen() {	return channel.isOpen();	}
	
	/**
	 * Writes a message to the channel with a 5 second timeout.
	 * @param bb the message to write
	 */
	public synchronized void writeMessage(ByteBuffer bb) throws IOException {
		// TODO: if timeout close the channel explicitly
		Future<?> f = NioUtils.scheduleTimeout((InterruptibleChannel)channel, 5000);
		try {
			channel.write(bb);
		} finally {
			NioUtils.cancelTimeout(f);
		}
	}
	
	/**
	 * Returns at once; the write and any error handling run later on the executor thread.
	 */
	public void writeAsynch(final ByteBuffer bb) {
		exec.execute(new Runnable() {
			@Override
			public void run() {
				try {
					writeMessage(bb);
				} catch (IOException e) {
					// Logs the first four bytes of bb as a little-endian message type, which needs
					// an array-backed buffer.
					log.info("IOException sending message of type {}: {}", BinaryUtils.parseLeInt(bb.array(), 0), e);
					if(connectionListener!=null)
						connectionListener.connectionLost();
				}
			}
		});
	}
	
	public void readMessage(int timeoutMs) throws IOException {
		Future<?> f = NioUtils.scheduleTimeout((InterruptibleChannel)channel, timeoutMs);
		Message msg;
		try {
			msg = doRead();
		} finally {
			NioUtils.cancelTimeout(f);
		}
		// Dispatch runs after the timeout is cancelled, so time spent in listeners does not count
		// against timeoutMs.
		handleMessage(msg.type, msg.msg);
	}
	
	private Message doRead() throws IOException {
		
		ByteBuffer bb = ByteBuffer.allocate(8);
		NioUtils.readFully(channel, bb);

		byte[] bytes  = bb.array();
		int msg_type  = BinaryUtils.parseLeInt(bytes, 0);
		int data_size = BinaryUtils.parseLeInt(bytes, 4);
		// Rejects negative sizes and sizes where 24 + data_size would overflow an int; data_size
		// 100 gives a 124-byte body.
		if (data_size < 0 || data_size > Integer.MAX_VALUE - 24) {
			throw new IOException("Invalid message data size: " + data_size);
		}
		int msg_size  = 24 + data_size;

		// Allocate in order to return the buffer
		bb = ByteBuffer.allocate(msg_size);
		NioUtils.readFully(channel, bb);
		// After the full read the flip sets position 0 and limit msg_size.
		bb.flip();
		
		return new Message(msg_type, bb);
	}
		
	private void handleMessage(int msg_type, ByteBuffer msg) {
		for (DahuaMessageListener l : listeners) {
			if(l.doesMatterMe(msg_type)) {
				// Reset position for the listeners
				msg.position(0);
				// The limit is reset as well because every matching listener gets the same buffer
				// and an earlier one may have moved its position or limit.
				msg.limit(msg.capacity());
				l.handleMessage(msg);
			}
		}
	}

	private static class Message {
		final int type;
		final ByteBuffer msg;
		Message(int type, ByteBuffer msg) {
			this.type = type;
			this.msg = msg;
		}
	}

}
