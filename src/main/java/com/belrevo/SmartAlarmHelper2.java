/*
 * Turns 16-bit audio into one loudness value per second and judges from recent seconds whether
 * WakeUp should report a trigger. AddData fills 1024-sample blocks, keeps roughly 300–600 Hz of
 * each block through CutFreq, and sums the absolute filtered amplitudes until about sampleRate
 * samples are seen. AddFilteredSecond stores each sum in a ring, uses HasPeaks to spot seconds far
 * louder than the rest, and records their ages in peaks, which WakeUp reads. With debug on, raw
 * and filtered samples also go to rings that WakeUp writes out as audio files on a trigger.
 */
package com.belrevo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

class SmartAlarmHelper2 {

    private int fftSize = 1024;

    private FFT fft;
    private int sampleRate;

    private double sum1sec = 0;
    private int sum1secSamples = 0;

    private double[]buffer = new double[fftSize];
    private double[]bufferImaginary = new double[fftSize];

    private int bufferPos = 0;

    private boolean debug;

    private short[]debugBuffer;
    private int debugBufferPos;

    private short[]debugBufferFFT;
    private int debugBufferFFTPos;

    /**
     * secBuffer is altered when peaks are flattened, secBufferRaw keeps the unaltered sums at the
     * same positions, and secBufferRawPrev receives a copy of secBufferRaw each time secBufferPos
     * wraps.
     */
    private double[]secBuffer;
    private double[]secBufferRaw;
    private double[]secBufferRawPrev;

    private int secBufferPos = 0;

    private int numOccurences = 2;
    private boolean nonConsequtive = false;

    /**
     * Ages in seconds of detected peaks; each AddFilteredSecond call adds one to every age, and an
     * entry is removed once it reaches secBuffer.length.
     */
    private ArrayList<Integer> peaks = new ArrayList<Integer>(numOccurences);


    private int sleepID;
    private Context context;
    private boolean hasZeros = true;

    SmartAlarmHelper2(int sampleRate, int secBufferSize, boolean debug, int sleepID, Context context) {
        this.sampleRate = sampleRate;
        secBuffer = new double[secBufferSize];
        secBufferRaw = new double[secBufferSize];
        secBufferRawPrev = new double[secBufferSize];
        fft = new FFT(fftSize);
        this.context = context;
        this.sleepID = sleepID;
        hasZeros = true;

        if (debug) {
            this.debug = debug;
            // Sizes in whole blocks per second: with sampleRate 44100, 44100/1024 rounds to 43, so
            // each ring holds 43 * 1024 = 44032 samples per second times secBufferSize. These
            // arrays exist only in debug mode.
            int bufferSize = fftSize * (int) Math.round(1.0 * sampleRate / (fftSize * 1.0)) * secBufferSize ;
            debugBuffer = new short[bufferSize];
            debugBufferFFT = new short[bufferSize];
            debugBufferPos = 0;
        }
    }

    void AddDebugBuffer(short[] data) {
        // Ring write: fill to the end, and on reaching it restart the remaining samples at index
        // 0; one call handles a single wrap, so data must not be longer than the ring.
        int copy = Math.min(data.length, debugBuffer.length - debugBufferPos);
        int next = data.length - copy;
        System.arraycopy(data, 0, debugBuffer, debugBufferPos, copy);
        debugBufferPos += copy;
        if (debugBufferPos >= debugBuffer.length) {
            debugBufferPos = 0;
            System.arraycopy(data, copy, debugBuffer, debugBufferPos, next);
            debugBufferPos += next;
        }
    }

    void AddDebugBufferFFT(double[] data) {
        int copy = Math.min(data.length, debugBufferFFT.length - debugBufferFFTPos);
        int next = data.length - copy;

        for (int i = 0; i < copy; i++){
            debugBufferFFT[debugBufferFFTPos++] = (short) Math.round(data[i]);
        }

        if (debugBufferFFTPos >= debugBufferFFT.length) {
            debugBufferFFTPos = 0;
            for (int i = 0; i < next; i++){
                debugBufferFFT[debugBufferFFTPos++] = (short) Math.round(data[copy + i]);
            }
        }
    }

    /**
     * position is the ring's next write index and therefore its oldest sample; copying from there
     * to the end and then from 0 writes the ring oldest-first.
     */
    void SaveDebugBuffer(short[]buffer, String file, int position) {
        short[]newBuffer = new short[buffer.length];
        int pos = 0;
        for(int i=position; i<buffer.length; i++) {
            newBuffer[pos++] = buffer[i];
        }

        for(int i=0; i<position; i++) {
            newBuffer[pos++] = buffer[i];
        }

        TrackingService.appendToRawAudio(file, NativeTasks.ShortsToBytes(newBuffer), context);
    }

