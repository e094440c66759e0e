/*
 * Interface exposing a context's name, preferences store, configuration source and credentials
 * holder.
 */
package unnamed;

import java.util.prefs.Preferences;

public interface AppContext2
{
    public String getName ();

    public Preferences getPreferences ();

    public StreamSource getConfig ();

    public Labeled getCredentials ();
}
