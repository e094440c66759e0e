/*
 * Turns an array of longs into a string. The first long seeds java.util.Random, and each later
 * long is XORed with the next random long and laid out low byte first. The bytes are then read as
 * UTF-8 up to the first zero character.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class PackedTextDecoder
{
    private static final String charsetName = new String (new char [] { 'U', 'T', 'F', '8' });

    private final String text;

    private static final void writeLongBytes (long datum, byte[] buffer, int offset)
    {
        int i;
        // Clamping to buffer.length stops a write near the end from running past the array. For
        // example, datum 0x0102 writes 02, then 01, then zeros.
        int n = Math.min (buffer.length, offset + 8);

        for (i = offset; i < n; ++i)
        {
            buffer [i] = (byte)datum;
            datum >>= 8;
        }
    }

    public PackedTextDecoder (long[] data)
    {
        int i, k, n;
        long   r;
        long   seed;
        Random rng;
        byte[] buffer;
        String str;

        n = data.length;

        // n longs yield 8 × (n − 1) bytes, so three longs give 16 bytes.
        buffer = new byte [8 * (n - 1)];

        seed = data [0];
        rng = new Random (seed);
        for (k = 1; k < n; ++k)
        {
            r = rng.nextLong ();
            writeLongBytes (data [k] ^ r, buffer, 8 * (k - 1));
        }

        try
        {
            str = new String (buffer, charsetName);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new AssertionError (e);
        }

        // The text ends at the first zero char, which drops any trailing padding.
        i = str.indexOf (0);
        text = (i != -1 ? str.substring (0, i) : str);
    }

    @Override
    public final String toString ()
    {
        return text;
    }
}