    public void AddData(short[] data) {
        if (data == null || data.length == 0)
            return;

        if (debug) {
            AddDebugBuffer(data);
        }

        // Same single-wrap scheme: a full block is processed and the leftover samples start the
        // next block, so data may not exceed the free space plus one block.
        int copy = Math.min(data.length, buffer.length - bufferPos);
        int next = data.length - copy;
        for(int i=0; i<copy; i++)
            buffer[bufferPos++] = data[i];

        if (bufferPos >= buffer.length) {
            // cut freq
            CutFreq(buffer, bufferImaginary, 300, 600);

            if (debug)
                AddDebugBufferFFT(buffer);

            for (double v : buffer) {
                sum1sec += Math.abs(v);
            }
            // At 44100 Hz, 43 blocks give 44032 samples and the 44th reaches 45056, so each sum
            // spans 44 blocks and the 956 extra samples are not carried over.
            sum1secSamples += buffer.length;

            if (sum1secSamples >= sampleRate) {
                AddFilteredSecond(sum1sec);

                sum1secSamples = 0;
                sum1sec = 0;
            }

            bufferPos = 0;
            for(int i=0; i<next; i++)
                buffer[bufferPos++] = data[copy+i];
        }
    }

    private void CutFreq(double[] signal_real, double[] signal_imag, int min_freq, int max_freq) {
        fft.fft(signal_real, signal_imag);

        for(int i=0; i<=signal_real.length/2; i++)
        {
            // With 44100 Hz and 1024 points, bin 6 gives 258 and bin 14 gives 602, so only bins 7
            // to 13 (301 to 559) survive.
            int freq = sampleRate * i / signal_real.length;
            if(freq < min_freq || freq > max_freq)
            {
                // Clears each bin together with its mirror n-i (bin 0 and bin n/2 are their own),
                // so the spectrum stays symmetric and the result stays real.
                signal_imag[(signal_real.length-i) % signal_real.length] = 0.0;
                signal_real[(signal_real.length-i) % signal_real.length] = 0.0;
                signal_imag[i] = 0.0;
                signal_real[i] = 0.0;
            }
        }

        // Passing the imaginary and real arrays in swapped order to the forward transform yields
        // the inverse transform without its 1/n factor, which the loop below applies.
        fft.fft(signal_imag, signal_real);

        for(int i=0; i<signal_real.length; i++)
        {
            signal_real[i] = signal_real[i] / signal_real.length; //Scaling
            signal_imag[i] = 0.0; //Make imaginary part 0 for future calculations
        }
    }

    public void AddFilteredSecond(double data) {

        // age existing peaks, drop those that left the buffer
        for(int i=peaks.size()-1; i>=0; i--) {
            int p = peaks.get(i) + 1;
            peaks.set(i, p);
            if (p >= secBuffer.length)
                peaks.remove(i);
        }

        double minValue = Double.MAX_VALUE;
        int iterations = 0;

        // While the buffer still looks peaky, lowers its largest value to the smallest positive
        // one, at most secBuffer.length times, so earlier loud seconds stop setting the scale for
        // the new one. hasPeaks requires two distinct nonzero values, so minValue is always found
        // before use.
        while (HasPeaks().hasPeaks) {
            //find max and replace with minimum buffer value, at most once per buffer item
            double max = Double.MIN_VALUE;
            int maxIndex = -1;

            if (minValue == Double.MAX_VALUE) {
                for (double value: secBuffer) {
                    if (value > 0 && value < minValue)
                        minValue = value;
                }
            }

            for (int i=0; i<secBuffer.length; i++){
                if (secBuffer[i] > max) {
                    max = secBuffer[i];
                    maxIndex = i;
                }
            }
            if (maxIndex >= 0) {
                secBuffer[maxIndex] = minValue;
            }

            if (++iterations >= secBuffer.length)
                break;
        }

        secBuffer[secBufferPos] = data;
        secBufferRaw[secBufferPos] = data;

        // Re-checked with the new second in place: a peaky buffer plus a value above the raw mean
        // of nonzero seconds marks a peak of age 0. Its secBuffer slot drops to the current
        // minimum so it won't skew later normalizations.
        PeaksRes res = HasPeaks();
        if (res.hasPeaks && data > res.average_raw) {
            secBuffer[secBufferPos] = res.min;
            peaks.add(0);
        }

        secBufferPos++;
        if (secBufferPos >= secBuffer.length) {
            secBufferPos = 0;
            System.arraycopy( secBufferRaw, 0, secBufferRawPrev, 0, secBufferRaw.length);
        }
    }

