/*
 * Runs one SMTP exchange over a plain socket on its own thread and reports to its EmailTestTask.
 * run reads the settings from the task's EmailTest, connects, sends HELO and times the first reply
 * as the ping. It then sends optional AUTH LOGIN, the envelope, headers, a body of Base64 chunks
 * and QUIT, without waiting for replies in between. It reads replies until 221, a 4xx/5xx line or
 * end of stream, and passes one EmailTestResult to emailThreadComplete. cancel only sets a flag,
 * which run checks before each chunk and before each report.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import android.annotation.SuppressLint;
import android.os.Build;

import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import android.util.Base64;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

public class EmailThread extends Thread {
	
	/**
	 * Bytes of random data per body chunk; emailSize is covered in steps of this size.
	 */
	public static final int CHUNK_SIZE = 1024;
	
	private EmailTestTask mTestTask;
	private Socket mSocket = null;
	private DataOutputStream mOutputStream;
	private DataInputStream mInputStream;

	private boolean mIsCancelled = false;

	private long mPingTime = 0;
	private long mTotalTime = 0;
	
	public EmailThread(EmailTestTask task) {
		mTestTask = task;
	}
		
	@SuppressLint("InlinedApi")
	@Override
	public void run() {
		
		boolean error = false;
		// Codes set below: 1 unknown host, 2 I/O failure or a rejected or cut-off exchange, 3 any
		// other exception, 4 socket not connected.
		int errorCode = 0;

		String hostName = ((EmailTest) mTestTask.getTest()).getHostName();
		int port = ((EmailTest) mTestTask.getTest()).getPort();
		int emailSize = ((EmailTest) mTestTask.getTest()).getEmailSize();
		String emailAddressFrom = ((EmailTest) mTestTask.getTest()).getEmailAddressFrom();
		String emailAddressTo = ((EmailTest) mTestTask.getTest()).getEmailAddressTo();
		boolean isSecure = ((EmailTest) mTestTask.getTest()).isSecure();       

		try {       
			mIsCancelled = false;
			// -1 marks a ping that was never measured, for example when the connect throws; that
			// value goes into the error result.
			mPingTime = -1;
			long startTime = 0;
			long responseTime = 0;
			
			// The buffer is filled once and reused, so every chunk of the body carries the same
			// bytes.
			byte[] byte_buffer = new byte[CHUNK_SIZE];
			Random myRandom = new Random();
			myRandom.nextBytes(byte_buffer);
			
			mSocket = new Socket(hostName, port);
			
			// Timing starts after the connect returns, so neither ping nor total time includes
			// connection setup.
			startTime = BralatroTools.currentTimeMillis();
			
			mOutputStream = new DataOutputStream(mSocket.getOutputStream());
			mInputStream = new DataInputStream(mSocket.getInputStream());
			
			if (mSocket != null && mSocket.isConnected()) {

				String str = "HELO " + hostName+"\r\n";
				mOutputStream.writeBytes(str);
				mOutputStream.flush();

				BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream,"UTF-8"));
				String line = reader.readLine();
				if (line != null && responseTime == 0) {
					responseTime = BralatroTools.currentTimeMillis(); 
				}
				// This covers a null first line: responseTime is set either way, so the ping is
				// never computed from a zero responseTime.
				if (responseTime == 0) {
					responseTime = BralatroTools.currentTimeMillis(); 
				}

				mPingTime = responseTime - startTime;
				BralatroTools.log(getClass().getName(), "Email ping time " + mPingTime + "ms");
				
				// When isSecure is set, AUTH LOGIN is followed by the username in Base64 and then
				// the password line; the socket stays a plain Socket.
				if (isSecure) {
					mOutputStream.writeBytes("AUTH LOGIN\r\n");		            
					String username = ((EmailTest) mTestTask.getTest()).getUsername();
					mOutputStream.writeBytes(BralatroTools.stringToBase64(username) + "\r\n");
					String password = ((EmailTest) mTestTask.getTest()).getPassword();
					mOutputStream.writeBytes(password + "\r\n");		            
				}
            
				// Envelope and DATA are written back to back without reading any reply, so a
				// refusal only shows up in the reply loop below.
				mOutputStream.writeBytes("MAIL FROM:<"+emailAddressFrom+">\r\n");		            
				mOutputStream.writeBytes("RCPT TO:<"+emailAddressTo+">\r\n");		            
				mOutputStream.writeBytes("DATA\r\n");		            
				
				mOutputStream.writeBytes("From: Sender <"+emailAddressFrom+">\r\n");
				mOutputStream.writeBytes("To:  Receiver <"+emailAddressTo+">\r\n");			    

				String encodedChunk;
				// One chunk per CHUNK_SIZE step, rounded up: emailSize 2500 gives i = 0, 1024,
				// 2048, three chunks, and emailSize 0 sends no body. A cancel stops the loop
				// before the next chunk.
				for (int i = 0; i < emailSize && !mIsCancelled; i+=CHUNK_SIZE) {
					if (Build.VERSION.SDK_INT <= 7) {
						encodedChunk = Base64.encodeToString(byte_buffer, 4);
					} else {
						encodedChunk = android.util.Base64.encodeToString(byte_buffer, 4);
					}
					mOutputStream.writeBytes("\r\n" + encodedChunk);
				}

				// A line holding a single dot ends DATA, and QUIT is queued behind it before the
				// one flush.
				mOutputStream.writeBytes("\r\n.\r\n");
				mOutputStream.writeBytes("QUIT\r\n");		            
				mOutputStream.flush();
				
				reader = new BufferedReader(new InputStreamReader(mInputStream,"UTF-8"));
				// Finishes on the reply to QUIT; a rejection or an early close of the stream is an error
				while (true) {
					line = reader.readLine();
					if (line == null || line.startsWith("4") || line.startsWith("5")) {
						mTotalTime = BralatroTools.currentTimeMillis() - startTime;
						error = true;
						errorCode = 2;
						break;
					}
					// Other replies, such as 250 or 354, fall through and the next line is read.
					// 221 answers QUIT, and the success result is sent only if no cancel came in.
					if (line.startsWith("221")) {
						mTotalTime = BralatroTools.currentTimeMillis() - startTime;
						if (!mIsCancelled) {
							EmailTestResult result = new EmailTestResult();
							result.setHostName(hostName);
							result.setPort(port);
							result.setEmailSize(emailSize);
							result.setIsSecure(isSecure);
							result.setEmailAddressFrom(emailAddressFrom);
							result.setEmailAddressTo(emailAddressTo);
							result.setPingTime(mPingTime);
							result.setTotalTime(mTotalTime);
							result.setErrorCode(0);
							
							mTestTask.emailThreadComplete(this,result);
						}
						break;
					}
				}				
			}
			else {
				//error = connect failure
				error = true;
				errorCode = 4;
			}
		}
		catch (UnknownHostException uhe) {
			BralatroTools.logException(getClass().getName(), uhe);
			error = true;
			errorCode = 1;
		}
		catch (IOException e) {
			BralatroTools.logException(getClass().getName(), e);
			error = true;
			errorCode = 2;
		}
		catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			error = true;
			errorCode = 3;
		}
		finally {
			// Streams and socket are closed on every path, each in its own try, so one failing
			// close does not skip the others.
			try {
				if (mOutputStream != null) {
					mOutputStream.close();
				}
			} catch (Exception e1) {}
			try {
				if (mInputStream != null) {
					mInputStream.close();
				}
			} catch (Exception e1) {}
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (Exception e1) {}
		}
		
		
		// Failures are reported only after cleanup and only when not cancelled; a successful run
		// never reaches this with error set.
		if (error && !mIsCancelled) {
			EmailTestResult result = new EmailTestResult();
			result.setHostName(hostName);
			result.setPort(port);
			result.setEmailSize(emailSize);
			result.setIsSecure(isSecure);
			result.setEmailAddressFrom(emailAddressFrom);
			result.setEmailAddressTo(emailAddressTo);
			result.setPingTime(mPingTime);
			result.setTotalTime(mTotalTime);
			result.setErrorCode(errorCode);
			
			mTestTask.emailThreadComplete(this,result);
		}

	}
	
	public long getPingTime() {
		return mPingTime;
	}
	
	/**
	 * Only raises the flag; a connect or read that is blocked keeps waiting until the socket
	 * returns or fails.
	 */
	public void cancel() {
		mIsCancelled = true;
	}
}
