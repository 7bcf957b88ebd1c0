/*
 * Gathers recorded 16-bit samples in one array of fullsamplesize plus largestbuffersize slots and
 * hands them out as fixed-size blocks, shifting what remains to the front. add drops any samples
 * past capacity.
 */
package com.belrevo.sleepcalculator;

class RecordBuffer
{
    private short[] buffer;
    private int length;
    RecordBuffer(int fullsamplesize, int largestbuffersize)
    {
        buffer = new short[fullsamplesize + largestbuffersize];
        length = 0;
    }

    public void add(short[] ar, int recordlength)
    {
        if(recordlength <= 0) return;
        if(length < 0) length = 0;
        int len = length;
        if(len + recordlength > buffer.length)
        {
            recordlength = buffer.length - len;
        }
        System.arraycopy(ar, 0, buffer, len, recordlength);
        len += recordlength;
        length = len;
    }

    public int length()
    {
        if (length < 0) length = 0;
        return length;
    }
    /**
     * Returns the first fullsamplesize samples and moves the rest down: with 1500 stored and 1024
     * asked, 476 remain at the front. If fewer are stored than asked, it still returns a full
     * array of whatever the slots hold and leaves length at 0.
     */
    short[] nextFullSample(int fullsamplesize)
    {
        short[] result = new short[fullsamplesize];

        System.arraycopy(buffer, 0, result, 0, fullsamplesize);

        if(length > buffer.length)
        {
            length = buffer.length;
        }
        for(int x = fullsamplesize; x < length; ++x)
        {
            buffer[x - fullsamplesize] = buffer[x];
        }
        length -= fullsamplesize;

        if (length < 0) length = 0;
        return  result;

    }
}
