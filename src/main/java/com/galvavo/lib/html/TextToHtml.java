package com.galvavo.lib.html;

import com.galvavo.libsi.xml.Util;

/**
 * Convert a text to HTML paragraph
 */
public class TextToHtml
{
	/** an instance of the converter needed by the singleton pattern. */
	private static TextToHtml instance = null;

	/**
	 * Get a static instance of the converter
	 * @return   the instance
	 */
	public static TextToHtml getInstance()
	{
		if (instance == null)
		{
			instance = new TextToHtml();
		}
		return instance;
	}

	/**
	 * Convert a paragraph
	 * 
	 * @param plain   the paragraph
	 * @return        the converted paragraph
	 */
	public String convert(String plain)
	{
		int len = plain.length();
		int next = plain.indexOf("http://");
		int cur = 0;
		StringBuffer newStr = new StringBuffer(plain.length() + 100);

		newStr.append("<html><body>");

		while (next >= 0)
		{
			newStr.append(Util.toXml(plain.substring(cur, next)));
			cur = next;
			char c;
			// The first colon met is the one in "http:". A second, such as before a port, ends the
			// URL.
			boolean col = false;

			// scan to the first character that cannot belong to the URL
			for (++cur; cur < len; cur++)
			{
				c = plain.charAt(cur);

				if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')))
				{
					// simply next char
				}
				else if (c == '.')
				{
					// simply next char
				}
				else if (c == '#')
				{}
				else if (c == '-')
				{}
				else if (c == '/')
				{}
				else if (c == ':')
				{
					if (col)
					{
						break;
					}
					col = true;
				}
				else if (c == '?')
				{}
				else if (c == '=')
				{}
				else if (c == '&')
				{}
				else if (c == '%')
				{}
				else if (c == '_')
				{}
				else if (c == '+')
				{}
				else
				{
					break;
				}
			}

			String url = plain.substring(next, cur);

			if (url.endsWith(".") || url.endsWith("?") || url.endsWith("&") || url.endsWith("=") || url.endsWith("%"))
			{
				url = url.substring(0, url.length() - 1);
				--cur;
			}
			newStr.append("<a href=\"");
			newStr.append(Util.toXml(url));
			newStr.append("\">");
			newStr.append(Util.toXml(url));
			newStr.append("</a>");
			next = plain.indexOf("http://", cur);
		}

		newStr.append(Util.toXml(plain.substring(cur)));
		newStr.append("</body></html>");
		plain = newStr.toString();
		String breakStr = "\n";
		char cret = '\r';
		// Breaks are "\n" if any exist, else "\r". A carriage return right before "\n" ends up
		// after the inserted "<br>".
		int next_br = plain.indexOf("\n");

		if (next_br < 0)
		{
			next_br = plain.indexOf("\r");
			breakStr = "\r";
			cret = '\n';
		}
		if (next_br < 0)
		{
			return plain;
		}
		newStr = new StringBuffer(plain);
		// The "<html><body>" prefix keeps every break index above zero.
		while (next_br > 0)
		{
			// Skips "<br>" plus the break: 5 characters, or 6 with a preceding carriage return.
			int len_br = 5;

			if (newStr.charAt(next_br - 1) == cret)
			{
				--next_br;
				len_br = 6;
			}
			newStr.insert(next_br, "<br>");
			if ((next_br + len_br) < newStr.length())
			{
				next_br = newStr.indexOf(breakStr, next_br + len_br);
			}
			else
			{
				next_br = -1;
			}
		}

		int next_sp = newStr.indexOf("  ");
		if (next_sp < 0)
		{
			return newStr.toString();
		}
		// In a run of spaces, each space followed by another becomes "&nbsp;" and the last stays
		// plain, so "a   b" becomes "a&nbsp;&nbsp; b".
		while (next_sp > 0)
		{
			if (((next_sp + 1) < newStr.length()) && (newStr.charAt(next_sp + 1) == ' '))
			{
				newStr.deleteCharAt(next_sp);
				newStr.insert(next_sp, "&nbsp;");
			}
			next_sp = newStr.indexOf(" ", next_sp + 1);
		}
		return newStr.toString();
	}
}
