/*
 * Declares no constants or methods; AdminSQLPlugin lists it among its interfaces.
 */
package com.galvavo.libalphasi;

public interface IAlphaConstants
{
}
