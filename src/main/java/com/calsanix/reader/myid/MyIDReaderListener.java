/*
 * Implements the method-less ReaderListener and only keeps a reference to its owning MyID.
 */
package com.calsanix.reader.myid;

class MyIDReaderListener implements SmartCardReader.ReaderListener {
    final MyID owner;

    MyIDReaderListener(MyID owner) {
        this.owner = owner;
    }
}
