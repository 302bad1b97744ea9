package com.fenvidor.worldroam;

/**
 * Parses {@code unsigned long} values from text.
 */
public final class UnsignedLongParser {
    /**
     * Parses a range of a character sequence into an {@code unsigned long} value within a given basis.
     * @param cs the character sequence to parse.
     * @param beginIndex the index to begin parsing, inclusive.
     * @param endIndex the index to stop parsing, exclusive.
     * @param basis the basis for parsing this character sequence.
     * @return The {@code unsigned long} value represented by the given character sequence.
     * @throws NumberFormatException if the value would be too large for a {@code unsigned long}.
     * @throws NumberFormatException if the character sequence is empty.
     * @throws NumberFormatException if the basis is less than 2 or greater than 36.
     * @throws NumberFormatException if any character of the character sequence is not a digit
     *                               in the given basis.
     */
    public static long parseUnsignedLong(CharSequence cs, int beginIndex, int endIndex, int basis) throws NumberFormatException {
        final int len = endIndex - beginIndex;
        if (len == 0) throw new NumberFormatException("empty string");
        if (basis < 2 || basis > 36) throw new NumberFormatException("illegal radix: " + basis);
        // For basis 10, max is 1844674407370955161 and the remainder is 5. So 18446744073709551615
        // parses and 18446744073709551616 throws.
        final long max = Long.divideUnsigned(-1L, basis); // ULONG_MAX / basis
        final char first = cs.charAt(beginIndex);
        // A leading '+' is skipped only when more characters follow; "+" alone then fails as a
        // non-digit. '-' fails as a non-digit.
        if (first == '+') {
            if (len > 1) beginIndex += 1;
        }
        // Holds the unsigned value in a signed long. Values at or above 2^63 read as negative, so
        // the overflow test checks < 0L first. A signed > max compare would miss them, since max
        // is below 2^63 for every basis of at least 2.
        long unsignedLong = 0L;
        for (int i = beginIndex; i < endIndex; ++i) {
            final char c = cs.charAt(i);
            // Character.digit also accepts non-ASCII Unicode digits and letters of either case.
            // Leading zeros are accepted.
            int digit = Character.digit(c, basis);
            if (digit == -1) throw new NumberFormatException(cs.toString());
            // Reject the digit if appending it would exceed ULONG_MAX.
            if (
                unsignedLong < 0L ||
                unsignedLong > max ||
                unsignedLong == max &&
                digit > (int)Long.remainderUnsigned(-1L, basis)
            ) {
                throw new NumberFormatException("Too large for unsigned long: " + cs);
            }
            unsignedLong = unsignedLong * basis + digit;
        }
        return unsignedLong;
    }
    /**
     * Parses a string into an {@code unsigned long} value within a given basis.
     * @implNote This method is equivalent to calling {@code parseUnsignedLong(s, 0, s.length(), basis)}
     * @param s the character sequence to parse.
     * @param basis the basis for parsing this character sequence.
     * @return The {@code unsigned long} value represented by the given character sequence.
     * @throws NumberFormatException if the value would be too large for a {@code unsigned long}.
     * @throws NumberFormatException if the character sequence is empty.
     * @throws NumberFormatException if the basis is less than 2 or greater than 36.
     * @throws NumberFormatException if any character of the character sequence is not a digit
     *                               in the given basis.
     * @see Long#parseUnsignedLong(CharSequence, int, int, int)
     */
    public static long parseUnsignedLong(String s, int basis) throws NumberFormatException {
        return UnsignedLongParser.parseUnsignedLong(s, 0, s.length(), basis);
    }
    /**
     * Parses a string into an {@code unsigned long} value with a basis of {@code 10}.
     * @implNote This method is equivalent to calling {@code parseUnsignedLong(s, 10)}
     * @param s the character sequence to parse, specified with a basis of {@code 10}.
     * @return The {@code unsigned long} value represented by the given character sequence.
     * @throws NumberFormatException if the value would be too large for a {@code unsigned long}.
     * @throws NumberFormatException if the character sequence is empty.
     * @throws NumberFormatException if any character of the character sequence is not a decimal digit.
     * @see Long#parseUnsignedLong(String)
     */
    public static long parseUnsignedLong(String s) throws NumberFormatException {
        return UnsignedLongParser.parseUnsignedLong(s, 10);
    }
    /**
     * Parses a string into an {@code unsigned long} value with a basis of {@code 10}.
     * @implNote This method is equivalent to calling {@code parseUnsignedLong(s, 10)}
     * @param s the character sequence to parse, specified with a basis of {@code 10}.
     * @return The {@code unsigned long} value represented by the given character sequence.
     * @throws NumberFormatException if the value would be too large for a {@code unsigned long}.
     * @throws NumberFormatException if the character sequence is empty.
     * @throws NumberFormatException if any character of the character sequence is not a decimal digit.
     * @see Long#parseUnsignedLong(String)
     */
    public static long parseUnsignedLongDecimal(String s) throws NumberFormatException {
        return UnsignedLongParser.parseUnsignedLong(s, 10);
    }
}
