/*
 * An HTML editor kit that hands out a new EditorViewFactory, built around this kit, on every
 * getViewFactory call.
 */
package com.galvavo.lib.html;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Use an alternate view factory.
 */
public final class ViewFactoryEditorKit extends HTMLEditorKit
{

	public ViewFactoryEditorKit(HTMLEditor htmlEditor)
	{ super();
	}


	public final ViewFactory getViewFactory()
	{
		return new EditorViewFactory(this);
	}
	

}
