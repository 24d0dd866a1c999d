package com.galvavo.lib.html;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * An action that toggles the superscript attibute
 * on the selected conent.
 */
public final class SuperscriptAction extends StyledEditorKit.StyledTextAction
{
	/**
	 * Creates a new superscript action.
	 */
	public SuperscriptAction(HTMLEditor htmlEditor, String hotKey)
	{ 
		super(hotKey);
	}

	/**
	 * Performs the superscript action.
	 */
	public final void actionPerformed(ActionEvent ae)
	{
		JEditorPane editor = getEditor(ae);
		if (editor != null)
		{
			StyledEditorKit kit = getStyledEditorKit(editor);
			MutableAttributeSet attr = kit.getInputAttributes();
			// The state comes from the input attributes at the caret, so the toggle follows the
			// caret, not the whole selection.
			boolean superscript = StyleConstants.isSuperscript(attr);
			SimpleAttributeSet sas = new SimpleAttributeSet();
			StyleConstants.setSuperscript(sas, !superscript);
			// False merges the change, so other character styles stay.
			setCharacterAttributes(editor, sas, false);
		}
	}
}
