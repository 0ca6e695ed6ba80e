/*
 * Sends a feedback mail with a fixed subject and fixed addresses through GMailSender, using the
 * body given at construction.
 */
package com.jalnorio.sendmail;

import android.util.Log;

public class MailSenderUtil {

	public String body;

	public MailSenderUtil(String body) {
		this.body = body;
	}

	public void sendFeedBackEmail() {
		try {
			GMailSender sender = new GMailSender("sender@mail.example",
					"PASSWORD_PLACEHOLDER");

			sender.sendMail("学历在线", body, "sender@mail.example",
					"feedback@mail.example");

		} catch (Exception e) {
			// Any exception is only logged, so callers get no signal that sending failed.
			Log.e("SendMail", e.getMessage(), e);
		}

	}
}
