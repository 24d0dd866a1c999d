/*
 * Shared constants for the agent: title strings, build-time flags, numeric operation mode codes,
 * wait and storage-list flags, and data-set access levels. Because the interface extends
 * IAlphaConstants, any class implementing it sees both sets of constants unqualified.
 */
package com.galvavo.libalphasi;

public interface Constants extends IAlphaConstants {
  String TITLE = "AlphaAgent 4.0.05.110502";  
	String COPYRIGHT = "(c) 2005-2011 Example Software Studio";
	String WEBSITE = "www.vendor.example";

  /**
   * Interface fields are implicitly static final, so code branching on these flags is fixed when
   * it is compiled.
   */
  boolean FORCE_MODE240X320 = false;
  boolean PDA_TEST=false;
  boolean LOCAL_TEST=false;
  

  
  int MODE_READ = 1;
  int MODE_READDATASET = 2;
  int MODE_READALL = 3;
  int MODE_READNEW = 4;
  int MODE_CHECK = 5;
  int MODE_READATTENDEES = 6;
  int MODE_READATTACHMENT = 7;
  int MODE_TRIGGERFETCH = 8;
  int MODE_READMAILSOURCE = 9;
  /**
   * Shares the value 10 with MODE_INSERT, so a mode of 10 cannot tell the two apart.
   */
  int MODE_FIRSTWRITEACTION = 10;
  int MODE_INSERT = 10;
  int MODE_INSERT_NEWGROUPMEMBER_DATA = 11;
  /**
   * Update codes use their own ranges (200 to 204, 250, 300 and 301) apart from the small
   * sequence; that sequence skips 12 and 13 and resumes at 14.
   */
  int MODE_UPDATE = 200;
  int MODE_UPDATE_CATEGORY = 201;
  int MODE_UPDATE_CATEGORY_WITH_ATTENDEES = 202;
  int MODE_UPDATE_CATEGORY_ALL = 203;
  int MODE_UPDATE_CATEGORY_ALL_WITH_ATTENDEES = 204;
  
  int MODE_UPDATE_WITH_ATTENDEES = 250;
  int MODE_UPDATE_DONE = 300;
  int MODE_UPDATE_DONE_WITH_ATTENDEES = 301;
  int MODE_DELETE = 14;
  int MODE_DELETE_DOUBLE = 15;
  int MODE_DELETE_ALL = 16;
  int MODE_DELETE_WITH_ATTENDEES = 17;
  int MODE_DELETE_ALL_WITH_ATTENDEES = 18;
  int MODE_DELETEMARKED = 19;
  int MODE_INSERTSEND = 20;
  int MODE_READBODY = 21;
  int MODE_SETPROP = 22;
  int MODE_LOADALL = 23;
  int MODE_LOAD = 24;
  int MODE_LOADURL = 25;
  int MODE_CONNECT = 26;
  int MODE_DISCONNECT = 27;
  int MODE_DISTRIBUTE = 28;
  int MODE_FORWARD = 29;
  int MODE_SENDOUTBOX = 30;
  int MODE_UPDATE_FOLDER = 31;
  int MODE_UPDATE_LABEL = 32;
  int MODE_UPDATE_ISREAD = 33;
  int MODE_SEARCH = 34;
  int MODE_INSERTATTACHMENT = 35;
  boolean WAIT = true;
  boolean NOWAIT = false;
  boolean ADDTOSTORAGELIST = true;
  boolean DONOTADDTOSTORAGELIST = false;
  
  /**
   * Values rise with the access granted, from 0 for secret to 3 for full.
   */
  byte DSACCESS_FULL=3;  
  byte DSACCESS_READONLY=2;
  byte DSACCESS_ONLYTIME=1;
  byte DSACCESS_SECRET=0;
	
}
