package com.galvavo.lib.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * Eine Reihe statischer Hilfsmethoden
 * 
 */
public class Util {


	/**
	 * Uebersetzt Message Objekt in einen String
	 * 
	 * @param message
	 *            convertierendes Mail Message-Objekt
	 * @return String
	 */
	public static String messageToString(Message message) {
		// The message is fully serialized into memory before conversion, so the whole message must
		// fit in memory.
		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			message.writeTo(bos);
			// Uses the platform default charset, the same one stringToMessage uses with
			// getBytes(), so both match only on the same JVM setup.
			String s = bos.toString();
			bos.close();
			return s;

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is only printed, and the result is null; callers must check for null.
			return null;
		}
	}


	/**
	 * Uebersetzt einen String in ein Mail Message-Objekt
	 * 
	 * @param s
	 *            Convertierender String
	 * @return convertiertes Mail Message-Objekt
	 */
	public static Message stringToMessage(String s) {

		Message msg = null;

		try {
			InputStream is = new ByteArrayInputStream(s.getBytes());
			msg = new MimeMessage(null, is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null if parsing fails, since the exception is only printed.
		return msg;
	}
}
