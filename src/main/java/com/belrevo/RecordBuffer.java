/*
 * Collects recorded short samples in one array sized for a full sample plus the largest chunk. It
 * hands them out in full-sample blocks and moves any leftover samples to the front. Samples beyond
 * the free space are dropped.
 */
package com.belrevo;

class RecordBuffer {

    private short[] buffer;
    private int length;

    RecordBuffer(int fullsamplesize, int largestbuffersize){
        buffer = new short[fullsamplesize + largestbuffersize];
        length = 0;
    }

    public void add(short[] buf, int recordlength) {
        if(recordlength <= 0) return;
        if(length < 0) length = 0;
        // Clamps the copy to the free space; e.g. with 100 free and 300 offered, only the first
        // 100 are kept.
        if((length + recordlength) > this.buffer.length) recordlength = buffer.length - length;
        if(recordlength <= 0) return;
        System.arraycopy(buf, 0, this.buffer, length, recordlength);
        length += recordlength;
    }

    public int length() {
        if(length < 0) length = 0;
        return length;
    }

    short[] nextFullSample(int size)
    {
        short[] result = new short[size];
        System.arraycopy(buffer, 0, result, 0, size);

        if(length > buffer.length) length = buffer.length;
        // E.g. length 1500 and size 1000: entries 1000 to 1499 move to 0 to 499, and the length
        // becomes 500.
        for(int i = size; i < length; i++) buffer[i-size] = buffer[i];
        length = length - size;

        if(length < 0) length = 0;

        return result;
    }
}
