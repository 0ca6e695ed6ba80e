/*
 * Builds one JavaMail Session at construction from SMTP defaults overlaid by any mail.smtp.*
 * system properties. The object itself is the Authenticator that hands over the stored user and
 * password when the server asks. sendMail then composes a UTF-8 plain-text message and sends it
 * through that session.
 */
package com.jalnorio.sendmail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 通过 SMTP 发送文本邮件。默认 smtp.gmail.com:465 (SSL)，系统属性 mail.smtp.* 可以改写这些设置。
 */
public class GMailSender extends Authenticator {
	private String user;
	private String password;
	private Session session;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "smtp.gmail.com");
		props.setProperty("mail.smtp.port", "465");
		props.setProperty("mail.smtp.ssl.enable", "true");
		props.setProperty("mail.smtp.auth", "true");
		// Copied after the defaults, so a system property with the same name wins.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("mail.smtp.")) {
				props.setProperty(name, System.getProperty(name));
			}
		}
		session = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * Synchronized, so sends through one instance go out one at a time.
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients)
			throws MessagingException {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		// recipients may list several addresses separated by commas.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		Transport.send(message);
	}
}
