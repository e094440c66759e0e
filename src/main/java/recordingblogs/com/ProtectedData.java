package recordingblogs.com;

import java.io.Serializable;

/**
 * The bean that the protected data holds, read by EncryptedObjectReader. No property of it is read.
 */
public class ProtectedData implements Serializable {

   public ProtectedData() {
   }
}
