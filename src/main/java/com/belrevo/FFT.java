package com.belrevo;

/**
 * In-place radix-2 fast Fourier transform for one fixed power-of-two size. The forward transform
 * is unnormalised; calling fft(im, re) with the arrays swapped gives the inverse times n.
 */
public class FFT {

    private final int n;
    private final double[] cos;
    private final double[] sin;

    /** n must be a power of two; the twiddle factors for that size are computed once here. */
    public FFT(int n) {
        if (n < 1 || (n & (n - 1)) != 0) throw new IllegalArgumentException("n must be a power of two");
        this.n = n;
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = Math.cos(-2 * Math.PI * i / n);
            sin[i] = Math.sin(-2 * Math.PI * i / n);
        }
    }

    /**
     * Replaces re/im (n values each) by X[k] = sum of x[j] * e^(-2*pi*i*j*k/n): a bit-reversal
     * permutation followed by butterflies of growing size.
     */
    public void fft(double[] re, double[] im) {
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j |= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int size = 2; size <= n; size <<= 1) {
            int half = size / 2, step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    int a = start + k, b = a + half;
                    double wr = cos[k * step], wi = sin[k * step];
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}
