/*
 * Declares no constants or methods; implementing it adds nothing to a class.
 */
package com.galvavo.lib.application.alphaagent;

public interface IFolderConstants
{
}
