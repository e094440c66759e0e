package unnamed;

/**
 *
 *
 * This class provides a BASE64 decoding routine.
 */
public final class Base64
{
    // preset the line break "<CR>,<LF>"
    private final static byte[] lineBreak = "\r\n".getBytes();
    /**
     * Indexed directly by byte value. Since Java bytes are signed, a byte of 128 or more gives a
     * negative index and throws.
     */
    private static byte[] decodeTable = new byte[255];
    private static byte[] encodeTable = new byte[64];

    static
    {
        // fill decodeTable - maximum is 127 but there are no values over 122 (z)
        for (int i = 0; i < 255; i++)
        {
            decodeTable[i] = -1;
        }

        // write decode table A-Z
        for (int i = 'Z'; i >= 'A'; i--)
        {
            // A-Z map to 0-25, a-z to 26-51, 0-9 to 52-61, + and / to 62 and 63; every other byte
            // maps to -1.
            decodeTable[i] = (byte) (i - 'A');
        }

        // write decode table a-z
        for (int i = 'z'; i >= 'a'; i--)
        {
            decodeTable[i] = (byte) (i - 'a' + 26);
        }

        // write decode table 0-9
        for (int i = '9'; i >= '0'; i--)
        {
            decodeTable[i] = (byte) (i - '0' + 52);
        }

        // write decode table "+" and "/"
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
    }

    static
    {
        // fill encodeTable
        for (int i = 0; i <= 25; i++)
        {
            encodeTable[i] = (byte) ('A' + i);
        }

        for (int i = 0, j = 26; j <= 51; i++, j++)
        {
            encodeTable[j] = (byte) ('a' + i);
        }

        for (int i = 0, j = 52; j <= 61; i++, j++)
        {
            encodeTable[j] = (byte) ('0' + i);
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Decodes a byte array which contains ascii-coded BASE64 in complete lines.
     *
     * @param data byte array to decode
     * @return byte array which contains the decoded data
     */
    public static byte[] decode(byte[] data)
    {
        // string may have line breaks
        // method must get rid of any characters that are not in the decodeTable

        int length = 0;
        // Filtering first lets line breaks and other stray bytes appear anywhere in the input.
        byte[] resultBuffer = new byte[data.length];
        byte[] decodeData = null;

        // copy all valid characters into resultBuffer array
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == '=' || decodeTable[data[i]] != -1)
            {
                resultBuffer[length++] = data[i];
            }
        }

        // put data in right sized array for decoder below
        decodeData = new byte[length];
        System.arraycopy(resultBuffer, 0, decodeData, 0, length);

        // current read position of decodeData
        int decodePos = 0;

        // current write position of result
        int writePos = 0;

        if (decodeData.length == 0) return new byte[0];

        // the number of four-character groups which must be decoded
        int quadruples = decodeData.length / 4;

        // strip trailing padding characters
        int padPos = decodeData.length;

        while (decodeData[padPos - 1] == '=')
        {
            padPos--;

            // if entire string is a pad string (ie "===============")
            if (padPos == 0) return new byte[0];
        }

        // Output size is the unpadded length minus one per group. Example: "QUI=" gives padPos 3,
        // quadruples 1, so 2 bytes.
        byte[] result = new byte[padPos - quadruples];

        // three baskets which get the 24 bits
        byte b0;
        byte b1;
        byte b2;

        // four 6 character baskets which get the BASE64 values to decode
        byte c0;
        byte c1;
        byte c2;
        byte c3;

        // decode the data
        for (int i = 0; i < quadruples; i++)
        {
            decodePos = i << 2;

            // put 4*6 bit in four character baskets (c0-c3)
            c0 = decodeTable[decodeData[decodePos]];
            c1 = decodeTable[decodeData[decodePos + 1]];

            // handle padding "=" character basket
            c2 = decodeData[decodePos + 2];
            c3 = decodeData[decodePos + 3];

            // One '=' yields two bytes and two '=' yield one byte; writePos still advances by 3,
            // so padding is only valid in the last group.
            if (c2 == '=' || c3 == '=')
            {
                if (c2 == '=' && c3 == '=')
                {
                    b0 = (byte) (c0 << 2 | c1 >> 4);
                    result[writePos] = b0;
                }
                else if (c2 == '=')
                {
                    b0 = (byte) (c0 << 2 | c1 >> 4);
                    result[writePos] = b0;
                }
                else if (c3 == '=')
                {
                    c2 = decodeTable[c2];
                    b0 = (byte) (c0 << 2 | c1 >> 4);
                    // The low 4 bits of c1 and the top 4 bits of c2 form the middle byte.
                    b1 = (byte) (((c1 & 0xf) << 4) | ((c2 >> 2) & 0xf));
                    result[writePos] = b0;
                    result[writePos + 1] = b1;
                }
            }
            else
            {
                // data is not padded, normal decode value into c2, c3
                c2 = decodeTable[decodeData[decodePos + 2]];
                c3 = decodeTable[decodeData[decodePos + 3]];

                // get original 24 bits from 4 x 6 bits
                b0 = (byte) (c0 << 2 | c1 >> 4);
                b1 = (byte) (((c1 & 0xf) << 4) | ((c2 >> 2) & 0xf));
                b2 = (byte) (c2 << 6 | c3);

                result[writePos] = b0;
                result[writePos + 1] = b1;
                result[writePos + 2] = b2;
            }

            writePos += 3;
        }

        return result;
    }
}
