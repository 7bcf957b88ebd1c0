/*
 * Flags spikes in a stream of readings that arrive three at a time, comparing each value with the
 * mean of the last 60 values. Up to numberOfDataItems recent spikes are tracked by age. AddData
 * reports true when every tracking slot is in use, that is, when enough spikes fell within the
 * last 60 values.
 */
package com.belrevo.sleepcalculator;

import java.util.Arrays;

class SmartAlarmHelper {
    float[] buffer = new float[60];
    int position = 0;
    int length = 0;
    float total = 0;

    // Minimum number of spikes within last X iterations
    int numberOfDataItems = 2;
    int dataItemsRatio = 2;
    boolean dataItemsNonConsecutive = false;
    /**
     * Each slot holds -1 when free, otherwise the number of values seen since its spike. The array
     * size is fixed from numberOfDataItems at construction.
     */
    int[] spikes = new int[numberOfDataItems];

    SmartAlarmHelper(int SampleRate)
    {
        Arrays.fill(buffer, 0);
        Arrays.fill(spikes, -1);
    }

    float getAverage()
    {
        // Stays 0 until 60 values (twenty calls) have arrived, and the check in AddData skips
        // spike detection while the mean is 0.
        if( length < 60 ) return 0;
        return total/60;
    }

    public boolean AddData(float ch1, float ch2, float ch3)
    {
        float[] value = new float[3];
        value[0] = ch1;
        value[1] = ch2;
        value[2] = ch3;

        boolean spike = false;
        for( int x = 0; x < 3; ++x )
        {
            float current = value[x];

            boolean spikeok = true;

            float average = getAverage();
            if (average != 0) {
                // With ratio 2 and a mean of 10, a value counts only at a magnitude of 20 or more.
                if (Math.abs(current) >= Math.abs(average * dataItemsRatio)) {
                    // An age of 1 means the previous value started a spike, so with this option
                    // back-to-back spikes count once.
                    if (dataItemsNonConsecutive) {
                        for (int i = 0; i < spikes.length; i++) {
                            if (spikes[i] == 1) {
                                spikeok = false;
                                break;
                            }
                        }
                    }

                    //check if not repeating spike in 60 iterations
                    if (spikeok) {
                        for (int i = 0; i < spikes.length; i++) {
                            if (spikes[i] == -1) {
                                spikes[i] = 0;
                                break;
                            }
                        }
                    }
                }
            }

            spikeok = true;
            for (int i = 0; i < spikes.length; i++) {
                if(spikes[i] == -1)
                {
                    spikeok = false;
                }
                else
                {
                    ++spikes[i];
                    if(spikes[i] == 60)
                    {
                        spikes[i] = -1;
                    }
                }
            }

            // Recomputed for each of the three values, so the third one decides the result.
            spike = spikeok;


            // Ring buffer with a running total: the overwritten value leaves the sum as the new
            // one joins it.
            total -= buffer[position] ;
            buffer[position] = current;
            total += current ;
            ++position ;
            if( position == 60 )
            {
                position = 0 ;
            }

        }
        if( length < 60 )
        {
            length += 3;
            if ( length > 60 ) length = 60;
        }


        return spike;
    }

}
