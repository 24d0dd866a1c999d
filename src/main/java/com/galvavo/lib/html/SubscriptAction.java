package com.galvavo.lib.html;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * An action that toggles the subscript attibute
 * on the selected conent.
 */
public final class SubscriptAction extends StyledEditorKit.StyledTextAction
{
	/** Creates a new subscript action. */
	public SubscriptAction(HTMLEditor htmlEditor, String hotKey)
	{ super(hotKey);
	}

	/** Performs the subscript action. */
	public final void actionPerformed(ActionEvent ae)
	{
		JEditorPane editor = getEditor(ae);
		if (editor != null)
		{
			StyledEditorKit kit = getStyledEditorKit(editor);
			MutableAttributeSet attr = kit.getInputAttributes();
			// The state comes from the caret's input attributes, so mixed selections toggle by
			// what the caret shows.
			boolean subscript = StyleConstants.isSubscript(attr);
			SimpleAttributeSet sas = new SimpleAttributeSet();
			StyleConstants.setSubscript(sas, !subscript);
			// False merges rather than replaces, keeping other character styles.
			setCharacterAttributes(editor, sas, false);
		}
	}
}
