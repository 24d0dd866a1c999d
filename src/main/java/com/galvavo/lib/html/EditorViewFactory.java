package com.galvavo.lib.html;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The view factory that ViewFactoryEditorKit hands out: the standard HTML views.
 */
public class EditorViewFactory extends HTMLEditorKit.HTMLFactory
{
    /**
     * The kit is not kept; the views come from HTMLFactory unchanged.
     */
    public EditorViewFactory( HTMLEditorKit kit )
    {
    }
}
