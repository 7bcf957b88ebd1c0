/*
 * Accumulates audio samples into a fixed-size array until it is full and returns them as
 * little-endian 16-bit bytes, while separately keeping a ring of the last ten voice flags and
 * counting how many are set.
 */
package com.belrevo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Collects up to sampleRate*seconds audio samples, plus a ring of the last 10 voice flags.
 */
class SnoringBuffer {
    private short[] buffer;
    private int length;
    private boolean[]  voicebuffer;
    private int voicebufferpos;

    SnoringBuffer(int sampleRate, int seconds) {
        buffer = new short[sampleRate * seconds];
        length = 0;

        voicebuffer = new boolean[10];
        voicebufferpos = 0;
    }

    void add(short[] buff, int read) {
        if (read <= 0)
            return;

        if (length < 0)
            length = 0;

        // Only the part that fits is copied and the rest is dropped; for example, 200 samples at
        // length 15900 of 16000 copy 100, and later calls copy nothing until clear.
        if (length + read > buffer.length) {
            read = buffer.length - length;
            if (read <= 0)
                return;
        }
        System.arraycopy(buff, 0, buffer, length, read);
        length += read;
    }

    void addBoolean(boolean val) {
        voicebuffer[voicebufferpos] = val;
        voicebufferpos++;
        if (voicebufferpos == voicebuffer.length) {
            voicebufferpos = 0;
        }
    }

    /**
     * Counts set flags among the last ten; slots never written count as false.
     */
    int getVoiceCount() {
        int res = 0;
        for (boolean v: voicebuffer) {
            if (v) res++;
        }
        return res;
    }

    boolean isFull() {
        return length >= buffer.length;
    }

    int length() {
        if (length < 0)
            length = 0;
        return length;
    }

    void clear() {
        length = 0;
    }

    byte[] getBuffer() {
        ByteBuffer buf = ByteBuffer.allocate(length*2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.asShortBuffer().put(buffer, 0, length);
        return buf.array();
    }
}
