package com.ixririx.pruksa.cardreader;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Bluetooth smart-card reader driver: the reader hardware and its serial
 * protocol are not part of this build. It keeps the streams of the connected socket and answers
 * every card operation with FtBlueReadException, so the screens take their "reader failed" path.
 * Card status codes: 1 card present, 2 unknown, 3 absent, 612 communication error.
 */
public class br_reader {
    private InputStream inputStream;
    private OutputStream outputStream;
    private Handler callback;

    public br_reader(InputStream inputStream, OutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    private FtBlueReadException unavailable() {
        return new FtBlueReadException("Bluetooth card reader is not available");
    }

    public String getVersion() throws FtBlueReadException {
        throw unavailable();
    }

    /**
     * Card state changes would be posted here as what 0xe001 with the status code in arg1.
     */
    public void setCallback(Handler handler) throws FtBlueReadException {
        this.callback = handler;
    }

    public int getCardStatus() throws FtBlueReadException {
        throw unavailable();
    }

    /**
     * Returns 0 when the card is powered.
     */
    public int powerOn() throws FtBlueReadException {
        throw unavailable();
    }

    public void powerOff() throws FtBlueReadException {
        throw unavailable();
    }

    public void readCard() throws FtBlueReadException {
        throw unavailable();
    }

    /**
     * Sends one APDU and puts the reply in out and its length in outLen[0]; returns 0 when done.
     */
    public int transmit(int len, byte[] apdu, int[] outLen, byte[] out) throws FtBlueReadException {
        throw unavailable();
    }

    /**
     * Closes both streams of the reader's socket.
     */
    public void close() throws FtBlueReadException {
        callback = null;
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            throw new FtBlueReadException(e.toString());
        }
    }
}
