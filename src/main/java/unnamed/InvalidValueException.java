/*
 * Unchecked argument exception whose localized message is always a fixed packed text run through
 * MathUtil.localize.
 */
package unnamed;

public final class InvalidValueException extends IllegalArgumentException
{
    @Override
    public final String getLocalizedMessage()
    {
        return MathUtil.localize(new PackedTextDecoder(new long[]{-6087108248892165543L, 4668112285741627657L, -1028382439244694792L, -1679939343705678708L}).toString());
    }
}
