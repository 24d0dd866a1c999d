/*
 * Holds a message and its priority, which setMessage sets together and the getters read back.
 */
package com.galvavo.alphaserver;

public class ServerEvent
{
	private String message;
	private int priority;
	
	public int getPriority()
	{
		return priority;
	}

	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String pMessage, int pPriority)
	{
		message = pMessage;
		priority = pPriority;
	}
	
}
