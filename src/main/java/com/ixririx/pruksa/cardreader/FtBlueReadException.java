package com.ixririx.pruksa.cardreader;

/**
 * A card reader operation failed.
 */
public class FtBlueReadException extends Exception {

    public FtBlueReadException(String message) {
        super(message);
    }
}
