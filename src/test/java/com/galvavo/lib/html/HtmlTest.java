/*
 * Tests the conversions between HTML and plain text and the editor's sub- and superscript actions.
 * HtmlToText is checked on block layout and inline tags, and its private static stripMarkup
 * fallback is reached by reflection; TextToHtml is checked on link detection, escaping, line
 * breaks and runs of spaces; HTMLEditor is checked on toggling subscript and setting superscript
 * on one selected character.
 */
package com.galvavo.lib.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class HtmlTest {
    static final String LSEP = HtmlToText.LSEP;

    @Test
    public void htmlToTextLaysOutBlocksAndDropsTheHead() {
        String text = HtmlToText.getInstance().convert("<html><head><title>Title</title></head><body><p>Hello<br>World</p>"
                + "<table><tr><td>a</td><td>b</td></tr></table><hr><div>x</div></body></html>");
        // Expected trace: the head and its title vanish, the paragraph opens with two separators,
        // br gives one, the table follows World with no break and ends each cell with a tab and
        // the row with a separator, hr becomes a line of dashes, and div ends with a separator.
        assertEquals(LSEP + LSEP + "Hello" + LSEP + "Worlda\tb\t" + LSEP + "------------------------------------------------------" + LSEP + "x" + LSEP, text);
    }

    @Test
    public void htmlToTextDropsInlineTagsAndKeepsPlainText() {
        assertEquals("bold and link", HtmlToText.getInstance().convert("<b>bold</b> and <a href=\"x\">link</a>"));
        // Input without tags comes back unchanged, including its newline and double space.
        assertEquals("plain\ntext  as is", HtmlToText.getInstance().convert("plain\ntext  as is"));
    }

    /** The fallback for markup the parser cannot take: tags and entities replaced from the table, unknown ones dropped. */
    @Test
    public void stripMarkup() throws Exception {
        HtmlToText.getInstance();
        Method strip = HtmlToText.class.getDeclaredMethod("stripMarkup", String.class, String.class, char.class);
        strip.setAccessible(true);
        // The b and /b tags map to nothing, so only their text stays.
        assertEquals("axy", strip.invoke(null, "a<b>x</b>y", "<", '>'));
        assertEquals("one" + LSEP + LSEP + "two" + LSEP + "three", strip.invoke(null, "one<p class=\"x\">two<br>three", "<", '>'));
        // Once an unknown tag is met, the expected result keeps only the text before it.
        assertEquals("kept", strip.invoke(null, "kept<blink>dropped<!-- note -->also dropped", "<", '>'));
        // With & and ; as delimiters the same routine replaces entities: nbsp becomes a space and
        // auml becomes ä.
        assertEquals("a b\u00e4", strip.invoke(null, "a&nbsp;b&auml;", "&", ';'));
    }

    @Test
    public void textToHtmlMakesLinksBreaksAndSpaces() {
        // The trailing period is left outside the link, the newline becomes <br> plus a newline,
        // and three spaces become two &nbsp; and one space.
        assertEquals("<html><body>See <a href=\"http://example.com/a?b=1\">http://example.com/a?b=1</a>.<br>\nBye&nbsp;&nbsp; now</body></html>",
                TextToHtml.getInstance().convert("See http://example.com/a?b=1.\nBye   now"));
    }

    @Test
    public void textToHtmlEscapesMarkupCharacters() {
        // The & inside the URL is escaped both in the href and in the link text.
        assertEquals("<html><body>a &lt; b &amp; c &gt; d <a href=\"http://x.example/?a=1&amp;b=2\">http://x.example/?a=1&amp;b=2</a></body></html>",
                TextToHtml.getInstance().convert("a < b & c > d http://x.example/?a=1&b=2"));
    }

    @Test
    public void theLinkScanEnds() {
        TextToHtml t = TextToHtml.getInstance();
        // at a character that cannot belong to a URL
        assertEquals("<html><body>(<a href=\"http://a.example/x_y\">http://a.example/x_y</a>)</body></html>", t.convert("(http://a.example/x_y)"));
        // at a second colon
        assertEquals("<html><body><a href=\"http://host\">http://host</a>:8080/p</body></html>", t.convert("http://host:8080/p"));
        // before one trailing ?, &, = or %
        assertEquals("<html><body>Ask <a href=\"http://a.example/q\">http://a.example/q</a>?</body></html>", t.convert("Ask http://a.example/q?"));
    }

    @Test
    public void subAndSuperscriptToggleOnTheSelection() throws Exception {
        HTMLEditor editor = new HTMLEditor();
        editor.setText("<html><body>H2O</body></html>");
        assertTrue(editor.getEditorKit().getViewFactory() instanceof EditorViewFactory);
        StyledDocument doc = (StyledDocument) editor.getDocument();
        int two = doc.getText(0, doc.getLength()).indexOf('2');

        editor.select(two, two + 1);
        new SubscriptAction(editor, "subscript").actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "subscript"));
        assertTrue(StyleConstants.isSubscript(doc.getCharacterElement(two).getAttributes()));
        assertFalse(StyleConstants.isSubscript(doc.getCharacterElement(two + 1).getAttributes()));
        assertTrue(editor.getText().contains("H<sub>2</sub>O"));

        editor.select(two, two + 1);
        // Running the subscript action again on the same selection removes the subscript.
        new SubscriptAction(editor, "subscript").actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "subscript"));
        assertFalse(StyleConstants.isSubscript(doc.getCharacterElement(two).getAttributes()));

        editor.select(two, two + 1);
        new SuperscriptAction(editor, "superscript").actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "superscript"));
        assertTrue(editor.getText().contains("H<sup>2</sup>O"));
    }
}
