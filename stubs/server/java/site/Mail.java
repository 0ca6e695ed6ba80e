// Site stand-in: the mail server the feedback mail goes to (plain SMTP, no TLS, no AUTH); keeps every mail it receives.
package site;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class Mail {
	/** A received mail: the envelope and the message as sent (headers and body). */
	public static class Message {
		public String from;
		public final List<String> to = new ArrayList<>();
		public byte[] data;
	}

	private final List<Message> mails;
	private ServerSocket server;

	Mail(List<Message> mails) {
		this.mails = mails;
	}

	void listen(String host, int port, ExecutorService pool) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket c = server.accept();
					pool.execute(() -> session(c));
				} catch (Exception e) {
				}
			}
		});
	}

	void stop() {
		try {
			server.close();
		} catch (Exception e) {
		}
	}

	private void session(Socket c) {
		try (Socket sock = c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = c.getOutputStream();
			reply(out, "220 site.example SMTP stand-in");
			Message m = new Message();
			for (String line; (line = in.readLine()) != null;) {
				String cmd = (line.length() < 4 ? line : line.substring(0, 4)).toUpperCase();
				if (cmd.equals("EHLO") || cmd.equals("HELO") || cmd.equals("NOOP"))
					reply(out, "250 site.example");
				else if (cmd.equals("MAIL")) {
					m = new Message();
					m.from = address(line);
					reply(out, "250 OK");
				} else if (cmd.equals("RCPT")) {
					m.to.add(address(line));
					reply(out, "250 OK");
				} else if (cmd.equals("DATA")) {
					reply(out, "354 end with <CRLF>.<CRLF>");
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					for (String l; (l = in.readLine()) != null && !l.equals(".");)
						data.write(((l.startsWith(".") ? l.substring(1) : l) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					m.data = data.toByteArray();
					// DATA is accepted and the mail kept even when no MAIL or RCPT came before it
					// in the session, leaving from null and to empty, whereas an SMTP server that
					// follows the standard refuses DATA with an error reply when there are no
					// recipients.
					mails.add(m);
					reply(out, "250 OK");
				} else if (cmd.equals("RSET")) {
					m = new Message();
					reply(out, "250 OK");
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 bye");
					return;
				} else
					reply(out, "502 not implemented");
			}
		} catch (Exception e) {
		}
	}

	private static String address(String line) {
		return line.replaceAll(".*<([^>]*)>.*", "$1");
	}

	private static void reply(OutputStream out, String s) throws Exception {
		out.write((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
