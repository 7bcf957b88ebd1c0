/*
 * Collects 16-bit samples into a fixed-size array until full and exports them as little-endian
 * bytes, while separately keeping a 10-slot ring of boolean flags counted by getVoiceCount.
 * Callers check isFull and call clear to refill; clear leaves the flag ring untouched.
 */
package com.belrevo.sleepcalculator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Fixed-capacity store of sampleRate * seconds 16-bit samples, plus a separate ring of the last 10
 * boolean flags.
 */
class SnoringBuffer {
    private short[] buffer;
    private int length;
    private boolean[] voicebuffer;
    private int voicebufferpos;

    SnoringBuffer(int sampleRate, int seconds){
        buffer = new short[sampleRate * seconds];
        this.length = 0;
        voicebuffer = new boolean[10];
        voicebufferpos = 0;
    }

    void add(short[] toadd, int lengthToAdd){
        if (lengthToAdd <= 0) return;
        if (length < 0) length = 0;
        int pos = length; //where the new samples are copied to
        // Samples past capacity are dropped, e.g. capacity 8000, length 7900, adding 200 copies
        // only 100.
        if (pos + lengthToAdd > buffer.length) lengthToAdd = buffer.length - pos;
        System.arraycopy(toadd, 0, buffer, pos, lengthToAdd);
        length += lengthToAdd;
    }

    void addBoolean(boolean val){
        voicebuffer[voicebufferpos] = val;
        voicebufferpos++;
        // Wrapping to 0 makes each new flag overwrite the oldest one.
        if (voicebufferpos == 10) voicebufferpos = 0;
    }

    int getVoiceCount(){
        int result = 0;
        for (boolean val:voicebuffer) if(val) result++;
        return result;
    }

    boolean isFull(){
        return length >= buffer.length;
    }

    int length(){
        if (length < 0) length = 0;
        return length;
    }

    void clear(){
        length = 0;
    }

    byte[] getBuffer(){
        // Two bytes per sample, covering only the filled prefix.
        ByteBuffer bb = ByteBuffer.allocate(length * 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.asShortBuffer().put(buffer, 0, length);
        return bb.array();
    }
}
