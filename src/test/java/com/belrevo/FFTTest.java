/*
 * Checks FFT against a direct O(n²) DFT of seeded Gaussian input, then reuses the same forward
 * transform as an inverse by swapping the real and imaginary arrays and dividing by n.
 */
package com.belrevo;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;

import org.junit.Test;

public class FFTTest {

    @Test
    public void matchesDirectDftAndInvertsWithSwappedArrays() {
        int n = 32;
        Random rnd = new Random(1);
        double[] re = new double[n], im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = rnd.nextGaussian();
            im[i] = rnd.nextGaussian();
        }
        double[] dftRe = new double[n], dftIm = new double[n];
        for (int k = 0; k < n; k++) {
            for (int j = 0; j < n; j++) {
                // This is the forward kernel e^(-2πijk/n); the two sums below are the real and
                // imaginary parts of (re + i·im)(cos a + i sin a).
                double a = -2 * Math.PI * j * k / n;
                dftRe[k] += re[j] * Math.cos(a) - im[j] * Math.sin(a);
                dftIm[k] += re[j] * Math.sin(a) + im[j] * Math.cos(a);
            }
        }
        // The clones are transformed in place, so re and im stay intact for the final round-trip
        // comparison.
        double[] r = re.clone(), m = im.clone();
        FFT fft = new FFT(n);
        fft.fft(r, m);
        assertArrayEquals(dftRe, r, 1e-9);
        assertArrayEquals(dftIm, m, 1e-9);

        // Swapping the arrays conjugates both input and output, so a forward transform then
        // division by n gives the inverse; with n = 32, each term is divided by 32.
        fft.fft(m, r);
        for (int i = 0; i < n; i++) {
            r[i] /= n;
            m[i] /= n;
        }
        assertArrayEquals(re, r, 1e-12);
        assertArrayEquals(im, m, 1e-12);
    }
}
