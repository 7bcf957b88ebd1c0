/*
 * Detects bursts of sound in a stream of 16-bit audio samples and decides when they justify waking
 * the user. AddData gathers samples into 1024-long blocks, band-pass filters each block through an
 * FFT, sums the absolute filtered amplitudes and passes a total for roughly each second to
 * AddFilteredSecond. That method keeps a ring of per-second totals whose length is the
 * constructor's seconds, ages and expires known peaks, and uses HasPeaks to decide whether the
 * newest total is a new peak. WakeUp reads the peak ages. On success it writes the logged seconds
 * into TrackingFile and, in debug mode, saves the raw and filtered audio to files.
 */
package com.belrevo.sleepcalculator;

import android.content.Context;

import com.belrevo.FFT;
import com.belrevo.LZString;

import java.util.ArrayList;
import java.util.Collections;

class SmartAlarmHelper2 {

    private int sampleRate;
    private int fftSize = 1024;

    private double sum1sec = 0; // sum of absolute filtered values over about one second
    private int sum1secSamples = 0;

    /**
     * Real and imaginary work arrays for one block; CutFreq filters the real one in place.
     */
    private double[] buffer = new double[fftSize];
    private double[] bufferImaginary = new double[fftSize];
    private int bufferPos = 0;

    /**
     * secBuffer holds the per-second totals with past peaks flattened for comparison. secBufferRaw
     * holds the same totals unaltered, and secBufferRawPrev is a copy of secBufferRaw taken each
     * time the ring wraps.
     */
    private double[] secBuffer;
    private double[] secBufferRaw;
    private double[] secBufferRawPrev;

    private int secBufferPos = 0;

    private int numOccurences = 2;
    private boolean nonConsequtive = false;
    /**
     * Age in seconds of each detected peak: 0 when added, increased by one per new second, and
     * removed once it reaches the window length.
     */
    private ArrayList<Integer> peaks = new ArrayList<>(numOccurences);
    private boolean hasZeros = true;
    private FFT fft;

    private Context context;
    private boolean debug;
    private short[] debugBuffer;
    private short[] debugBufferFFT;
    private int debugBufferPos;
    private int debugBufferFFTPos;
    private int sleepID;


    SmartAlarmHelper2(int sampleRate, int seconds, boolean debug, int sleepID, Context context)
    {
        this.sampleRate = sampleRate;
        secBuffer = new double[seconds];
        secBufferRaw = new double[seconds];
        secBufferRawPrev = new double[seconds];
        fft = new FFT(fftSize);

        this.context = context;
        this.sleepID = sleepID;
        hasZeros = true;
        if(debug)
        {
            this.debug = debug;
            // The debug ring holds whole blocks for the window. At 44100 Hz, round(43.07) is 43,
            // giving 44,032 samples per second of window.
            int size = fftSize * (int) Math.round(sampleRate*1.0 / (fftSize*1.0)) * seconds;
            debugBuffer = new short[size];
            debugBufferFFT = new short[size];
            debugBufferPos = 0;
        }
    }
    /**
     * Copies into a ring buffer that overwrites the oldest samples. After a wrap, debugBufferPos
     * points at the oldest sample, which SaveDebugBuffer relies on.
     */
    void AddDebugBuffer(short[] data)
    {
        int written = Math.min(data.length, debugBuffer.length - debugBufferPos);
        int leftovers = data.length - written;
        System.arraycopy(data, 0, debugBuffer, debugBufferPos, written);
        debugBufferPos += written;

        if(debugBufferPos >= debugBuffer.length)
        {
            debugBufferPos = 0;
            if(leftovers > 0) {
                System.arraycopy(data, written, debugBuffer, 0, leftovers);
            }
            debugBufferPos += leftovers;
        }
    }
    /**
     * Same ring as AddDebugBuffer but for the filtered block, with each value rounded and cast to
     * short.
     */
    void AddDebugBufferFFT(double[] data)
    {
        int written = Math.min(data.length, debugBufferFFT.length - debugBufferFFTPos);
        int leftovers = data.length - written;

        for(int i = 0; i < written; ++i)
        {
            debugBufferFFT[debugBufferFFTPos++] = (short)Math.round(data[i]);
        }

        if(debugBufferFFTPos >= debugBufferFFT.length)
        {
            debugBufferFFTPos = 0;
            if(leftovers > 0) {
                for(int i = 0; i < leftovers; ++i)
                {
                    debugBufferFFT[debugBufferFFTPos++] = (short)Math.round(data[written + i]);
                }
            }
        }
    }
    /**
     * Unrolls a ring into time order by copying from position to the end, then from 0 up to
     * position. It then appends the bytes to the named raw audio file.
     */
    void SaveDebugBuffer(short[] buffer, String filename, int position)
    {
        short[] temp = new short[buffer.length];
        int x = 0;
        for(int i = position; i < buffer.length; ++i)
        {
            temp[x] = buffer[i];
            ++x;
        }
        for(int i = 0; i < position; ++i)
        {
            temp[x] = buffer[i];
            ++x;
        }

        TrackingService.appendToRawAudio(filename, NativeTasks.ShortsToBytes(temp), context);
    }

