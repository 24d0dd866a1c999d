/*
 * Describes one login: its user, its client, a unique session id, the client's data version and
 * the time of last activity in lMillis. Sessions compares lMillis with its timeout to decide
 * whether the session is active. It also records in a bit set which numeric ids have been marked
 * done for this session.
 */
package com.galvavo.alphaserver;

import com.galvavo.libsi.util.Tools;

import java.util.logging.Logger;

public class SessionDataset
{
	private static final Logger log = Logger.getLogger(SessionDataset.class.getName());
	
	public final long lSessionId;
	public final long lUserId;
	public final long lClient;
	public long lMillis;
	
	private String dataVersionClient = "2.5.00";
	private IdBitSet pIdSet = new IdBitSet(64);

	public SessionDataset(long pUserId, long pClient, String pVersionClient)
	{
		lSessionId = Tools.getUniqueId();
		lUserId = pUserId;
		lClient = pClient;
		dataVersionClient = pVersionClient;
		setMillisToNow();
	}

	public void setMillisToNow()
	{
		lMillis = System.currentTimeMillis();
	}

	public void setSessionInactive()
	{
		// Backdating by exactly the timeout makes Sessions.isActiveSession (lMillis + timeout >
		// now) false at once; with the default 120 s, lMillis becomes now minus 120000 ms, yet the
		// entry stays listed until the three-day purge.
		lMillis = System.currentTimeMillis() - Sessions.getTimeoutMillis();
	}
	
	public long getSessionId()
	{
		return lSessionId;
	}

	public long getUserId()
	{
		return lUserId;
	}

	public long getClient()
	{
		return lClient;
	}

	public long getMillis()
	{
		return lMillis;
	}

	public void setPIdDone(long pPId)
	{
		pIdSet.set(pPId);
	}

	public boolean isPIdDone(long pPId)
	{
		log.entering(SessionDataset.class.getName(), "isPIdDone(.)", new Long(pPId));
		boolean bDone = pIdSet.get(pPId);
		log.exiting(SessionDataset.class.getName(), "isPIdDone(.)", new Boolean(bDone));
		return bDone;		
	}
	
	public String getDataVersionClient()
	{
		return dataVersionClient;
	}
}
