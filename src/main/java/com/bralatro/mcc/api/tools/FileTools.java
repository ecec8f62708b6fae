/*
 * Stores and loads data in the app's private files directory, either as Java-serialised objects or
 * as raw bytes from BralatroStorable.toByteArray, and reads host-app assets as text. Every writer
 * goes through openForWrite, which can wrap the file stream in gzip. Every private reader goes
 * through openForRead, which peeks at the first two bytes to decide whether to unwrap gzip. Each
 * method opens and closes its own streams, so calls need no particular order.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Files in the app's private storage (Context.getFilesDir()) and assets of the host app.
 * With compress set, a file is written gzip compressed; readers detect the gzip header, so
 * compressed and plain files load alike.
 */
public final class FileTools {

	private FileTools() {
	}

	public static boolean privateFileExists(Context c, String fn) {
		return new File(c.getFilesDir(), fn).exists();
	}

	public static long privateFileSize(Context c, String fn) {
		return new File(c.getFilesDir(), fn).length();
	}

	public static boolean deletePrivateFile(Context c, String fn) {
		return c.deleteFile(fn);
	}

	/**
	 * Java-serialises obj into the private file, replacing it.
	 */
	public static void saveObjectToPrivateFile(Context c, String fn, Serializable obj, boolean compress) throws IOException {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(openForWrite(c, fn, compress));
			oos.writeObject(obj);
			oos.flush();
		} finally {
			if (oos != null) {
				// Closing the outer stream also closes the GZIPOutputStream beneath it, which
				// writes the gzip trailer; flush alone does not finish a compressed file.
				oos.close();
			}
		}
	}

	/**
	 * Reads an object written by saveObjectToPrivateFile. Objects stored under the old
	 * com.bralatro.datalogger.core class names are read into the current classes.
	 */
	public static Object loadObjectFromPrivateFile(Context c, String fn) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = null;
		try {
			// The stream from openForRead is already unwrapped from gzip when needed, so the
			// object stream sees plain serialised bytes.
			ois = new LegacyObjectInputStream(openForRead(c, fn));
			return ois.readObject();
		} finally {
			if (ois != null) {
				ois.close();
			}
		}
	}

	public static void saveStorableToPrivateFile(Context c, String fn, BralatroStorable s, boolean compress) throws IOException {
		OutputStream os = null;
		try {
			os = openForWrite(c, fn, compress);
			os.write(s.toByteArray());
			os.flush();
		} finally {
			if (os != null) {
				os.close();
			}
		}
	}

	public static byte[] loadBytesFromPrivateFile(Context c, String fn) throws IOException {
		InputStream is = null;
		try {
			is = openForRead(c, fn);
			return readFully(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * The asset as UTF-8 text, or null when the host app has no such asset.
	 */
	public static String loadAsset(Context c, String assetName) {
		InputStream is = null;
		try {
			is = c.getAssets().open(assetName);
			// Any exception, including an encoding error, is caught and reported as null.
			return new String(readFully(is), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {}
			}
		}
	}

	private static OutputStream openForWrite(Context c, String fn, boolean compress) throws IOException {
		// MODE_PRIVATE truncates an existing file, so each save replaces the previous content.
		OutputStream os = c.openFileOutput(fn, Context.MODE_PRIVATE);
		return compress ? new GZIPOutputStream(os) : os;
	}

	private static InputStream openForRead(Context c, String fn) throws IOException {
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(new File(c.getFilesDir(), fn)));
		// mark(2) lets reset push the two peeked bytes back, so the returned stream still starts
		// at the file's first byte.
		is.mark(2);
		int b1 = is.read();
		int b2 = is.read();
		is.reset();
		// Gzip stores the magic number low byte first; an empty or one-byte file reads -1 here and
		// is returned as plain.
		if (b1 == (GZIPInputStream.GZIP_MAGIC & 0xff) && b2 == (GZIPInputStream.GZIP_MAGIC >> 8)) {
			return new GZIPInputStream(is);
		}
		return is;
	}

	private static byte[] readFully(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}
}
