/*
 * Unchecked exception with no message, extending IllegalStateException.
 */
package unnamed;

public final class InvalidStateException
    extends IllegalStateException
{
    public InvalidStateException ()
    {
        super ();
    }
}
