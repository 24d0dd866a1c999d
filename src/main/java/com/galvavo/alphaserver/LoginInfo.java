/*
 * Result of AuthorityPlugin.getSessionId: session id, password-expired flag and permissions, held
 * in public fields set by the constructor.
 */
package com.galvavo.alphaserver;

public class LoginInfo 
{
	public long lSessionId;
	public boolean fPasswordIsExpired;
	public long lPermissions;

	public LoginInfo( long lSessionId, boolean fPasswordIsExpired, long lPermissions ) 
	{
		this.lSessionId = lSessionId;
		this.fPasswordIsExpired = fPasswordIsExpired;
		this.lPermissions = lPermissions;
	}
}
