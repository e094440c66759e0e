/*
 * Checked exception whose localized message is MathUtil.join of a fixed prefix, decoded at class
 * load, and the plain message. getMessage itself is unchanged.
 */
package unnamed;

public final class LocalizedException extends Exception
{
    private static final String messagePrefix =
        new PackedTextDecoder (new long [] { 5636850220590995934L, -798521115123526970L, 3054112192777193179L, 881750348384376277L }).toString ();

    public LocalizedException (String msg)
    {
        super (msg);
    }

    @Override
    public final String getLocalizedMessage ()
    {
        return MathUtil.join (messagePrefix, super.getMessage ());
    }
}
