package unnamed;

import javax.swing.text.html.HTMLEditorKit;

/**
 * The view factory that ViewFactoryEditorKit hands out: the standard HTML views.
 */
public class j extends HTMLEditorKit.HTMLFactory
{
    public j( HTMLEditorKit kit )
    {
    }
}
