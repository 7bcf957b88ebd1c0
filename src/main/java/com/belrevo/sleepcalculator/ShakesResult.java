/*
 * Holds one detection outcome, whether a threshold triggered it, and that threshold.
 */
package com.belrevo.sleepcalculator;

class ShakesResult
{
    public boolean result;
    public boolean detectedbythreshold;
    public double threshold;
}
