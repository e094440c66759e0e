/*
 * Checked security exception with no message, extending GeneralSecurityException.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class CryptoException
    extends GeneralSecurityException
{
	public CryptoException ()
	{
		super ();
	}
}
