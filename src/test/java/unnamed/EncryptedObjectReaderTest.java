/*
 * Encrypts a gzip-compressed XMLEncoder dump of a ProtectedData with a password-based cipher built
 * the way the reader expects. It then checks that the reader decrypts it only under the matching
 * password, and that the reader's constructor rejects passwords that break its rule.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

import recordingblogs.com.ProtectedData;

public class EncryptedObjectReaderTest {

   /** Encrypts a ProtectedData with the reader's own algorithm, which is read here and never shown. */
   private static byte[] sample(String password) throws Exception {
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      // Closing the encoder also closes the gzip stream, which writes the gzip trailer; reading
      // xml before this block ends would give incomplete data.
      try (XMLEncoder encoder = new XMLEncoder(new GZIPOutputStream(xml))) {
         encoder.writeObject(new ProtectedData());
      }
      Field field = EncryptedObjectReader.class.getDeclaredField("algorithm");
      field.setAccessible(true);
      // get(null) works because the field is static; the cipher and the key factory must use this
      // same algorithm name, or the reader could not decrypt the result.
      String algorithm = (String) field.get(null);
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(Cipher.ENCRYPT_MODE,
            SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())),
            new PBEParameterSpec(new byte[8], 2005));
      return cipher.doFinal(xml.toByteArray());
   }

   @Test
   public void refusesPasswordsThatBreakTheRule() {
      // Each of these is expected to be refused: one is three characters long, one is letters only
      // and one is digits only.
      for (String password : new String[] {"ab1", "abcdefgh", "12345678"}) {
         try {
            new EncryptedObjectReader(() -> password);
            fail(password);
         } catch (InvalidValueException expected) {
            // the rule holds
         }
      }
   }

   @Test
   public void decryptsOnlyWithThePasswordUsedToEncrypt() throws Exception {
      byte[] data = sample("sample42");
      assertNotNull(new EncryptedObjectReader(() -> "sample42").decrypt(data));
      try {
         new EncryptedObjectReader(() -> "other77x").decrypt(data);
         fail("decrypted with another password");
      } catch (Exception expected) {
         // a wrong key gives a padding error or unreadable data
      }
   }
}
