/*
 * Interface for named sources that can open an InputStream and report a path.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface StreamSource
{

	InputStream openStream() throws FileNotFoundException;

	String getName();

	String getPath();
}
