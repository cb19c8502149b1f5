/*
 * Supplies an input stream for a given name; implementations decide resolution.
 */
package streams;

import java.io.InputStream;

public interface StreamOpener {
	public InputStream open(String name);
}