    public boolean WakeUp() {
        boolean found = false;
        for (int i: peaks) {
            if (i < 10) {
                found = true;
                break;
            }
        }
        boolean res = found && peaks.size() >= numOccurences;
        if (res && nonConsequtive) {
            // Counts peaks after subtracting those directly next to another, so one loud stretch
            // of adjacent seconds is not counted several times.
            int occurences = peaks.size();
            Collections.sort(peaks);

            // Starting at -10 keeps the smallest age from counting as adjacent; ages 3, 4, 8 give
            // 3 - 1 = 2, still enough for numOccurences of 2. The sort reorders the shared peaks
            // list in place.
            int last = -10;
            for (int i: peaks) {
                if (Math.abs(i - last) == 1) {
                    occurences--;
                }
                last = i;
            }

            res = occurences >= numOccurences;
        }

        if (res) {
            if (debug) {
                String file = sleepID +"_"+System.currentTimeMillis();
                SaveDebugBuffer(debugBuffer, file + "_wakeup.wav", debugBufferPos);
                TrackingService.updateRawAudioDataLength(file + "_wakeup.wav", context);

                SaveDebugBuffer(debugBufferFFT, file + "_wakeup_fft.wav", debugBufferFFTPos);
                TrackingService.updateRawAudioDataLength(file + "_wakeup_fft.wav", context);
            }
            //log the previous full buffer followed by the current one up to pos
            StringBuilder sums = new StringBuilder();
            boolean first = true;
            // Before the first wrap secBufferRawPrev is all zeros, so the log then opens with
            // secBufferSize zeros.
            for (double d: secBufferRawPrev) {
                if (!first) sums.append(",");
                first = false;
                sums.append(Math.round(d));
            }
            for (int i=0; i<secBufferPos; i++) {
                if (!first) sums.append(",");
                first = false;
                sums.append(Math.round(secBufferRaw[i]));
            }
            TrackingFile.LastNSecLogged = LZString.compressToBase64(sums.toString());

            String peakstr ="";
            for (int i: peaks) {
                peakstr+= (peakstr!="" ? "," : "") + i;
            }
            TrackingFile.LastNSecLoggedPeaks = peakstr;
        }
        return res;
    }

    class PeaksRes {
        boolean hasPeaks;
        boolean hasZeros;
        double average_raw;
        double average;
        double max;
        double min;
    }

    public PeaksRes HasPeaks() {
        PeaksRes res = new PeaksRes();

        // Works on a copy so secBuffer is untouched; zeros count as unfilled seconds and stay out
        // of min, max and both averages.
        double[] dataNormalized = new double[secBuffer.length];
        double sumAllTheValues = 0;
        double sumAllTheValuesRaw = 0;

        System.arraycopy( secBuffer, 0, dataNormalized, 0, secBuffer.length );

        double max = Double.MIN_VALUE;
        double min = Double.MAX_VALUE;

        //find max and min
        for (double value: dataNormalized) {
            if (value == 0) {
                res.hasZeros = true;
            } else {

                if (value > max)
                    max = value;

                if (value < min)
                    min = value;
            }
        }

        res.min = min;
        res.max = max;

        if (max != min &&
                max != Double.MIN_VALUE &&
                min != Double.MAX_VALUE) {
            //normalize
            int sumItems = 0;

            for(int i=0;i<dataNormalized.length;i++){
                if (dataNormalized[i] != 0) {
                    sumAllTheValuesRaw += dataNormalized[i];
                    dataNormalized[i] = (dataNormalized[i] - min) / (max - min);
                    sumAllTheValues += dataNormalized[i];
                    sumItems++;
                }
            }

            if (sumItems != 0) {
                sumAllTheValues /= sumItems;
                sumAllTheValuesRaw /= sumItems;
            }

            res.average = sumAllTheValues;
            res.average_raw = sumAllTheValuesRaw;

            // Nonzero seconds were rescaled to 0..1, and a mean under 0.15 means a few values sit
            // far above a flat floor. For seven seconds at 10 and one at 100, the mean is 1/8 =
            // 0.125, so hasPeaks is true and average_raw is 170/8 = 21.25.
            if (sumAllTheValues < 0.15) {
                res.hasPeaks = true;
            }
        }

        return res;
    }
}
