package com.belrevo;

import java.util.Arrays;

/**
 * Signal helpers for the tracking code: a voice/noise activity detector for 30 ms audio frames
 * and a wavelet peak finder for per-second movement values. Plain Java; the name is kept because
 * callers use it, and no native library is behind it.
 */
public class JNIAPI {

    /**
     * Detector levels in dB of the mean squared 16-bit sample. A frame is active when it is above
     * both MIN_DB and the noise floor plus MARGIN_DB; both grow with the mode, so a higher mode is
     * never less strict. The floor starts at a quiet-room level, falls quickly to quieter frames
     * and rises slowly, so steady background noise stops counting after some seconds.
     */
    private static final double[] MIN_DB = {30, 33, 36, 39};
    private static final double[] MARGIN_DB = {6, 9, 12, 15};
    private static final double START_FLOOR_DB = 30;
    private static final double FLOOR_FALL = 0.2, FLOOR_RISE = 0.01;

    private double noiseFloor = START_FLOOR_DB;

    /** Starts the detector over, as for a new session. */
    public void resetVad() {
        noiseFloor = START_FLOOR_DB;
    }

    /**
     * Voice/noise activity in one 30 ms 16-bit mono frame at 8000 or 16000 Hz, with mode 0 to 3
     * as its aggressiveness. result is 1 for activity and 0 otherwise; buffer is the frame at
     * 8 kHz, where each group of sampleRate / 8000 samples is averaged into one (at 8 kHz the
     * frame itself). The level is measured on that buffer, so both rates behave alike.
     */
    public IsSpeechResult isSpeech(short[] frame, int sampleRate, int mode) {
        int factor = Math.max(1, sampleRate / 8000);
        short[] buffer = frame;
        if (factor > 1) {
            buffer = new short[frame.length / factor];
            for (int i = 0; i < buffer.length; i++) {
                int sum = 0;
                for (int j = 0; j < factor; j++) sum += frame[i * factor + j];
                buffer[i] = (short) (sum / factor);
            }
        }

        double sumSq = 0;
        for (short s : buffer) sumSq += (double) s * s;
        double db = 10 * Math.log10(sumSq / Math.max(1, buffer.length) + 1);

        int m = Math.min(3, Math.max(0, mode));
        int result = db > MIN_DB[m] && db > noiseFloor + MARGIN_DB[m] ? 1 : 0;
        // The floor does not depend on the mode or the decision, which keeps the modes ordered.
        noiseFloor += (db < noiseFloor ? FLOOR_FALL : FLOOR_RISE) * (db - noiseFloor);
        return new IsSpeechResult(result, buffer);
    }

    /**
     * Finds peaks in per-second values and returns them as "index:score" entries joined by "|",
     * or "" when there are none. Candidates are the maxima of the sum of Ricker (Mexican-hat)
     * wavelet transforms at the given widths, each the largest value within the biggest width
     * around it. A peak is placed on the highest sample within half the smallest width of its
     * candidate. On each side, baselineGap samples next to the peak are skipped and the median of
     * the next baselineLen times the biggest width samples is taken; the baseline is the higher
     * of the two, so a quiet stretch on one side only (such as a gap of zeros) makes no peak. The
     * score is the peak's height over its baseline, and only peaks above their baseline are
     * returned. Baselines are kept at least a tenth of the mean absolute value, so runs of zeros
     * give finite scores. The three middle arguments are not used; callers pass 0, {} and 0.
     */
    public String findPeaks(double[] data, int[] widths, int unused1, double[] unused2, int unused3, double baselineLen, double baselineGap) {
        int n = data.length;
        if (n == 0 || widths.length == 0) return "";

        int minW = Integer.MAX_VALUE, maxW = 0;
        double[] cwt = new double[n];
        for (int w : widths) {
            minW = Math.min(minW, w);
            maxW = Math.max(maxW, w);
            double[] kernel = ricker(w);
            int half = kernel.length / 2;
            for (int i = 0; i < n; i++) {
                double sum = 0;
                for (int k = 0; k < kernel.length; k++) {
                    // the series is extended with its end values
                    int j = Math.min(n - 1, Math.max(0, i + k - half));
                    sum += kernel[k] * data[j];
                }
                cwt[i] += sum;
            }
        }

        double floor = 0;
        for (double d : data) floor += Math.abs(d);
        floor = floor / n / 10;
        int gap = (int) Math.round(baselineGap);
        int len = Math.max(1, (int) Math.round(baselineLen * maxW));

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (!(cwt[i] > 0) || !isLocalMax(cwt, i, maxW)) continue;

            int p = i;
            for (int j = Math.max(0, i - minW / 2); j <= Math.min(n - 1, i + minW / 2); j++) {
                if (data[j] > data[p]) p = j;
            }

            double left = median(data, p - gap - len, p - gap - 1);
            double right = median(data, p + gap + 1, p + gap + len);
            if (Double.isNaN(left) && Double.isNaN(right)) continue;
            double baseline = Math.max(floor, Double.isNaN(left) ? right : Double.isNaN(right) ? left : Math.max(left, right));
            if (!(data[p] > baseline)) continue;

            if (sb.length() > 0) sb.append("|");
            sb.append(p).append(":").append(Math.round(data[p] / baseline * 1000) / 1000.0);
        }
        return sb.toString();
    }

    /** Median of data[from..to] clipped to the array, or NaN when that range is empty. */
    private static double median(double[] data, int from, int to) {
        from = Math.max(0, from);
        to = Math.min(data.length - 1, to);
        if (from > to) return Double.NaN;
        double[] v = Arrays.copyOfRange(data, from, to + 1);
        Arrays.sort(v);
        int mid = v.length / 2;
        return v.length % 2 == 1 ? v[mid] : (v[mid - 1] + v[mid]) / 2;
    }

    /** True if cwt[i] is the first largest value within r positions on either side. */
    private static boolean isLocalMax(double[] cwt, int i, int r) {
        for (int j = Math.max(0, i - r); j <= Math.min(cwt.length - 1, i + r); j++) {
            if (cwt[j] > cwt[i] || (j < i && cwt[j] == cwt[i])) return false;
        }
        return true;
    }

    /**
     * Ricker wavelet of width a over -5a..5a, shifted to sum to zero so that a level stretch of
     * data gives no response.
     */
    private static double[] ricker(int a) {
        double[] k = new double[10 * a + 1];
        double amp = 2 / (Math.sqrt(3.0 * a) * Math.pow(Math.PI, 0.25)), mean = 0;
        for (int t = -5 * a; t <= 5 * a; t++) {
            double x = (double) t * t / ((double) a * a);
            k[t + 5 * a] = amp * (1 - x) * Math.exp(-x / 2);
            mean += k[t + 5 * a] / k.length;
        }
        for (int t = 0; t < k.length; t++) k[t] -= mean;
        return k;
    }
}