    /**
     * Leftovers past a full block go to the start of the next one, so each call completes at most
     * one block.
     */
    public void AddData(short[] data)
    {
        if(data == null || data.length == 0) return;

        if(debug)
        {
            AddDebugBuffer(data);
        }

        //add to buffer
        int written = Math.min(data.length, buffer.length - bufferPos);
        int leftovers = data.length - written;
        for(int i = 0; i < written; ++i)
        {
            buffer[bufferPos++] = data[i];
        }

        if(bufferPos >= buffer.length)
        {
            //do cut freqs
            CutFreq(buffer, bufferImaginary, 300, 600);

            if(debug) {
                AddDebugBufferFFT(buffer);
            }

            //calculate the sum
            for (double s : buffer)
            {
                sum1sec += Math.abs(s); //abs
            }
            sum1secSamples += buffer.length;
            // Blocks are counted, not exact seconds. At 44100 Hz, 43 blocks (44,032 samples) fall
            // short, so a total closes after 44 blocks, or 45,056 samples.
            if(sum1secSamples >= sampleRate)
            {
                AddFilteredSecond(sum1sec);
                sum1sec = 0;
                sum1secSamples = 0;
            }

            bufferPos = 0;

            if(leftovers > 0) {
                for(int i = 0; i < leftovers; ++i)
                {
                    buffer[bufferPos++] = data[written + i];
                }
            }
        }
    }

    /**
     * Bin i stands for sampleRate * i / length Hz in integer math. At 44100 Hz and 1024 samples,
     * bins 7 (301 Hz) through 13 (559 Hz) survive, while bin 6 (258 Hz) and bin 14 (602 Hz) are
     * zeroed.
     */
    private void CutFreq(double[] real, double[] imaginary, int fromFreq, int toFreq)  {
        fft.fft(real, imaginary);
        for(int i = 0; i <= (real.length / 2); ++i)
        {
            int freq = sampleRate * i / real.length;
            if(freq < fromFreq || freq > toFreq)
            {
                // The mirrored bin (length - i; bin 0 is its own) is cleared as well so the
                // result stays real.
                imaginary[(real.length - i) % real.length] = 0;
                real[(real.length - i) % real.length]  = 0;
                imaginary[i] = 0;
                real[i] = 0;
            }
        }

        //inverse
        fft.fft(imaginary, real);
        for(int i = 0; i < real.length; ++i)
        {
            real[i] /= real.length;
            // Clearing the imaginary part leaves it zero for the next block's forward transform.
            imaginary[i] = 0;
        }
    }


    public void AddFilteredSecond(double data)
    {
        //increase counters of last peaks
        for(int i = peaks.size() - 1; i >= 0; --i)
        {
            int p = peaks.get(i) + 1;
            peaks.set(i, p);
            if(p >= secBuffer.length)
            {
                //delete old peaks
                peaks.remove(i);
            }
        }
        //normalize so peaks don't influence comparing peaks
        double min = Double.MAX_VALUE;
        int iter = 0;
        // While the window still tests as peaky, its largest value is replaced by the smallest
        // nonzero one, which is found once before the first replacement. At most window-length
        // passes run, so a window that never passes the test still ends.
        while(HasPeaks().hasPeaks)
        {
            if(min == Double.MAX_VALUE) {
                for (double s : secBuffer) {
                    if (s > 0 && s < min) min = s;
                }
            }
            //Find max and replace with min
            double max = Double.MIN_VALUE;
            int pos = -1;
            for(int y = 0; y < secBuffer.length; ++y)
            {
                if(secBuffer[y] > max)
                {
                    max = secBuffer[y];
                    pos = y;
                }
            }
            if(pos >= 0)
            {
                secBuffer[pos] = min;
            }

            ++iter;
            if(iter >= secBuffer.length) {
                break;
            }
        }


        //add new second
        secBuffer[secBufferPos] = data;
        secBufferRaw[secBufferPos] = data;

        //detect if peak
        PeaksRes res = HasPeaks();
        // A new peak needs the whole window, now including this value, to test as peaky, and the
        // value must exceed the mean of the nonzero stored totals.
        if(res.hasPeaks && data > res.average_raw)
        {
            //fill with min so it is below all peaks
            secBuffer[secBufferPos] = res.min;
            peaks.add(0);
        }

        ++secBufferPos;
        // The finished window is saved at each wrap, so WakeUp can log the previous full window
        // followed by the current partial one.
        if(secBufferPos >= secBuffer.length)
        {
            secBufferPos = 0;
            System.arraycopy(secBufferRaw, 0, secBufferRawPrev, 0, secBufferRaw.length);
        }

    }

