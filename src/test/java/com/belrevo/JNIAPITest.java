/*
 * Exercises JNIAPI's voice-activity check, its 16 kHz to 8 kHz reduction and its peak finder on
 * seeded synthetic data. isSpeech returns an object carrying a 0/1 result and the 8 kHz buffer it
 * worked on. findPeaks returns index:score pairs joined by "|", or an empty string when nothing
 * qualifies.
 */
package com.belrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class JNIAPITest {

    private static short[] frame(int n, double amplitude, long seed) {
        Random rnd = new Random(seed);
        short[] f = new short[n];
        // This is uniform noise in (-amplitude, amplitude), and the seed makes each frame
        // reproducible.
        for (int i = 0; i < n; i++) f[i] = (short) (amplitude * (2 * rnd.nextDouble() - 1));
        return f;
    }

    @Test
    public void vadSeparatesSilenceFromSoundAndOrdersModes() {
        short[] tone = new short[240];
        // The 240 samples are 30 ms at 8 kHz of a 440 Hz sine with peak 10000.
        for (int i = 0; i < 240; i++) tone[i] = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 8000));
        for (int mode = 0; mode < 4; mode++) {
            JNIAPI api = new JNIAPI();
            assertEquals(0, api.isSpeech(new short[240], 8000, mode).result);
            assertEquals(1, api.isSpeech(tone, 8000, mode).result);
            api.resetVad();
            assertEquals(1, api.isSpeech(frame(240, 8000, 1), 8000, mode).result);
        }

        // the same frames, quiet to loud, through all four modes
        JNIAPI[] apis = {new JNIAPI(), new JNIAPI(), new JNIAPI(), new JNIAPI()};
        int[] active = new int[4];
        Random rnd = new Random(2);
        for (int i = 0; i < 2000; i++) {
            // The amplitude is log-uniform between 10 and 10^4, so the 2000 frames span quiet to
            // loud.
            short[] f = frame(240, Math.pow(10, 1 + 3 * rnd.nextDouble()), i);
            int[] r = new int[4];
            for (int mode = 0; mode < 4; mode++) {
                r[mode] = apis[mode].isSpeech(f, 8000, mode).result;
                // A higher mode may never flag a frame that a lower mode rejected on the same
                // input.
                assertTrue(mode == 0 || r[mode] <= r[mode - 1]);
                active[mode] += r[mode];
            }
        }
        // Mode 0 must flag more frames than mode 3, and mode 3 must still flag some.
        assertTrue(active[0] > active[3] && active[3] > 0);
    }

    @Test
    public void vadDownsamples16kFrames() {
        short[] f = new short[480];
        // The alternating 1000 and 3000 samples average pairwise to 2000, so 480 samples in give
        // 240 out.
        for (int i = 0; i < 480; i++) f[i] = (short) (i % 2 == 0 ? 1000 : 3000);
        short[] out = new JNIAPI().isSpeech(f, 16000, 0).buffer;
        assertEquals(240, out.length);
        for (short s : out) assertEquals(2000, s);
        // An 8 kHz frame keeps its 240 length.
        assertEquals(240, new JNIAPI().isSpeech(new short[240], 8000, 3).buffer.length);
    }

    @Test
    public void findPeaksScoresPlantedPeaks() {
        Random rnd = new Random(3);
        double[] data = new double[600];
        for (int i = 0; i < data.length; i++) data[i] = 0.05 + 0.03 * rnd.nextDouble();
        data[100] = 1.0;
        data[249] = 0.8;
        data[250] = 2.0;
        data[251] = 1.2;
        data[400] = 0.4;
        Arrays.fill(data, 480, 600, 0); // a gap of zeros, whose edge is no peak

        Map<Integer, Double> peaks = new HashMap<Integer, Double>();
        // Parses "index:score|index:score" into a map keyed by index.
        for (String entry : findPeaks(data).split("\\|")) {
            String[] p = entry.split(":");
            peaks.put(Integer.parseInt(p[0]), Double.parseDouble(p[1]));
        }
        // The weakest planted peak sets the bar: it must score above 3, and every other reported
        // index must score below it.
        double planted = Math.min(peaks.get(100), Math.min(peaks.get(250), peaks.get(400)));
        assertTrue(planted > 3);
        for (Map.Entry<Integer, Double> e : peaks.entrySet()) {
            if (e.getKey() != 100 && e.getKey() != 250 && e.getKey() != 400) assertTrue(e.getValue() < planted);
        }

        double[] flat = new double[300];
        // All-zero and constant inputs must both yield the empty string.
        assertEquals("", findPeaks(flat));
        Arrays.fill(flat, 0.1);
        assertEquals("", findPeaks(flat));
    }

    private static String findPeaks(double[] data) {
        return new JNIAPI().findPeaks(data, new int[]{5, 6}, 0, new double[0], 0, 3.0, 10.0);
    }
}
