package com.galvavo.alphaserver;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 *	Manages a list of all active Sessions from all client programs.
 */

public class Sessions
{
	private static final Logger log = Logger.getLogger(Sessions.class.getName());
	
	private static Sessions instance;

	private static Vector sessions;
    
	private static long timeoutMillis;

	private Sessions()
	{
		sessions = new Vector();
		// Timeout is read in seconds under the key "session.timout", default 120 s, i.e. 120000
		// ms.
		timeoutMillis = (1000 * Long.parseLong(AlphaServer.getServerProperties().getProperty("session.timout","120")));
	}



    /**
     * Not synchronized; the first call must happen before concurrent use or two instances could
     * set the static fields.
     */
    public static Sessions getInstance()
    {
		if (instance == null)
				instance = new Sessions();
		return instance;
	}



	public synchronized void addSession(final SessionDataset pSessionDataset)
	{
		log.entering(Sessions.class.getName(), "addSession");
		// Alte Session des gleichen Benutzers suchen.
		SessionDataset oldSession;
		for(Iterator it = sessions.iterator(); it.hasNext();)
		{
			oldSession = (SessionDataset)it.next();
			// Removes at most one old session of the same user and client, and only if it is
			// already inactive; active sessions of that user remain.
			if(oldSession.getUserId() == pSessionDataset.getUserId()
					&& oldSession.getClient() == pSessionDataset.getClient()
					&& !isActiveSession(oldSession))
			{
				log.finer("Old inactive session from user with id (" + pSessionDataset.getUserId() + ") found.");
				// Alte Session entfernen
				sessions.removeElement(oldSession);
				break;
			}
		}
		
		// Neue Session uebernehmen
		sessions.addElement(pSessionDataset);
		log.exiting(Sessions.class.getName(), "addSession");
	}



    public synchronized void updateSessions(long id)
    {
		long now = System.currentTimeMillis();

		for (int i=0; i<sessions.size(); i++)
		{
			SessionDataset obj = (SessionDataset) sessions.elementAt(i);
			// Refreshes only the named session, and only while it is active, so a session that
			// timed out or logged out stays inactive; all others older than 259200000 ms (3 × 24 ×
			// 3600 × 1000) are removed.
			if (obj.lSessionId == id && isActiveSession(obj))
				obj.setMillisToNow();
			else
				// Sessions unused for three days are dropped
				if ((obj.lMillis + 259200000L) < now)
					sessions.removeElementAt(i--);
		}
	}



	public static boolean isActiveSession(SessionDataset pSessionDataset)
	{
		if ((pSessionDataset.lMillis + timeoutMillis) > System.currentTimeMillis())
			return true;
		return false;
	}



	/**
	 * Returns the live vector, not a copy; callers iterate it without this object's lock.
	 */
	public Vector getSessions()
	{
		return sessions;
	}



	public synchronized Vector getActiveSessions()
	{
		Vector ret = new Vector();

		SessionDataset sd;
		for(Iterator it = sessions.iterator(); it.hasNext();)
		{
			sd = (SessionDataset)it.next();
			if(isActiveSession(sd))
				ret.addElement(sd);
		}

		return ret;
	}

	/**
	 * Returns null when no session has this id.
	 */
	public synchronized SessionDataset getSession(long sessionId)
	{
		SessionDataset sd;
		for(Iterator it = sessions.iterator(); it.hasNext();)
		{
			sd = (SessionDataset)it.next();
			if (sd.getSessionId() == sessionId)
				return sd;
		}
		return null;
	}



	public static long getTimeoutMillis()
	{
		return timeoutMillis;
	}

}
