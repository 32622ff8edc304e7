/*
 * MyID calls this with a reader's name and state 8194 after adding the reader, or 8193 after
 * removing it.
 */
package com.calsanix.reader.myid;

public interface ReaderStateListener {
    void notifyReaderEvent(String readerName, short state);
}
