/*
 * Scores a mail message against a fixed list of substring rules. The constructor fills the list,
 * and isSpam tests each rule against either the subject or the given text, returning the result of
 * the last rule that matched, or -1.0 when none did.
 */
package com.galvavo.alphaserver.emailrulefilter;

import com.galvavo.alphaserver.IConstants;
import com.galvavo.alphaserver.ISpamFilter;
import com.galvavo.lib.sql.DBConnection;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;

public class RuleFilter implements IConstants, ISpamFilter {

  private final static Logger logger;
  
  /**
   * Order matters: a later matching rule overwrites the result of an earlier one.
   */
  public Vector rules;

  static {
    logger = Logger.getLogger(RuleFilter.class.getName());
  }
  
  // ------------------------------------------------------------------------------- RuleFilter
  public RuleFilter(DBConnection oconn) {
    // The connection argument is not read; both rules test the subject (place 2) and give 0.0 on a
    // match.
    rules = new Vector();
    rules.addElement(new Rule(2, 1, "** AlphaAgent" , 0.0));
    rules.addElement(new Rule(2, 1, "**** Bestell"  , 0.0));
  }
  
  // --------------------------------------------------------------------------------- isSpam
  public double isSpam(Message msg, String text) {
    logger.entering(RuleFilter.class.getName(), "isSpam()");
    Rule oRule;
    String s = null; 
    double dRet = -1.0;
    // If reading the subject fails, s stays null and the method returns -1.0 without testing any
    // rule.
    try { s = msg.getSubject(); } catch (MessagingException e) { e.printStackTrace(); }
  
    // An empty subject also skips place-4 rules; e.g. subject "Re: ** AlphaAgent" returns 0.0,
    // "Hello" returns -1.0.
    if (s != null && s.length() > 0) {
      for ( Iterator ri = rules.iterator(); ri.hasNext(); ) {
        oRule = (Rule) ri.next();
        // place 2 matches the subject, place 4 the message text
        switch (oRule.getPlace()) {
          case 2: if (s.indexOf(oRule.getStr()) >= 0) {
                                dRet = oRule.getResult();
                              }
                              break;
          // text must be non-null whenever a place-4 rule is in the list.
          case 4:    if (text.indexOf(oRule.getStr()) >= 0) {
                                dRet = oRule.getResult();
                              }
                              break;
        }
      }
    }
    logger.exiting(RuleFilter.class.getName(), "isSpam()", new Double(dRet));
    return dRet;
  }

  // ----------------------------------------------------------------------------- learnAsThread
  public Thread learnAsThread(Message oMsg, String oText, boolean bSpam, int place) {
    return null;
  }
}
