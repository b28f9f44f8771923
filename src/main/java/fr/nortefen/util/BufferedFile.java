/*
 * Loads a whole resource into a byte array held in memory, so it can be read any number of times
 * through fresh streams. A location string is turned into a URL when it parses as one; file URLs
 * and plain paths are read directly on the calling thread. Any other URL goes through loadHTTP,
 * which reads the body on a separate thread bounded by the timeout. The constructors set data and
 * location once, and no method changes them afterwards.
 */
package fr.nortefen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.logging.Logger;

public final class BufferedFile {
	public static final Logger log = Logger.getLogger(BufferedFile.class.getName());

	private byte[] data;
	private String location;

	public InputStream getDataStream() {
		// Each call wraps the same array in a new stream, so every reader starts at offset zero
		// and readers don't affect each other.
		return new ByteArrayInputStream(data);
	}

	public String getLocation() {
		return location;
	}

	public BufferedFile(URL url, int timeout) throws IOException {
		loadURL(url, timeout);
	}

	private void loadURL(URL url, int timeout) throws IOException {
		location = url.toString();
		// Only the file scheme is read through openStream; every other protocol is handed to
		// loadHTTP, which casts the connection to HttpURLConnection.
		if (url.getProtocol().equals("file")) {
			InputStream input = url.openStream();
			try {
				data = loadStream(input);
			} finally {
				input.close();
			}
		}
		else {
			try {
				data = loadHTTP(url, timeout);
			} catch (InterruptedException e) {
				// The interruption of the waiting caller is turned into an IOException to match
				// the constructors' throws clause.
				throw new IOException("Interrupted while downloading the file");
			}
		}
	}

	public BufferedFile(String location, int timeout) throws IOException {
		URL url;
		try {
			// A string without a scheme, such as "data/list.xml", makes the URL constructor throw
			// MalformedURLException, so it is read as a path relative to the working directory.
			url = new URL(location);
			this.location = url.toString();
			loadURL(url, timeout);
		} catch (MalformedURLException e) {
			// Not a URL: treat the location as a local file path
			this.location = location;
			data = loadFile(location);
		}
	}

	public BufferedFile(File file) throws IOException {
		this.location = file.getAbsolutePath();
		data = loadFile(file);
	}

	public final static byte[] loadHTTP(URL url, int timeout)
			throws IOException, InterruptedException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		// The timeout is in milliseconds and 0 means no limit; the same value also bounds the
		// whole body download in loadStream(input, timeout).
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);

		// Start the query
		int respCode = connection.getResponseCode();
		// Any status other than 200, such as 204 or 404, fails the load before the body is read.
		if (respCode != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP Error code: " + respCode);
		}
		InputStream input = connection.getInputStream();

		byte[] buffer = BufferedFile.loadStream(input, timeout);
		input.close();
		connection.disconnect();
		return buffer;
	}

	public final static byte[] loadFile(String location) throws IOException {
		InputStream input = new FileInputStream(location);
		try {
			return loadStream(input);
		} finally {
			input.close();
		}
	}

	public final static byte[] loadFile(File file) throws IOException {
		InputStream input = new FileInputStream(file);
		try {
			return loadStream(input);
		} finally {
			input.close();
		}
	}

	public final static byte[] loadStream(InputStream input) throws IOException {
		// The stream is copied in 512 KiB chunks until read returns -1; an empty stream gives an
		// empty array.
		byte[] temp = new byte[512 * 1024];

		int bytesRead = input.read(temp);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (0 < bytesRead) {
			out.write(temp, 0, bytesRead);
			bytesRead = input.read(temp);
		}
		byte[] data = out.toByteArray();
		return data;
	}

	public final static byte[] loadStream(InputStream input, int timeout)
			throws IOException, InterruptedException {
		// The calling thread waits in downloadFile for at most timeout milliseconds while the
		// reader thread copies the stream.
		URLConnectionReader reader = new URLConnectionReader(input, timeout);
		ByteArrayOutputStream output = reader.downloadFile();
		return output.toByteArray();
	}

	/**
	 * Reads a stream in a separate thread, waiting at most the given timeout
	 * before interrupting the reader.
	 */
	static class URLConnectionReader implements Runnable {
		final InputStream m_in;
		final int m_timeout;
		/**
		 * Starts as an empty buffer and is replaced by the reader thread's full buffer only when
		 * the whole stream was read; both result fields are guarded by this object's monitor.
		 */
		ByteArrayOutputStream readBuf;
		IOException readError;

		public URLConnectionReader(InputStream in, int timeout) {
			m_in = in;
			m_timeout = timeout;
			readBuf = new ByteArrayOutputStream();
		}

		public ByteArrayOutputStream downloadFile() throws IOException, InterruptedException {
			Thread thread = new Thread(this, "URLConnectionReader");
			thread.start();
			try {
				// join(0) waits without limit, so a timeout of 0 makes the download unbounded here
				// as well.
				thread.join(m_timeout);
			} catch (InterruptedException e) {
				// The reader is interrupted before the caller's interruption is rethrown.
				thread.interrupt();
				throw e;
			}
			thread.interrupt();
			// an interrupt does not end a blocked socket read: the download has failed
			if (thread.isAlive())
				throw new SocketTimeoutException("Download not finished after " + m_timeout + " ms");
			// Locking the reader's monitor makes the fields written by the reader thread visible
			// here; if the reader ended with an unchecked exception, neither field was set and the
			// initial empty buffer is returned.
			synchronized (this) {
				if (readError != null)
					throw readError;
				return readBuf;
			}
		}

		public void run() {
			try {
				ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
				byte[] temp = new byte[512 * 1024];

				int bytesRead = m_in.read(temp);
				while (0 < bytesRead) {
					outBuffer.write(temp, 0, bytesRead);
					bytesRead = m_in.read(temp);
				}

				// The buffer is published only after the stream is fully read, so a partial
				// download is never returned.
				synchronized (this) {
					readBuf = outBuffer;
				}
				
			} catch (IOException e) {
				synchronized (this) {
					readError = e;
				}
			}
		}
	}
}
