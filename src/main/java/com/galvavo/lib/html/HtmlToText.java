/*
 * Turns HTML into plain text with Swing's HTML parser: getText feeds the input through a
 * ParserDelegator callback that appends text found outside the head and emits line breaks, tabs or
 * a dashed rule for br, p, hr, div, tr and td. Input in which the parser finds no tag written in
 * the source is returned as given. convert wraps getText, retrying once with charset declarations
 * ignored, and on a second failure falls back to stripMarkup, a tokenizer pass that swaps tags and
 * entities using the static tags table. The converter is a lazily built singleton, so its parsed
 * and inHead flags are shared by every call on it.
 */
package com.galvavo.lib.html;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * convert an HTML paragraph to plain text.
 */
public class HtmlToText
{
	public static final String LSEP = System.getProperty("line.separator");

	/**
	 * Created by the first getInstance call, which also runs the constructor that fills the static
	 * tags table.
	 */
	private static HtmlToText instance = null;

	/**
	 * Replacement text for stripMarkup, keyed by lowercase tag name (closing tags carry a leading
	 * slash) or entity name; a name missing from the table makes stripMarkup drop the whole token.
	 */
	private static Hashtable tags = new Hashtable(400);

	/**
	 * Set when the parser reports a tag written in the input; getText clears it before each parse
	 * and returns the input unchanged if it is still false afterwards.
	 */
	private boolean parsed = false;

	/**
	 * True between the head start and end tags, so handleText discards the title and any other
	 * head text.
	 */
	private boolean inHead = false;

	private HtmlToText()
	{
		// br and p become line breaks in the fallback; nearly every other tag maps to empty text,
		// so the tag vanishes while the text after it stays.
		tags.put("br", LSEP);
		tags.put("p", LSEP + LSEP);
		tags.put("/p", "");
		tags.put("tr", LSEP);
		tags.put("/tr", "");

		tags.put("a", "");
		tags.put("/a", "");
		tags.put("b", "");
		tags.put("/b", "");
		tags.put("body", "");
		tags.put("/body", "");
		tags.put("div", "");
		tags.put("/div", "");
		tags.put("!doctype", "");
		tags.put("font", "");
		tags.put("/font", "");
		tags.put("h1", "");
		tags.put("/h1", "");
		tags.put("head", "");
		tags.put("/head", "");
		tags.put("html", "");
		tags.put("/html", "");
		tags.put("img", "");
		tags.put("/img", "");
		tags.put("li", "");
		tags.put("/li", "");
		tags.put("meta", "");
		tags.put("/meta", "");
		tags.put("ol", "");
		tags.put("/ol", "");
		tags.put("script", "");
		tags.put("/script", "");
		tags.put("span", "");
		tags.put("/span", "");
		tags.put("style", "");
		tags.put("/style", "");
		tags.put("table", "");
		tags.put("/table", "");
		tags.put("td", "");
		tags.put("/td", "");
		tags.put("title", "");
		tags.put("/title", "");
		// put replaces the earlier value, so from here on tr and /tr are mapped to the empty
		// string.
		tags.put("tr", "");
		tags.put("/tr", "");
		tags.put("u", "");
		tags.put("/u", "");
		tags.put("ul", "");
		tags.put("/ul", "");

		// entities
		tags.put("nbsp", " ");
		tags.put("auml", "ä");
		tags.put("ouml", "ö");
		tags.put("uuml", "ü");

		tags.put("area", "");
		tags.put("/area", "");
		tags.put("base", "");
		tags.put("/base", "");
		tags.put("basefront", "");
		tags.put("/basefront", "");
		tags.put("blockquote", "");
		tags.put("/blockquote", "");
		tags.put("button", "");
		tags.put("/button", "");
		tags.put("center", "");
		tags.put("/center", "");
		tags.put("code", "");
		tags.put("/code", "");
		tags.put("form", "");
		tags.put("/form", "");
		tags.put("frame", "");
		tags.put("/frame", "");
		tags.put("frameset", "");
		tags.put("/frameset", "");
		tags.put("h2", "");
		tags.put("/h2", "");
		tags.put("h3", "");
		tags.put("/h3", "");
		tags.put("h4", "");
		tags.put("/h4", "");
		tags.put("h5", "");
		tags.put("/h5", "");
		tags.put("h6", "");
		tags.put("/h6", "");
		tags.put("hr", "");
		tags.put("/hr", "");
		tags.put("input", "");
		tags.put("/input", "");
		tags.put("label", "");
		tags.put("/label", "");
		tags.put("menu", "");
		tags.put("/menu", "");
		tags.put("noframes", "");
		tags.put("/noframes", "");
		tags.put("noscript", "");
		tags.put("/noscript", "");
		tags.put("optgroup", "");
		tags.put("/optgroup", "");
		tags.put("option", "");
		tags.put("/option", "");
		tags.put("param", "");
		tags.put("/param", "");
		tags.put("select", "");
		tags.put("/select", "");
		tags.put("tbody", "");
		tags.put("/tbody", "");
		tags.put("textarea", "");
		tags.put("/textarea", "");
		tags.put("th", "");
		tags.put("/th", "");
		tags.put("var", "");
		tags.put("/var", "");

		tags.put("abbr", "");
		tags.put("/abbr", "");
		tags.put("acronym", "");
		tags.put("/acronym", "");
		tags.put("address", "");
		tags.put("/address", "");
		tags.put("applet", "");
		tags.put("/applet", "");
		tags.put("bdo", "");
		tags.put("/bdo", "");
		tags.put("big", "");
		tags.put("/big", "");
		tags.put("caption", "");
		tags.put("/caption", "");
		tags.put("cite", "");
		tags.put("/cite", "");
		tags.put("col", "");
		tags.put("/col", "");
		tags.put("colgroup", "");
		tags.put("/colgroup", "");
		tags.put("dd", "");
		tags.put("/dd", "");
		tags.put("del", "");
		tags.put("/del", "");
		tags.put("dfn", "");
		tags.put("/dfn", "");
		tags.put("dir", "");
		tags.put("/dir", "");
		tags.put("dl", "");
		tags.put("/dl", "");
		tags.put("dt", "");
		tags.put("/dt", "");
		tags.put("em", "");
		tags.put("/em", "");
		tags.put("fieldset", "");
		tags.put("/fieldset", "");
		tags.put("i", "");
		tags.put("/i", "");
		tags.put("iframe", "");
		tags.put("/iframe", "");
		tags.put("ins", "");
		tags.put("/ins", "");
		tags.put("insindex", "");
		tags.put("/insindex", "");
		tags.put("kbd", "");
		tags.put("/kbd", "");
		tags.put("legend", "");
		tags.put("/legend", "");
		tags.put("link", "");
		tags.put("/link", "");
		tags.put("map", "");
		tags.put("/map", "");
		tags.put("object", "");
		tags.put("/object", "");
		tags.put("pre", "");
		tags.put("/pre", "");
		tags.put("q", "");
		tags.put("/q", "");
		tags.put("s", "");
		tags.put("/s", "");
		tags.put("samp", "");
		tags.put("/samp", "");
		tags.put("small", "");
		tags.put("/small", "");
		tags.put("strike", "");
		tags.put("/strike", "");
		tags.put("strong", "");
		tags.put("/strong", "");
		tags.put("sub", "");
		tags.put("/sub", "");
		tags.put("sup", "");
		tags.put("/sup", "");
		tags.put("tfoot", "");
		tags.put("/tfoot", "");
		tags.put("thead", "");
		tags.put("/thead", "");
		tags.put("tt", "");
		tags.put("/tt", "");
	}

