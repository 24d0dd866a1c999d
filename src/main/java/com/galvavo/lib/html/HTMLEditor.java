package com.galvavo.lib.html;

import javax.swing.JEditorPane;

/**
 * An editor for HTML text, made through ViewFactoryEditorKit.
 */
public class HTMLEditor extends JEditorPane
{
    public HTMLEditor()
    {
        // Setting the kit here makes every later setText go through it.
        setEditorKit( new ViewFactoryEditorKit( this ) );
    }
}
