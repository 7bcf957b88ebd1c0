/*
 * Holds a shake check's outcome, whether a threshold caught it, and that threshold.
 */
package com.belrevo;

class ShakesResult {

    public boolean result;
    public boolean detectedbythreshold;
    public double threshold;
}
