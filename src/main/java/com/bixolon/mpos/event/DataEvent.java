package com.bixolon.mpos.event;

/*
 * Data Event: the bytes a device sent.
 */
public class DataEvent extends MPosEvent {

    protected byte[] data;

    public DataEvent(Object source, byte[] data) {
        super(source);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
