package com.norteto.util.xml;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import org.w3c.dom.Document;

/** Reads XML documents from a byte channel; parsing is not namespace-aware, so unprefixed XPaths match. */
public class XmlStreamReader {

    private final ReadableByteChannel channel;

    public XmlStreamReader(ReadableByteChannel channel) {
        this.channel = channel;
    }

    public Document readNextXml() throws IOException {
        return XmlUtils.xmlDocument(Channels.newInputStream(channel));
    }
}
