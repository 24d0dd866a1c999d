// The library in short. Run after the build:  java -cp target/alphaserver/bin/alphaserver.jar Example.java

import com.galvavo.lib.html.HTMLEditor;
import com.galvavo.lib.html.HtmlToText;
import com.galvavo.lib.html.SubscriptAction;
import com.galvavo.lib.html.TextToHtml;
import com.galvavo.lib.mail.Util;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Prints three demonstrations in turn: plain text converted to HTML and back, a mail message
 * turned into a string and read back, and a subscript applied to a selection in the HTML editor.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Set first, before any Swing component is made, so that the editor further down can be
        // built on a machine without a display.
        System.setProperty("java.awt.headless", "true");

        String html = TextToHtml.getInstance().convert("Docs at http://example.com/docs.\nSee you  there");
        System.out.println(html);
        System.out.println(HtmlToText.getInstance().convert(html));

        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
        mail.setFrom(new InternetAddress("anna@example.com"));
        mail.setSubject("Meeting");
        mail.setText("See you at 10.");
        // The message is turned into a string and parsed back, so the line printed next shows the
        // subject, sender and text as read back.
        Message back = Util.stringToMessage(Util.messageToString(mail));
        System.out.println(back.getSubject() + " from " + back.getFrom()[0] + ": " + back.getContent());

        HTMLEditor editor = new HTMLEditor();
        editor.setText("<html><body>H2O</body></html>");
        // Selection offsets count the document's content, not the HTML source, so the '2' is
        // looked up in the document's text rather than in the string given to setText.
        int two = editor.getDocument().getText(0, editor.getDocument().getLength()).indexOf('2');
        editor.select(two, two + 1);
        // actionPerformed is called directly with a made-up event, as a menu or key binding would,
        // so the action works on the selection made just before.
        new SubscriptAction(editor, "subscript").actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "subscript"));
        System.out.println(editor.getText());
    }
}
