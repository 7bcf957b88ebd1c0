package com.belrevo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Checks LZString against output of the npm lz-string 1.5.0 compressToBase64. */
public class LZStringTest {

    @Test
    public void matchesJsLibrary() {
        String[][] vectors = {
                {"", "Q==="},
                {"a", "IZA="},
                {"hello hello hello", "BYUwNmD2AEoTcpA="},
                {"0|0.0\n1|2.5\n0|0.12\n0|0.12\n", "AwH2DpgKARhAmcBWKoI3qs4NSA=="},
                {"żółć 睡眠 ☾ 🌙", "j6AGfEKAjggABIhu6ATuVB8ZFQPBuEx9oA=="},
                {"ABABABABABABABABABABABABABABABABABABAB", "IIIV7SOrZ0g="},
        };
        for (String[] v : vectors) assertEquals(v[1], LZString.compressToBase64(v[0]));
        assertEquals("", LZString.compressToBase64(null));

        // long enough for the code width to grow past 10 bits, with 8- and 16-bit characters
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3000; i++) sb.append(i * 7919 % 1009).append(i % 5 == 0 ? (char) (0x3b1 + i % 40) : ',');
        String out = LZString.compressToBase64(sb.toString());
        assertEquals(8328, out.length());
        assertEquals(-1597529451, out.hashCode());
    }
}
