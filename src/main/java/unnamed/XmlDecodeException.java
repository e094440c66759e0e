/*
 * Checked exception wrapping a failure while decoding objects from XML.
 */
package unnamed;

public final class XmlDecodeException extends Exception
{
    public XmlDecodeException (Throwable cause)
    {
        super (cause);
    }
}
