/*
 * Enforces a password rule: at least six characters, with at least one letter and one digit,
 * otherwise InvalidValueException. validatePassword is static and does not need the lazily created
 * instance.
 */
package unnamed;

public final class PasswordValidator
{
    private static PasswordValidator instance;

    public static PasswordValidator getInstance ()
    {
        if (instance == null)
        {
            instance = new PasswordValidator ();
        }
        return instance;
    }

    protected PasswordValidator () {}

    public static void validatePassword (String password)
    {
        int  n;
        int  i;
        char c;
        boolean hasLetter;
        boolean hasDigit;

        // A null password throws NullPointerException here.
        if ((n = password.length ()) < 6)
        {
            throw new InvalidValueException ();
        }

        hasLetter = false;
        hasDigit  = false;
        for (i = 0; i < n; ++i)
        {
            // Letters and digits follow Character's Unicode tests, so non-Latin ones count too.
            // Other characters are allowed but count toward neither.
            if (Character.isLetter (c = password.charAt (i)))
            {
                hasLetter = true;
            }
            else
            if (Character.isDigit (c))
            {
                hasDigit = true;
            }
        }

        if (!hasLetter || !hasDigit)
        {
            throw new InvalidValueException ();
        }
    }
}
