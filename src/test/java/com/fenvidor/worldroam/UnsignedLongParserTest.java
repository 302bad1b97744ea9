/*
 * Checks that UnsignedLongParser reads the full unsigned 64-bit range into a long's bits and
 * rejects everything outside it.
 */
package com.fenvidor.worldroam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UnsignedLongParserTest {
    @Test
    public void parsesUpToTheUnsignedMaximumWithAnOptionalPlus() {
        // Values above Long.MAX_VALUE wrap: 2^64 - 1 gives -1 and 2^63 gives Long.MIN_VALUE, and
        // hex digits are read in either case.
        assertEquals(-1L, UnsignedLongParser.parseUnsignedLong("18446744073709551615"));
        assertEquals(Long.MIN_VALUE, UnsignedLongParser.parseUnsignedLong("+9223372036854775808"));
        assertEquals(255L, UnsignedLongParser.parseUnsignedLong("fF", 16));
        assertEquals(-1L, UnsignedLongParser.parseUnsignedLong("ffffffffffffffff", 16));
    }

    @Test
    public void rejectsOverflowEmptyTextBadRadixAndNonDigits() {
        // Rejected here are 2^64, a larger overflow, a bare plus, empty text, a minus sign and a
        // non-digit in radix 10; below come 17 hex digits and the radices 1 and 37.
        for (String text : new String[] {
                "18446744073709551616", "99999999999999999999", "+", "", "-1", "12a"}) {
            assertThrows(text, NumberFormatException.class,
                () -> UnsignedLongParser.parseUnsignedLong(text));
        }
        assertThrows(NumberFormatException.class, () -> UnsignedLongParser.parseUnsignedLong("10000000000000000", 16));
        assertThrows(NumberFormatException.class, () -> UnsignedLongParser.parseUnsignedLong("1", 1));
        assertThrows(NumberFormatException.class, () -> UnsignedLongParser.parseUnsignedLong("1", 37));
    }
}
