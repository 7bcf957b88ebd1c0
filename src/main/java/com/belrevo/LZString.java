package com.belrevo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * LZ-based string compression in the Base64 format of the npm lz-string library, so the JS side
 * can read the result with its decompressFromBase64. Only compression is needed on this side.
 */
public class LZString {

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    /**
     * Compresses input to lz-string Base64 text, padded with '=' to a multiple of four characters.
     * null gives "", while "" gives "Q===", as in the JS library.
     */
    public static String compressToBase64(String input) {
        if (input == null) return "";
        String res = new Compressor().compress(input);
        switch (res.length() % 4) {
            case 1: return res + "===";
            case 2: return res + "==";
            case 3: return res + "=";
            default: return res;
        }
    }

    /**
     * One compression run. Codes are written least significant bit first and packed into 6-bit
     * Base64 characters, most significant bit first. Strings are handled per UTF-16 unit, like JS.
     */
    private static class Compressor {
        private final Map<String, Integer> dictionary = new HashMap<String, Integer>();
        private final Set<String> toCreate = new HashSet<String>();
        private final StringBuilder out = new StringBuilder();
        private int dictSize = 3, numBits = 2, enlargeIn = 2;
        private int bitsVal = 0, bitsPos = 0;

        String compress(String input) {
            String w = "";
            for (int i = 0; i < input.length(); i++) {
                String c = String.valueOf(input.charAt(i));
                if (!dictionary.containsKey(c)) {
                    dictionary.put(c, dictSize++);
                    toCreate.add(c);
                }
                String wc = w + c;
                if (dictionary.containsKey(wc)) {
                    w = wc;
                } else {
                    writeWord(w);
                    dictionary.put(wc, dictSize++);
                    w = c;
                }
            }
            if (!w.isEmpty()) writeWord(w);

            // end-of-stream code 2, then the last character is filled up with zero bits
            writeBits(2, numBits);
            while (true) {
                bitsVal <<= 1;
                if (bitsPos == 5) {
                    out.append(BASE64.charAt(bitsVal));
                    break;
                }
                bitsPos++;
            }
            return out.toString();
        }

        /**
         * Writes w's dictionary code. A single character seen for the first time is written as
         * code 0 with 8 bits or code 1 with 16 bits, followed by the character itself.
         */
        private void writeWord(String w) {
            if (toCreate.remove(w)) {
                char ch = w.charAt(0);
                if (ch < 256) {
                    writeBits(0, numBits);
                    writeBits(ch, 8);
                } else {
                    writeBits(1, numBits);
                    writeBits(ch, 16);
                }
                countCode();
            } else {
                writeBits(dictionary.get(w), numBits);
            }
            countCode();
        }

        /** The code width grows by one bit each time the dictionary outgrows it. */
        private void countCode() {
            if (--enlargeIn == 0) {
                enlargeIn = 1 << numBits;
                numBits++;
            }
        }

        private void writeBits(int value, int count) {
            for (int i = 0; i < count; i++) {
                bitsVal = (bitsVal << 1) | (value & 1);
                value >>= 1;
                if (bitsPos == 5) {
                    out.append(BASE64.charAt(bitsVal));
                    bitsPos = 0;
                    bitsVal = 0;
                } else {
                    bitsPos++;
                }
            }
        }
    }
}
