package com.galvavo.alphaserver;

/**
 * Plugin that manages logins and sessions.
 */
public interface AuthorityPlugin
{
	public LoginInfo getSessionId( String login, String password, String client, String ip );
    /**
     * Returns -1 for an unknown session; AlphaServerThread relies on this.
     */
    public long getClient( long sessionId );
    public long getUserId( long sessionId );
}
