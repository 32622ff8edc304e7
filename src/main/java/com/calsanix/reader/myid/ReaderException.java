package com.calsanix.reader.myid;

public class ReaderException extends Exception {

    private final int code;

    /**
     * Construct a new {@link ReaderException} with the given {@link #code}.
     * The message can be obtained by calling {@link #getMessage}.
     */
    public ReaderException(int code, String message) {
        // The code is added to the message in hex, so -1610612735 gives "Invalid context. (null)
        // (a0000001)".
        super(message + " (" + Integer.toHexString(code) + ")");

        this.code = code;
    }
}