	/**
	 * Reads the flag from the given converter; the parser callback passes HtmlToText.this to reach
	 * the outer instance's inHead.
	 */
	public boolean isInHead(HtmlToText html2TextConverter)
	{ return html2TextConverter.inHead;
	}

	/**
	 * Gets a static instance of the converter.
	 * 
	 * @return   the instance
	 */
	public static HtmlToText getInstance()
	{
		// Lazy creation on the first call; later calls return the same converter and reuse the
		// already filled table.
		if (instance == null)
		{
			instance = new HtmlToText();
		}
		return instance;
	}

	/**
	 * An unelegant algorithm for converting imperfect Html in case errors occur.
	 * <p>
	 * @param s    the text
	 * @param ds   the start delimiters
	 * @param de   the end delimiter
	 * @return     the stripped text
	 */
	private static String stripMarkup(String s, String ds, char de)
	{
		// The tokenizer drops delimiter characters, so each token after the first starts just past
		// a '<' or '&' and holds a name up to de followed by ordinary text.
		StringTokenizer t = new StringTokenizer(s, ds);
		StringBuffer buff = new StringBuffer(s.length());

		while (t.hasMoreTokens())
		{
			String token = t.nextToken();

			int pos = token.indexOf(de);

			// A token with no end delimiter, such as text before the first tag, is copied
			// unchanged.
			if (pos < 0)
			{
				buff.append(token);
			}
			else
			{
				String tmpToken = token.substring(0, pos);
				int l = tmpToken.length();

				// Only the first 12 characters are examined when looking for the name.
				if (l > 12)
				{
					tmpToken = tmpToken.substring(0, 12);
				}

				String lcTok = tmpToken.toLowerCase();
				// A space ends the name before any attributes, e.g. 'a href=x>link' yields the
				// name 'a'.
				int pos1 = lcTok.indexOf(' ');

				if ((pos1 < 0) || (pos1 > pos))
				{
					pos1 = pos;
				}

				// Comments are dropped together with any text that follows the '>' in the same
				// token.
				if (lcTok.startsWith("!--"))
				{
					continue;
				}

				// Reached when no space lies in the first 12 characters and the end delimiter
				// comes later; the token is then kept whole, name included.
				if (pos1 > lcTok.length())
				{
					buff.append(token);

				}
				else
				{
					lcTok = lcTok.substring(0, pos1);

					// For a known name, its replacement plus the text after de is kept, e.g. '/b>
					// there' gives ' there' and 'nbsp;b' gives ' b'; an unknown name loses the
					// whole token.
					String newS = (String)tags.get(lcTok);
					if (newS != null)
					{
						buff.append(newS + token.substring(pos + 1));
					}
				}
			}
		}

		return buff.toString();
	}

