package fr.nortefen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class aims at providing a direct way to access to files that are on the
 * local filesystem.
 */

public class Streaming {
	public final static InputStream openInputStream(String fileLocation) throws MalformedURLException, IOException {
		// A plain path throws MalformedURLException, so callers must pass a URL string.
		URL url = new URL(fileLocation);
		return openInputStream(url);
	}
	public final static InputStream openInputStream(URL location) throws IOException {
		// Open a file connection
		File file = new File(location.getFile());
		// getFile keeps percent-escapes such as %20, so such a path fails exists and falls back to
		// openStream.
		if (location.getProtocol().equals("file") && file.exists())
			return new FileInputStream(file);
		return location.openStream();
	}
}
