/*
 * Spam rating contract: isSpam scores a message from 0.0 (ham) to 1.0 (spam), or -1.0 for no
 * rating, and learnAsThread trains on a message, with insertOrMove taking INSERT or MOVE.
 */
package com.galvavo.alphaserver;

import javax.mail.Message;

public interface ISpamFilter 
{
	public final static double NORATING		= -1.0;
	public final static double DEFINITIVLY_HAM	= 0.0;
	public final static double PROBABILITY_HAM	= 0.01;
	public final static double PROBABILITY_NEUTRAL	= 0.5;
	public final static double PROBABILITY_SPAM	= 0.99;
	public final static double DEFINITIVLY_SPAM = 1.0;

	public final static int INSERT	= 0;
	public final static int MOVE	= 1;
	
	public abstract double isSpam( Message message, String mailId );
	public abstract Thread learnAsThread( Message message, String mailId, boolean definitivelySpam, int insertOrMove );
}