	/**
	 * Converts to text.
	 * @param h
	 * @param ignoreCharset
	 * @return               the text
	 * @throws IOException
	 * @throws BadLocationException
	 */
	public String getText(String h, boolean ignoreCharset)
	throws IOException, BadLocationException
	{ final StringBuffer buffer = new StringBuffer(1000);

		ParserDelegator pd = new ParserDelegator();
		StringReader reader = new StringReader(h);

		HTMLEditorKit.ParserCallback pc = new HTMLEditorKit.ParserCallback()
		{
			// text inside the head is skipped
			public final void handleText(char[] text, int pos)
			{if (!isInHead(HtmlToText.this))  buffer.append(text);
			}
			
			// br and hr arrive as simple tags; hr becomes a dashed line followed by a line break.
			public final void handleSimpleTag(HTML.Tag t,
					MutableAttributeSet attrs, int pos)
			{
				// a tag written in the input, not one the parser implies, makes the input markup
				if (attrs.getAttribute(IMPLIED) == null) parsed = true;
				if (t.toString().equals("br"))
				{
					parsed = true;
					buffer.append(LSEP);
				}
				else if (t.toString().equals("hr"))
				{
					parsed = true;
					buffer.append("------------------------------------------------------" + LSEP);
				}
			}

			public final void handleStartTag(HTML.Tag t,
					MutableAttributeSet attrs, int pos)
			{
				if (attrs.getAttribute(IMPLIED) == null) parsed = true;
				// A p start tag adds two separators before the paragraph text, leaving a blank
				// line.
				if (t.toString().equals("p"))
				{
					parsed = true;
					buffer.append(LSEP + LSEP);
				}
				else if (t.toString().equals("head"))
				{
					inHead = true;
				}
			}
			public final void handleEndTag(HTML.Tag t, int pos)
			{
				// div and tr ends break the line and each td end adds a tab, so table rows come
				// out as tab-separated lines.
				if (t.toString().equals("div"))
				{
					parsed = true;
					buffer.append(LSEP);
				}
				else if (t.toString().equals("tr"))
				{
					parsed = true;
					buffer.append(LSEP);
				}
				else if (t.toString().equals("td"))
				{
					parsed = true;
					buffer.append('\t');
				}
				else if (t.toString().equals("head"))
				{
					inHead = false;
				}
			}
		};

		// Reset before parsing. Any tag written in the input sets it; input without one is plain
		// text and is returned unchanged.
		parsed = false;
		// With ignoreCharset false, the parser may throw ChangedCharSetException at a charset
		// declaration; convert catches it and retries with true.
		pd.parse(reader, pc, ignoreCharset);
		// Plain text such as 'a < b' yields only tags the parser implies, so it is returned
		// exactly as given.
		if (!parsed) return h;

		return buffer.toString();
	}

	/**
	 * Converts a Html string to text.
	 * 
	 * @param h   the paragraph
	 * @return   the converted string
	 */
	public String convert(String h)
	{
		String resultStr = null;
		try
		{
			// convert using the Java lib
			resultStr = getText(h, false);
		}
		catch (Exception e)
		{ try {
			// The second attempt ignores the charset declaration.
			resultStr = getText(h, true);
		} catch (Exception e1)
			{e1.printStackTrace();
				System.err.println(h);
				// convert if Java lib does not understand
				String s1 = stripMarkup(h, "<", '>');
				// Runs after the tag pass, e.g. '<p>a&auml;b' becomes two separators, then 'a',
				// 'ä', 'b'.
				resultStr = stripMarkup(s1, "&", ';');
			}
		}
		return resultStr;
	}
}
