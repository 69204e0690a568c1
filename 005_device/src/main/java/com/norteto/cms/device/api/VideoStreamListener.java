package com.norteto.cms.device.api;

import java.nio.ByteBuffer;
import java.util.Date;

/** Listener per il flusso di dati. */
public interface VideoStreamListener {
    /**
     * @param data il buffer contenente i dati audio/video
     * @param codec l'identificativo univoco del codec usato per buffer
     * @param timestamp il segnaposto temporale (timestamp)
     *
     * @see VideoStream
     */
    void dataReceived(ByteBuffer data, String codec, Date timestamp);

    /**
     * Notifica della ricezione di un segnale di videoloss.
     * @param timestamp il segnaposto temporale (timestamp)
     *
     * @see VideoStream
     */
    void videolossReceived(Date timestamp);

    /**
     * @param data il buffer contenente i dati audio/video
     * @param codec l'identificativo univoco del codec usato per buffer
     * @param timestamp il segnaposto temporale (timestamp)
     *
     * @see VideoStream
     */
    void encryptedVideoReceived(ByteBuffer data, String codec, Date timestamp);

    /** Notifica l'avvio del flusso di dati.
     *
     * @see VideoStream */
    void streamStart();

    /** Notifica l'arresto del flusso di dati.
     *
     * @see VideoStream */
    void streamStop();

    /** Notifica la fine di un flusso di dati.
     * @see VideoStream */
    void endOfStream();

    /** Notifica il riavvio del flusso di dati. */
    default void streamRestart() {
        // By default a restart is reported as a stop followed by a start, so listeners that handle
        // only those two events still reset their state.
        streamStop();
        streamStart();
    }
}
