/*
 * Finds movement spikes in accelerometer readings. Each x, y and z value is compared with the
 * average of the last 60 values, and a value at least twice that average in size opens one of two
 * spike slots. A slot counts values and frees itself after 60, so AddData returns true only while
 * both slots are open, roughly two spikes within 60 values. The average stays 0 until 60 values
 * (20 calls) are stored, so nothing triggers before then.
 */
package com.belrevo;

import java.util.Arrays;

class SmartAlarmHelper
{
    float[] buffer = new float[60];
    int position = 0;
    int length = 0;
    /**
     * Running sum of the ring buffer: the value leaving is subtracted and the one entering is
     * added.
     */
    float total = 0;
    int numberOfDataItems = 2;
    int dataItemsRatio = 2;
    boolean dataItemsNonConsecutive = false;

    /**
     * -1 marks a free slot; otherwise the slot holds the number of values since its spike.
     */
    int[] spikes = new int[numberOfDataItems]; //number of samples since spikes to make sure they are non-consecutive

    SmartAlarmHelper(int numItems){
        Arrays.fill(buffer, 0);
        Arrays.fill(spikes, -1);
    }

    float getAverage()
    {
        if(length < 60) return 0;
        return total / 60;
    }

    public boolean AddData(float x, float y, float z) {

        float[] newdata = new float[3];
        newdata[0] = x;
        newdata[1] = y;
        newdata[2] = z;

        boolean triggered = false;
        boolean nonconsecbool = true;

        for(int i = 0; i < 3; i++)
        {
            float item = newdata[i];

            float avg = getAverage();

            // E.g. with an average of 0.5, any value of 1.0 or more in size counts as a spike.
            if(avg != 0 && Math.abs(item) >= Math.abs(avg * dataItemsRatio))
            {
                // When enabled, a new spike is ignored while any slot was opened on the previous
                // value (count 1), so back-to-back values cannot fill both slots.
                if(dataItemsNonConsecutive)
                {
                    nonconsecbool = true;
                    for(int u = 0; u < spikes.length; u++)
                    {
                        if (spikes[u] == 1) nonconsecbool = false;
                    }
                } else nonconsecbool = true;

                if(nonconsecbool) //AT LEAST 1 SAMPLE BEFORE THE SPIKE WAS NOT CONSIDERED A SPIKE
                {
                    for (int u = 0; u < spikes.length; u++) {
                        if (spikes[u] == -1) {
                            spikes[u] = 0;
                            break;
                        }
                    }
                }
            }

            // Reset for each of the three values, so the returned result reflects the check after
            // z.
            triggered = true;

            //INCREASE COUNT FOR SPIKES; TRIGGERED ONLY IF ALL SPIKE SLOTS ARE ACTIVE
            for(int u = 0; u < spikes.length; u++)
            {
                if(spikes[u] == -1)
                {
                    triggered = false;
                } else
                {
                    spikes[u]++;
                    // A slot opened at 0 is raised to 1 in the same step, so it stays open for 59
                    // more values before it is freed.
                    if(spikes[u] == 60)
                        spikes[u] = -1;
                }
            }


            total -= buffer[position];
            buffer[position] = item;
            total += item;

            position++;
            if (position == 60) position = 0;

        }

        if (length < 60) {
            length += 3;
            if (length > 60) length = 60;
        }

        return triggered;
    }
}