    /**
     * Waking needs at least numOccurences tracked peaks, with at least one under 10 seconds old.
     * With nonConsequtive, each peak exactly one second after another lowers the count by one:
     * ages 3, 4 and 20 leave 2 of 3, which still meets 2.
     */
    public boolean WakeUp()
    {
        boolean canWakeUp = false;

        //check if has peaks
        boolean recentPeak = false;
        for (Integer p: peaks)
        {
            if(p < 10) //peak within the last 10 secs
            {
                recentPeak = true;
                break;
            }
        }
        if(recentPeak && peaks.size() >= numOccurences)
        {
            canWakeUp = true;
        }

        if(canWakeUp && nonConsequtive)
        {
            int occurences = peaks.size();
            // Sorts the peak list itself; AddFilteredSecond only ages the entries, so their order
            // is not relied on elsewhere.
            Collections.sort(peaks);
            int lastP = -10;
            for (int p : peaks)
            {
                if(Math.abs(p - lastP) == 1)
                {
                    --occurences;
                }
                lastP = p;
            }

            if(occurences >= numOccurences)
            {
                canWakeUp = true;
            }
            else
            {
                canWakeUp = false;
            }
        }

        if(canWakeUp) {
            if(debug)
            {
                String filename = sleepID + "_" + System.currentTimeMillis();
                SaveDebugBuffer(debugBuffer, filename + "_wakeup.wav", debugBufferPos);
                TrackingService.updateRawAudioDataLength(filename + "_wakeup.wav", context);

                SaveDebugBuffer(debugBufferFFT, filename + "_wakeup_fft.wav", debugBufferFFTPos);
                TrackingService.updateRawAudioDataLength(filename + "_wakeup_fft.wav", context);
            }

            // Builds the rounded totals of the previous window, then those of the current one up
            // to secBufferPos, comma-joined and LZString-compressed to Base64. Before the first
            // wrap the previous window is all zeros.
            StringBuilder s = new StringBuilder();
            boolean first = true;

            for(int i = 0; i < secBufferRawPrev.length; ++i)
            {
                if(!first) s.append(",");
                s.append(Math.round(secBufferRawPrev[i]));
                first = false;
            }

            for(int i = 0; i < secBufferPos; ++i)
            {
                if(!first) s.append(",");
                s.append(Math.round(secBufferRaw[i]));
                first = false;
            }

            TrackingFile.LastNSecLogged = LZString.compressToBase64(s.toString());

            String peaksStr = "";
            for (Integer p: peaks)
            {
                peaksStr += (peaksStr == "" ? "" : ",") + p;
            }
            TrackingFile.LastNSecLoggedPeaks = peaksStr;
        }

        return canWakeUp;
    }

    /**
     * Zero slots count as empty. Nonzero totals are scaled to the range 0 to 1 between their min
     * and max, and a mean below 0.15 means most values sit near the floor with a few far above.
     * Seven values of 10 and one of 100 scale to seven 0s and one 1, mean 0.125, so there are
     * peaks; with only three 10s the mean is 0.25 and there are none. When all nonzero values are
     * equal or all slots are zero, hasPeaks stays false.
     */
    public PeaksRes HasPeaks()
    {
        PeaksRes res = new PeaksRes();
        double[] dataNormalized = new double[secBuffer.length];
        System.arraycopy(secBuffer, 0, dataNormalized, 0, secBuffer.length);

        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        double total = dataNormalized.length;
        for(int i = 0; i < total; ++i)
        {
            double s = dataNormalized[i];
            if(s == 0)
            {
                res.hasZeros = true;
                continue;
            }

            if(s > max) max = s;
            if(s < min) min = s;
        }
        res.min = min;
        res.max = max;

        if(max == min || max == Double.MIN_VALUE || min == Double.MAX_VALUE) return res;

        //Normalize and detect peaks
        double avg = 0;
        double avg_raw = 0;
        double valid = 0;
        for(int i = 0; i < total; ++i) {
            if(dataNormalized[i] == 0) continue;

            avg_raw += dataNormalized[i];

            dataNormalized[i] = (dataNormalized[i] - min);
            dataNormalized[i] /= max-min;
            avg += dataNormalized[i];
            ++valid;
        }

        if(valid != 0)
        {
            avg /= valid;
            avg_raw /= valid;
        }

        res.average = avg;
        res.average_raw = avg_raw;
        if(avg < 0.15)
        {
            res.hasPeaks = true;
        }

        return res;

    }

    /**
     * min and max cover only the nonzero slots. average is the mean of the scaled values and
     * average_raw the mean of the unscaled ones.
     */
    class PeaksRes {
        boolean hasPeaks = false;
        boolean hasZeros = false;
        double average = 0;
        double average_raw = 0;
        double min = 0;
        double max = 0;
    }

}
