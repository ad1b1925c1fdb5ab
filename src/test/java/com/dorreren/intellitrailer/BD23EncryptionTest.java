/*
 * Checks the BD23 format: the prefix BD23, eight hex digits of minutes since a fixed start, two
 * hex digits per input character, then two checksum bytes. The first checksum is of the fixed text
 * Intellitrailer and the last is of everything before it. checksum sums character codes and keeps
 * the low byte, so "AB" gives 65 + 66 = 131, written as "83".
 */
package com.dorreren.intellitrailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class BD23EncryptionTest {

    private static String checksum(String text) {
        int sum = 0;
        for (char c : text.toCharArray())
            sum += c;
        return String.format("%02X", sum & 0xff);
    }

    @Test
    public void encryptGivesMinutesTwoDigitsACharacterAndChecksums() {
        String text = "My aviaries are typical of the period and very well maintained!";
        Calendar start = Calendar.getInstance();
        start.set(1923, Calendar.MARCH, 8, 0, 0, 0);
        long minutes = (System.currentTimeMillis() - start.getTimeInMillis()) / 60000;

        String result = BD23Encryption.Encrypt(text);

        assertTrue(result, result.matches("BD23[0-9A-F]{" + (8 + 2 * text.length() + 4) + "}"));
        // Allows one minute either way, since the clock may tick between computing minutes and
        // encrypting.
        assertTrue(Math.abs(Long.parseLong(result.substring(4, 12), 16) - minutes) <= 1);
        int end = result.length();
        assertEquals(checksum("Intellitrailer"), result.substring(end - 4, end - 2));
        assertEquals(checksum(result.substring(0, end - 2)), result.substring(end - 2));
    }
}
