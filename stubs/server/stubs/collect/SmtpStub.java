/*
 * SMTP stand-in for the SDK's e-mail test (scriptprocessor/tasks/emailtest/EmailThread), run on this machine. It holds
 * the conversation that code holds: greeting, HELO, AUTH LOGIN with user name and password lines (secure tests),
 * MAIL FROM, RCPT TO, DATA, the message up to the line ".", QUIT. The client sends all of it before it reads the
 * replies, so each reply is written as its command is read; EmailThread reads them up to the "221" reply to QUIT.
 * Each message is kept with its envelope and the decoded AUTH LOGIN lines.
 */
package stubs.collect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class SmtpStub {

	/** One message as received. */
	public static final class Message {
		public String helo;
		public String user;
		public String password;
		public String from;
		public String to;
		public final List<String> lines = new ArrayList<String>();

		/** The message's body (after the blank line that ends the headers), line breaks removed. */
		public String body() {
			StringBuilder sb = new StringBuilder();
			boolean inBody = false;
			for (String line : lines) {
				if (inBody) {
					sb.append(line);
				} else if (line.isEmpty()) {
					inBody = true;
				}
			}
			return sb.toString();
		}
	}

	private final ServerSocket server;
	private final List<Message> messages = new ArrayList<Message>();

	private SmtpStub(int port) throws IOException {
		server = new ServerSocket(port);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					converse(s);
				} catch (IOException e) {
					// closed by stop(), or the client went away
				}
			}
		}, "smtp-stub");
		t.setDaemon(true);
		t.start();
	}

	/** Starts the stand-in on the given port (0 = any free port). */
	public static SmtpStub start(int port) throws IOException {
		return new SmtpStub(port);
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** The messages received so far, oldest first. */
	public synchronized List<Message> messages() {
		return new ArrayList<Message>(messages);
	}

	private void converse(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		OutputStream out = s.getOutputStream();
		reply(out, "220 localhost ESMTP stand-in");
		Message m = new Message();
		String auth = null;
		boolean data = false;
		for (String line; (line = in.readLine()) != null; ) {
			String cmd = line.toUpperCase();
			if (data) {
				if (line.equals(".")) {
					data = false;
					synchronized (this) {
						messages.add(m);
					}
					reply(out, "250 2.0.0 Ok: queued as " + messages().size());
				} else {
					m.lines.add(line.startsWith("..") ? line.substring(1) : line);
				}
			} else if ("user".equals(auth)) {
				m.user = decode(line);
				auth = "password";
				reply(out, "334 UGFzc3dvcmQ6");
			} else if ("password".equals(auth)) {
				m.password = decode(line);
				auth = null;
				// Any user name and password are accepted here, unlike a real server, which checks
				// them and can refuse with a 535 reply.
				reply(out, "235 2.7.0 Authentication successful");
			} else if (cmd.startsWith("HELO") || cmd.startsWith("EHLO")) {
				m.helo = line.substring(4).trim();
				reply(out, "250 localhost");
			} else if (cmd.startsWith("AUTH LOGIN")) {
				auth = "user";
				reply(out, "334 VXNlcm5hbWU6");
			} else if (cmd.startsWith("MAIL FROM:")) {
				m.from = address(line);
				reply(out, "250 2.1.0 Sender accepted");
			} else if (cmd.startsWith("RCPT TO:")) {
				// Each RCPT TO overwrites the recipient, so only the last one is kept, unlike a
				// real SMTP server, which accepts several recipients for one message.
				m.to = address(line);
				reply(out, "250 2.1.5 Recipient accepted");
			} else if (cmd.equals("DATA")) {
				data = true;
				reply(out, "354 End data with <CR><LF>.<CR><LF>");
			} else if (cmd.equals("QUIT")) {
				reply(out, "221 2.0.0 Bye");
				return;
			} else {
				reply(out, "502 5.5.2 Command not recognised");
			}
		}
	}

	/** Writes one reply; the client may already have closed after the reply it waits for. */
	private static void reply(OutputStream out, String text) {
		try {
			out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			// the client has what it needed
		}
	}

	private static String address(String line) {
		int lt = line.indexOf('<');
		int gt = line.lastIndexOf('>');
		return lt >= 0 && gt > lt ? line.substring(lt + 1, gt) : line.substring(line.indexOf(':') + 1).trim();
	}

	private static String decode(String line) {
		try {
			return new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return line;
		}
	}
}
