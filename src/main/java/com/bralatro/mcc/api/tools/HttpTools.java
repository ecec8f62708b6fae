/*
 * Static helpers for HTTP GET and POST over HttpURLConnection, returning the response body as
 * bytes or as a UTF-8 string. Every GET overload ends up in getDataArray, and every POST (form
 * string, byte array or file) ends up in _postData, which can gzip the body first. Both workers
 * log the request and the response headers through BralatroTools.log, accept only status 200 and
 * inflate gzip responses. Each request runs an HttpInterruptThread that is cancelled in finally.
 * The two static timeouts are shared by all callers: GETs use them unless given per call, and
 * POSTs always use them.
 */
package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class HttpTools {
	
	public static final String MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";
	public static final String MIME_TYPE_MULTIPART_FORM_DATA= "multipart/form-data";
	public static final String MIME_TYPE_URL_ENCODED_FORM_DATA = "application/x-www-form-urlencoded";

	/**
	 * Milliseconds. The default getDataArray overload and every POST read these, so a change made
	 * through the setters affects all later requests from any caller.
	 */
	private static int connectionTimeout = 30000;
	private static int socketTimeout = 15000;
	
	/**
	 * A negative value is ignored and the previous timeout stays; 0 is accepted, which
	 * HttpURLConnection treats as no timeout.
	 */
	public static final void setConnectionTimeout(int newTimeout) {
		if (newTimeout >= 0) {
			connectionTimeout = newTimeout;
		}
	}
	
	/**
	 * Same rule as setConnectionTimeout: a negative value is ignored, and 0 means no read timeout.
	 */
	public static final void setSocketTimeout(int newTimeout) {
		if (newTimeout >= 0) {
			socketTimeout = newTimeout;
		}
	}
	
	public static final String postString(Context ctx, String url, String dataParameterName, String data) throws IOException, NullPointerException, SocketTimeoutException, HttpResponseException, Exception {
		// Only the value is URL-encoded, as UTF-8; the name goes in as given. For example, name
		// "msg" and data "a b&c" give the body "msg=a+b%26c", which is posted uncompressed as a
		// url-encoded form.
		String postString = dataParameterName+'='+URLEncoder.encode(data, "UTF-8");
		return HttpTools.postData(ctx, url, postString.getBytes(),MIME_TYPE_URL_ENCODED_FORM_DATA,false);
	}
	
	/**
	 * Performs a GET against the given url and returns the result as a String.
	 * @param url
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException 
	 */
	public static final String getData(Context ctx, String url) throws IOException, SocketTimeoutException, HttpResponseException,Exception {
		// The bytes are decoded as UTF-8 whatever charset the response declares.
		byte[] data = getDataArray(ctx,url);
		return new String(data,"UTF-8");
	}
	
	/**
	 * Performs a GET against the given url and returns the result as a String.
	 * @param url
	 * @param connectTimeout override the default connection timeout.
	 * @param readTimeout override the default socket timeout.
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException 
	 */
	public static final String getData(Context ctx, String url, int connectTimeout, int readTimeout) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		byte[] data = getDataArray(ctx,url,connectTimeout,readTimeout);
		return new String(data, "UTF-8");
	}
	
	/**
	 * Performs a GET using the default timeouts.
	 * @param url
	 * @throws SocketTimeoutException 
	 * @throws HttpResponseException 
	 * @throws IOException 
	 */
	public static final byte[] getDataArray(Context ctx, String url) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		// Uses the shared static timeouts, 30000 and 15000 ms unless the setters have changed
		// them.
		return getDataArray(ctx,url,connectionTimeout,socketTimeout);
	}
	
	public static final byte[] getDataArray(Context ctx, String url, int connectTimeout, int readTimeout) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		HttpURLConnection c = null;
		InputStream is = null;
		HttpInterruptThread hit = null;
		byte[] result = null;
		
		try {
			BralatroTools.log("com.bralatro.tools.HttpTools", "GET "+url+" (connectTimeout="+connectTimeout+" readTimeout="+readTimeout+")");
			
			c = (HttpURLConnection)new URL(url).openConnection();
			
			// The interrupt thread is given the connection and the sum of both timeouts plus 5000
			// ms (30000+15000+5000 = 50000 ms with the defaults). It is started before the
			// connection is configured or opened.
			hit = new HttpInterruptThread(c, connectTimeout+readTimeout+5000);
			hit.start();
			
			c.setConnectTimeout(connectTimeout);
			c.setReadTimeout(readTimeout);
			c.setDoOutput(false);
			c.setDoInput(true);
			c.setUseCaches(false);			
			// gzip is requested explicitly, so the body may arrive compressed; it is inflated
			// below when the Content-Encoding header says gzip.
			c.setRequestProperty("Accept-Encoding", "gzip");
			c.setRequestProperty("Cache-Control", "no-cache");
			c.setRequestProperty("Pragma", "no-cache");

			c.setRequestMethod("GET");		
			c.connect();
			

			int responseCode = c.getResponseCode();
			String responseMessage = c.getResponseMessage();
			
			// Only 200 is accepted. Any other code, including 201 or 204, throws
			// HttpResponseException with the code and message before the body is read.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException(responseCode, responseMessage);
			}

			/* Log all headers */
			try {
				List<String> lines = new ArrayList<String>();
				// HttpURLConnection reports the status line under a null key, so that line is
				// logged bare and real headers are logged as name:value. Any failure here is
				// swallowed, so logging cannot abort a request that succeeded.
				for (Map.Entry<String,List<String>> k : c.getHeaderFields().entrySet())
					for (String v : k.getValue())
						if (k.getKey() == null)
							lines.add(v);
						else
							lines.add(k.getKey()+":"+v);
				BralatroTools.log("com.bralatro.tools.HttpTools",lines);
			} catch (Exception e) {
				/* Not worried if we fail to log the headers */
			}
			
			int bytesRead = 0;
			
			// Test if content-encoding: gzip
			String encoding = c.getHeaderField("Content-Encoding");
			
			// Content-Encoding is compared case-insensitively. With no header, or with any other
			// value, the body is read as raw bytes.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				BralatroTools.log("com.bralatro.tools.HttpTools","Content-Encoding: gzip");
				is = new GZIPInputStream(c.getInputStream());
			
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (is != null) {
					byte buffer[] = new byte[8096];
					// Reads until end of stream; an empty body gives a zero-length array, not
					// null.
					while ((bytesRead = is.read(buffer)) != -1) {
						baos.write(buffer, 0, bytesRead);
					}
					is.close();
				}
				result = baos.toByteArray();
			} else {
				// No encoding (plain text)
				is = c.getInputStream();
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (is != null) {
					byte buffer[] = new byte[8096];
					while ((bytesRead = is.read(buffer)) != -1) {
						baos.write(buffer, 0, bytesRead);
					}
					is.close();
				}
				result = baos.toByteArray();
			}
			
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {	
				// The interrupt thread is cancelled and interrupted before the connection is
				// disconnected. Any exception during this cleanup is swallowed, so it cannot
				// replace the exception already propagating or the result being returned.
				if (hit != null) {
					hit.cancel();
					hit.interrupt();
				}
				if (c != null) {
					c.disconnect();
				}
			} catch (Exception e) {}
			
		}
		
		return result;
		
	}
	
	
	/**
	 * 
	 * @param ctx
	 * @param url
	 * @param data
	 * @param contentType
	 * @param compressData gzip the data before sending it.
	 * @throws IOException
	 * @throws SocketTimeoutException
	 * @throws HttpResponseException
	 * @throws Exception
	 */
	public static final String postData(Context ctx, String url, byte[] data, String contentType, boolean compressData) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		
		
		String responseString = null;
			
		try {
			// A null body is rejected here with NullPointerException before any connection is
			// opened.
			if (data == null) {
				throw new NullPointerException("Data is null.");
			}

			if (compressData) {
				/* Make gzipped data first in ByteArrayOutputStream */
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

			    GZIPOutputStream gzos = null;
			    try {
			      // The gzip stream must be closed before baos.toByteArray() is read, because
			      // closing writes the remaining compressed data and the gzip trailer; reading
			      // earlier would give a truncated stream.
			      gzos = new GZIPOutputStream(baos);
			      gzos.write(data);
			    } finally {
			        if (gzos != null) try { gzos.close(); } catch (IOException ignore) {}
			    }

			    // The compressed bytes are passed with isDataCompressed true, which adds
			    // Content-Encoding: gzip, and Content-Length becomes the compressed size.
			    responseString = _postData(ctx, url, baos.toByteArray(), contentType, true);
			} else {
				responseString = _postData(ctx, url, data, contentType, false);
			}
			
		} catch (Exception e) {
			throw e;
		}
		
		return responseString;
		
	}
	
	public static final String postFile(Context c, String url, String fn, String contentType, boolean compressData) throws IOException, NullPointerException, SocketTimeoutException, HttpResponseException, java.io.FileNotFoundException, Exception {
		
		// This storage check runs before anything else, whatever path is given, and throws
		// IOException when external media is not mounted.
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			throw new IOException("External media not mounted");
		}
		
		String responseString = null;
		
		try {
			if (fn == null) {
				throw new NullPointerException("Filename is null.");
			}

			File inputFile = new File(fn);
			if (!inputFile.exists()) {
				throw new FileNotFoundException();
			}
			// Zero-length files are rejected too, so a missing file and an empty file both surface
			// as FileNotFoundException and differ only in the message.
			if (inputFile.length() <= 0) {
				throw new FileNotFoundException("File contains no data");
			}

			FileInputStream is = new FileInputStream(inputFile);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int bytesRead = 0;
			byte buffer[] = new byte[8096];

			// The whole file is buffered in memory, compressed or not, because _postData needs the
			// exact byte count for fixed-length streaming.
			if (!compressData) {
				while ((bytesRead = is.read(buffer)) != -1) {
					baos.write(buffer,0,bytesRead);
				}
			} else {

				GZIPOutputStream gzos = null;
				try {
					gzos = new GZIPOutputStream(baos);
					while ((bytesRead = is.read(buffer)) != -1) {
						gzos.write(buffer,0,bytesRead);
					}
				} finally {
					if (gzos != null) try { gzos.close(); } catch (Exception ignore) {}
				}
			}

			// The bytes are already gzipped here when compressData is true, so they are sent as
			// they are, with the matching encoding header.
			responseString = HttpTools._postData(c, url, baos.toByteArray(), contentType, compressData);

		} catch (Exception e) {
			throw e;
		}
		
		return responseString;
	}
	
	/**
	 * Shared POST worker. The data must already be in its final form, gzipped when
	 * isDataCompressed is true; this method only sets the matching header.
	 */
	private static final String _postData(Context ctx, String url, byte[] data, String contentType, boolean isDataCompressed) throws IOException, SocketTimeoutException, HttpResponseException, Exception {
		
		String responseString = null;
		
		HttpURLConnection c = null;
		InputStream is = null;
		OutputStream os = null;
		HttpInterruptThread hit = null;
		
		
		try {
			if (data == null) {
				throw new NullPointerException("Data is null.");
			}
			
			BralatroTools.log("com.bralatro.tools.HttpTools","POST "+url);
			BralatroTools.log("com.bralatro.tools.HttpTools","Content-Length:"+data.length+" Content-Type:"+contentType+" gzipped="+isDataCompressed);
		
			c = (HttpURLConnection) new URL(url).openConnection();
			
			// Always uses the static timeouts; the interrupt thread gets their sum plus 5000 ms.
			hit = new HttpInterruptThread(c,socketTimeout+connectionTimeout+5000);
			hit.start();
			
			c.setUseCaches(false);
		    c.setDoInput(true);
		    c.setDoOutput(true);
		    c.setRequestMethod("POST");
		    c.setRequestProperty("Content-Type",contentType);    
		    c.setReadTimeout(socketTimeout);
		    c.setConnectTimeout(connectionTimeout);
		    
			if (isDataCompressed) {
				c.setRequestProperty("Content-Encoding", "gzip");
			}
			
			c.setRequestProperty("Content-Length", ""+data.length);
			// Fixed-length streaming sends exactly data.length bytes without buffering the body
			// again; writing any other number of bytes makes the connection throw.
			c.setFixedLengthStreamingMode(data.length);

			// The body is written and the stream closed before getResponseCode, which completes
			// the request and reads the status.
			os = c.getOutputStream();
			os.write(data);
			os.flush();
			os.close();

			
			int responseCode = c.getResponseCode();
			String responseMessage = c.getResponseMessage();
			
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException(responseCode, responseMessage);
			}

			/* Log all headers */
			try {
				List<String> lines = new ArrayList<String>();
				for (Map.Entry<String,List<String>> k : c.getHeaderFields().entrySet())
					for (String v : k.getValue())
						if (k.getKey() == null)
							lines.add(v);
						else
							lines.add(k.getKey()+":"+v);
				BralatroTools.log("com.bralatro.tools.HttpTools",lines);
			} catch (Exception e) {
				/* Not worried if we fail to log the headers */
			}
			
			int bytesRead = 0;
			
			// Test if content-encoding: gzip
			String encoding = c.getHeaderField("Content-Encoding");
			
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				BralatroTools.log("com.bralatro.tools.HttpTools","Content-Encoding: gzip");
				is = new GZIPInputStream(c.getInputStream());
			
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (is != null) {
					byte buffer[] = new byte[8096];
					while ((bytesRead = is.read(buffer)) != -1) {
						baos.write(buffer,0,bytesRead);
					}
					is.close();
				}
				// Unlike getDataArray, the POST result is decoded here as a UTF-8 string; an empty
				// body gives an empty string.
				responseString = baos.toString("UTF-8");
			} else {
				// No encoding (plain text)
				is = c.getInputStream();
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				if (is != null) {
					byte buffer[] = new byte[8096];
					while ((bytesRead = is.read(buffer)) != -1) {
						baos.write(buffer,0,bytesRead);
					}
					is.close();
				}
				responseString = baos.toString("UTF-8");
			}
			
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {	
				// Same cleanup as the GET: cancel the interrupt thread first, then disconnect,
				// swallowing any errors.
				if (hit != null) {
					hit.cancel();
					hit.interrupt();
				}
				if (c != null) {
					c.disconnect();
				}
			} catch (Exception e) {}
		}
		
		return responseString;
	}



}
