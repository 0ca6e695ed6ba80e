/*
 * The mail is sent in the constructor: creating a MailSender sends body through GMailSender with a
 * fixed subject, sender and recipient.
 */
package com.jalnorio.sendmail;

import javax.mail.MessagingException;

/**
 * 把崩溃日志发到反馈邮箱，发送失败时抛出异常。
 */
public class MailSender {

	public MailSender(String body) throws MessagingException {
		new GMailSender("sender@mail.example", "PASSWORD_PLACEHOLDER").sendMail("崩溃日志", body,
				"sender@mail.example", "feedback@mail.example");
	}
}
