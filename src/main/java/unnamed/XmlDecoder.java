/*
 * Reads one object from XML in java.beans XMLDecoder format, taking a stream, a byte array or a
 * string encoded as UTF-8. Each entry point funnels into readXml, which wraps failures in
 * XmlDecodeException, including those the decoder's listener rethrows. Null input throws
 * NullPointerException instead.
 */
package unnamed;

import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;

public final class XmlDecoder
{
    private static final HashMap delegates   = new HashMap ();
    /**
     * Buffer size in bytes for the BufferedInputStream wrapped around the caller's stream.
     */
    private static       int     bufferSize  = 10240;

    public static final synchronized void registerDelegate (Class clazz, PersistenceDelegate delegate)
    {
        delegates.put (clazz, delegate);
    }

    public static Object readXml (InputStream inputStream) throws XmlDecodeException
    {
        Object object;
        XMLDecoder bis;

        if (inputStream == null)
        {
            throw new NullPointerException ();
        }

        bis = null;
        try
        {
            // ExceptionRethrower turns errors that XMLDecoder would otherwise report and skip into
            // thrown UndeclaredThrowableException, so a bad document aborts the read instead of
            // yielding a partial object. The null argument is the decoder's owner.
            object = (bis = new XMLDecoder (new BufferedInputStream (inputStream, bufferSize), null, new ExceptionRethrower ())).readObject ();
        }
        catch (UndeclaredThrowableException e)
        {
            // The wrapper is removed so that callers see the original cause.
            throw new XmlDecodeException (e.getCause ());
        }
        catch (Throwable e)
        {
            throw new XmlDecodeException (e);
        }
        finally
        {
            if (bis != null)
            {
                try
                {
                    // Closing the decoder also closes the caller's stream.
                    bis.close ();
                }
                catch (Throwable e)
                {
                    // A close failure replaces any exception from the try block, because throwing
                    // from finally discards it.
                    throw new XmlDecodeException (e);
                }
            }
        }

        return object;
    }

    private static Object readXmlBytes (byte[] inputBuffer) throws XmlDecodeException
    {
        if (inputBuffer == null)
        {
            throw new NullPointerException ();
        }

        try
        {
            return readXml (new ByteArrayInputStream (inputBuffer));
        }
        catch (XmlDecodeException e)
        {
            // Rethrown unchanged so that the Throwable clause below does not wrap it a second
            // time.
            throw e;
        }
        catch (Throwable e)
        {
            throw new XmlDecodeException (e);
        }
    }

    public static Object readXmlString (String input) throws XmlDecodeException
    {
        if (input == null)
        {
            throw new NullPointerException ();
        }

        try
        {
            // UTF-8 is a charset every Java platform must support, so the
            // UnsupportedEncodingException branch raises AssertionError.
            return readXmlBytes (input.getBytes ("UTF-8"));
        }
        catch (UnsupportedEncodingException e0)
        {
            throw new AssertionError (e0);
        }
        catch (XmlDecodeException e1)
        {
            throw e1;
        }
        catch (Throwable e2)
        {
            throw new XmlDecodeException (e2);
        }
    }
}
