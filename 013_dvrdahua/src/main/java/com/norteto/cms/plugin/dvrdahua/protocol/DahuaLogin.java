/*
 * Logs in over a DahuaChannel and returns the session id, which stays -1 unless the answer reports
 * success. login adds a temporary listener, sends one 32-byte request and reads one message. The
 * listener then writes session and protocolVersion on the enclosing instance. logoutMsg builds the
 * matching 32-byte logout request for a session id.
 */
package com.norteto.cms.plugin.dvrdahua.protocol;

import com.norteto.cms.plugin.dvrdahua.net.DahuaChannel;
import com.norteto.cms.plugin.dvrdahua.net.DahuaMessageListener;
import com.norteto.util.net.BinaryUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static com.norteto.cms.plugin.dvrdahua.protocol.DahuaConsts.*;

public class DahuaLogin {

    private final String username;
    private final String password;
    private int session = -1;
    private int protocolVersion = -1;

    public DahuaLogin(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public Integer login(DahuaChannel channel) throws IOException {
        final DahuaMessageListener l = new Login2Listener();
        channel.addMessageListener(l);
        channel.writeMessage(loginMsg());
        channel.readMessage(SYNC_IO_TIMEOUT);
        channel.removeMessageListener(l);
        return session;
    }

    ByteBuffer loginMsg() {
        // Layout: 4-byte type, 4 zero bytes, 8-byte username, 8-byte password and 8 fixed bytes,
        // totalling 32.
        final ByteBuffer buf = ByteBuffer.allocate(32);
        buf.put(LOGIN_REQ_TYPE);
        buf.putInt(0);
        // Example: "admin" is 5 bytes and is padded with 3 zeros; names longer than 8 bytes are
        // cut.
        buf.put(Arrays.copyOf(username.getBytes(), USER_PW_LENGTH));
        buf.put(Arrays.copyOf(password.getBytes(), USER_PW_LENGTH));
        buf.put(new byte[]{0x04, 0x01, 0x00, 0x00, 0x00, 0x00, (byte)0xA1, (byte)0xAA});
        buf.flip();
        return buf;
    }

    public ByteBuffer logoutMsg(int session) {
        // Copying the 4-byte type into 32 bytes zero-pads it, and the session is written
        // little-endian at offset 8.
        final byte[] logoutMsg = Arrays.copyOf(LOGOUT_REQ_TYPE, 32);
        BinaryUtils.serializeLeInt(session, logoutMsg, 8);
        return ByteBuffer.wrap(logoutMsg);
    }

    private final class Login2Listener implements DahuaMessageListener {

    @Override
    public boolean doesMatterMe(int type) {
        return type == BinaryUtils.parseLeInt(LOGIN2_ANSW_TYPE, 0) ||
               type == BinaryUtils.parseLeInt(LOGIN2_ANSW_TYPE_ALT, 0);
    }

    @Override
    public void handleMessage(ByteBuffer recieved) {
        final byte[] info = new byte[4];
        recieved.get(info);
        // protocolVersion becomes 2 for any matching answer, even when the status is not LOGIN_OK.
        protocolVersion = 2;
        if (LOGIN_OK == BinaryUtils.parseLeShort(info, 0)) {
            // Skips the next 4 bytes, then reads the session id from the 4 after them.
            recieved.get(info);
            recieved.get(info);
            session = BinaryUtils.parseLeInt(info, 0);
        }
    }
}
}
