/*
 * Checked exception whose localized message is its own message run through MathUtil.localize.
 */
package unnamed;

public final class WrappedMessageException extends Exception
{
    public WrappedMessageException(String message)
    {
        super(message);
    }

    @Override
    public final String getLocalizedMessage()
    {
        return MathUtil.localize(super.getMessage());
    }
}
