/*
 * Decrypts password-protected bytes and decodes them into a ProtectedData object. The constructor
 * validates the password held in the settings' label. decrypt then builds a password-based cipher
 * on first use, initialises it for decryption, gunzips the plaintext and parses it as XML through
 * XmlDecoder. The cipher, key and parameters are created once and reused on later calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import recordingblogs.com.ProtectedData;

public final class EncryptedObjectReader
{
    /**
     * Algorithm name used for both the key factory and the cipher, produced by PackedTextDecoder
     * at class load.
     */
    private static final String
    algorithm = new PackedTextDecoder (new long [] { 2860604316472308139L, 5030391952891038168L, -6110818099732428353L }).toString ();

    private Labeled               settings;
    private Cipher                cipher;
    private SecretKey             secretKey;
    private AlgorithmParameterSpec paramSpec;

    /**
     * No-argument constructor that skips validation and leaves every field null.
     */
    protected EncryptedObjectReader () {}

    public EncryptedObjectReader (Labeled settings)
    {
        if (settings == null)
        {
            throw new NullPointerException (Messages.nullSettings);
        }

        // validatePassword throws InvalidValueException for a label shorter than six characters or
        // one lacking a letter or a digit, so a bad password fails here rather than in decrypt.
        PasswordValidator.getInstance ();
        PasswordValidator.validatePassword (settings.getLabel ());

        this.settings  = settings;
        cipher     = null;
        secretKey  = null;
        paramSpec  = null;
    }

    public final ProtectedData decrypt (byte[] cipherText)
        throws IOException, BadPaddingException, IllegalBlockSizeException, XmlDecodeException
    {
        InputStream in;

        in = new GZIPInputStream (new ByteArrayInputStream (createDecryptCipher ().doFinal (cipherText)));
        try
        {
            return (ProtectedData)(XmlDecoder.readXml (in));
        }
        finally
        {
            // Close errors are ignored so that they cannot replace the decoded result or the
            // decode exception.
            try
            {
                in.close ();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Re-initialises the shared cipher for decryption on every call. Because the key and
     * parameters come from initCipher, key or parameter errors are raised as AssertionError.
     */
    private Cipher createDecryptCipher ()
    {
        Cipher cipher;

        cipher = initCipher ();

        try
        {
            cipher.init (Cipher.DECRYPT_MODE, secretKey, paramSpec);
            return cipher;
        }
        catch (InvalidKeyException e)
        {
            throw new AssertionError (e);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new AssertionError (e);
        }
    }

    /**
     * Builds the key, parameters and cipher on first use only. The cipher field acts as the built
     * flag, so secretKey and paramSpec are set whenever it is non-null.
     */
    private Cipher initCipher ()
    {
        if (cipher != null)
        {
            return cipher;
        }

        int   iterations;
        byte[] salt;
        PBEKeySpec keySpec;

        iterations = 2005;
        // Placeholder salt
        salt       = new byte [] { 0, 0, 0, 0, 0, 0, 0, 0 };
        paramSpec  = new PBEParameterSpec (salt, iterations);

        try
        {
            // The key is derived from the same label string that the constructor validated.
            keySpec = new PBEKeySpec (settings.getLabel ().toCharArray ());

            secretKey = SecretKeyFactory.getInstance (algorithm).generateSecret (keySpec);
            cipher    = Cipher.getInstance (algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing algorithm, key spec support or padding is treated as impossible and raised
            // as AssertionError.
            throw new AssertionError (e);
        }
        catch (InvalidKeySpecException e)
        {
            throw new AssertionError (e);
        }
        catch (NoSuchPaddingException e)
        {
            throw new AssertionError (e);
        }

        return cipher;
    }
}
