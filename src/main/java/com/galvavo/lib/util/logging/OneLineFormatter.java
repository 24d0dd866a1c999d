/*
 * Formats each log record as one line: the record's date and time, the source class (or logger
 * name if the class is absent) and method, padded to column 100, a tab, the localized level name
 * and a colon padded to column 106, another tab, the message and a line separator, then the stack
 * trace of any attached throwable. The Date, MessageFormat and argument array are instance fields
 * reused on every call.
 */
package com.galvavo.lib.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class OneLineFormatter extends Formatter {
	public Date date = new Date();
	/**
	 * Built on the first call and kept, so the date and time styles come from the default locale
	 * at that moment.
	 */
	private MessageFormat messageFormat;
	private Object[] dateArgs = new Object[1];
	private String lineSeparator = System.getProperty("line.separator");
	
	public String format(LogRecord record) {
		StringBuffer sb = new StringBuffer();
		date.setTime(record.getMillis());		
		dateArgs[0] = date;
		StringBuffer text = new StringBuffer();
		if (messageFormat == null) {
			messageFormat = new MessageFormat("{0,date} {0,time}");
		}
		messageFormat.format(dateArgs, text, null);
		sb.append(text.toString());
		sb.append(" ");
		if (record.getSourceClassName() != null) {
			sb.append(record.getSourceClassName());
		} else {
			sb.append(record.getLoggerName());
		}
		if (record.getSourceMethodName() != null) {
			sb.append(" ");
			sb.append(record.getSourceMethodName());
		}
		int length;
		// Pads the prefix to 100 characters, e.g. a 60-character prefix gets 40 spaces; a longer
		// prefix is left as is and shifts the later columns.
		if ((length = sb.length()) < 100) {
			sb.append("                                                                                          ".substring(0,100-length));
		}
		sb.append("\t");
		String message = formatMessage(record);
		sb.append(record.getLevel().getLocalizedName());
		sb.append(":");
		// Same padding for the level field, up to 106 characters.
		if ((length = sb.length()) < 106) {
			sb.append("                                                                                          ".substring(0,106-length));
		}
		sb.append("\t");
		sb.append(message);
		sb.append(lineSeparator);
		// The stack trace follows the line separator, so it spans extra lines; any exception while
		// printing it is dropped and the line is still returned.
		if (record.getThrown() != null) {
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				sb.append(sw.toString());
			} catch (Exception ex) {
			}
		}
		return sb.toString();
	}

}
