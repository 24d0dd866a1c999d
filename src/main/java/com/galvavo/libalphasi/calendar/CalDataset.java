/*
 * Holds one calendar entry and converts it to and from several text forms: a keyed line format
 * that parseLines reads and getDatasetAsVCalendar writes, a quoted-token form read by the int-mode
 * constructor, a tag form that parseXml reads and toXML writes, and CSV rows from getCSVHeader and
 * getCSVDataset. Every constructor runs init before its own work, either directly or through
 * parseLines, so fields a parser does not find keep init's defaults taken from CurUser. The static
 * lastUId is shared by all instances and makes init's uids strictly increasing. Both line parsers
 * use the same fall-through switch state machine. The remaining methods are predicates over the
 * start, end and alarm times, the owner's rights and the attendee list.
 */
package com.galvavo.libalphasi.calendar;

import com.galvavo.libalphasi.Constants;
import com.galvavo.libalphasi.IPropertyCSPConstants;
import com.galvavo.libalphasi._main.data.AlphaVO;
import com.galvavo.libalphasi._main.data.AuthorisationInfo;
import com.galvavo.libalphasi._main.data.CurUser;
import com.galvavo.libsi.util.DateTime;
import com.galvavo.libsi.util.Tools;
import com.galvavo.libsi.xml.DOMHelper;
import com.galvavo.libsi.xml.Util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 *		class <b>CalDataset</b>.<br /> The complete dataset of the calendar
 *		object. Contains the following elements:<br /> <ul> <li> attribute
 *		<b>lOwnerId</b> (<em>long</em>)<br /> The user id of the owner of this
 *		dataset. </li> <li> attribute <b>lCreatorId</b> (<em>long</em>)<br /> The
 *		user id of the creator (=author, =editor) of this dataset. </li> <li>
 *		attribute <b>lCauserId</b> (<em>long</em>)<br /> The user who has caused
 *		the last modification. </li> <li> attribute <b>strUser</b>
 *		(<em>String</em>)<br /> The login name of the owner of this dataset. </li>
 *		<li> attribute <b>dtS</b> (<em>DateTime</em>)<br /> The time and date of
 *		the start time of the event. </li> <li> attribute <b>dtE</b>
 *		(<em>DateTime</em>)<br /> The time and date of the end time of the event. </li>
 *		<li> attribute <b>dtA</b> (<em>DateTime</em>)<br /> The time and date of
 *		the trigger for the alarm. </li> <li> attribute <b>dtH</b>
 *		(<em>DateTime</em>)<br /> The time and date of the event completion. </li>
 *		<li> attribute <b>dtLastModified</b> (<em>DateTime</em>)<br /> The time
 *		and date of the last modification of the dataset. </li> <li> attribute <b>strSummary</b>
 *		(<em>String</em>)<br /> The text you would like to add to that event. </li>
 *		<li> attribute <b>strDescription</b> (<em>String</em>)<br /> The text you
 *		would like to add to that event. </li> <li> attribute <b>bPriority</b>
 *		(<em>byte</em>)<br /> The priority flag of this dataset. </li> <li>
 *		attribute <b>ai</b> (<em>AuthorisationInfo</em>)<br /> The Authorisation
 *		data. </li> <li> attribute <b>fDone</b> (<em>boolean</em>) <br /> The flag
 *		which shows if the TODO is done. </li> <li> attribute <b>bEMailAlarm</b>
 *		(<em>byte</em>) <br /> The flag which shows if the alarm shall be send per
 *		email. </li> <li> attribute <b>lRecurrenceId</b> (<em>long</em>) <br /> The
 *		database id of the group of recurrent events (to which this dataset is
 *		related). </li> </ul> <br /> <br />
 *
 */
public class CalDataset extends AlphaVO implements IPropertyCSPConstants, Constants {
	/**
	 * Bit for infoFlags, stored by setInfo and tested by isInfoSet.
	 */
	static public final int		INFO_UPDATE_ONE			= 0x000001;
	/**
	 * Bits for the mode argument of getDatasetAsVCalendar; IGNORE_DATES (0x7) is the union of the
	 * three, so it drops the DTSTART, DTEND and ALARM lines together.
	 */
	static public final int IGNORE_DTSTART              = 0x0001;
	static public final int IGNORE_DTEND                = 0x0002;
	static public final int IGNORE_ALARM                = 0x0004;
	static public final int IGNORE_DATES                = 0x0007;

	/**
	 * Written as the "CODE:" line; parseLines treats any value of 1 or more as a request to
	 * URL-decode SUMMARY and DESCRIPTION with UTF-8.
	 */
	static public final int CODE                        = 1;
	
    /**
     * Bits for toString(mode, ...), OR-ed together to pick date, start time, end time and summary;
     * for example FL_DATE | FL_SUBJECT gives the date, a space, then the summary.
     */
    static public final int FL_DATE                     = 0x0001;
    static public final int FL_STIME                    = 0x0002;
    static public final int FL_ETIME                    = 0x0004;
    static public final int FL_SUBJECT                  = 0x0008;

	/**
	 * Passed by getICSDataset as the vcal flag of getDatasetAsVCalendar.
	 */
	static public final boolean VCAL	                = true;
    static public final byte SIZE_KBESCHR               = 50;
	/**
	 * Values for bPriority; init starts every dataset at PRI_NORMAL.
	 */
	static public final byte PRI_LESSIMPORTEND			= 0;
	static public final byte PRI_NORMAL					= 1;
	static public final byte PRI_IMPORTEND				= 2;
	static public final byte PRI_VERYIMPORTEND			= 3;

	static public final int NOALARM						= 0;
	static public final boolean NEWID					= true;

	/**
	 * Static, so it is shared by every parse in every instance: once one unknown line has been
	 * logged, later unknown lines are skipped without a log entry.
	 */
	private static boolean firstUnknownWarning			= true;
	/**
	 * Highest uid handed out by init; being public and static, any write to it moves the floor for
	 * the next uid.
	 */
	public static long lastUId							= 0;
	
	/**
	 * The logger.
	 */
	private static final Logger LOG =
		Logger.getLogger ( CalDataset.class.getName () );

    public long lOwnerId;
	public long lCreatorId;
	public long lCauserId;
    public long lRecurrenceId;

	public String strUser;

	/**
	 * hasAlarm and isAlarmSet judge dtA by its year alone; hasStartTime and hasEndTime judge dtS
	 * and dtE by hour and sec.
	 */
	public DateTime dtS;
	public DateTime dtE;
	public DateTime dtA;
	public DateTime dtH;
	public DateTime dtLastModified;

	public String strSummary;
	public String strDescription;
	public byte bPriority;
	public int nCategory;
	public boolean fDone;

	public byte bEMailAlarm;
    public long lAddrId;

	// info flags checked by isInfoSet
	private int	infoFlags;

    /**
     * All fields come from init.
     */
    public CalDataset() {
		init ();
    }

	/**
	 * The ics flag is not read; parseLines runs init itself before it reads the text.
	 */
	public CalDataset(
			final String text,
			final boolean ics) {
		parseLines ( text );
	}

	/**
	 * The double argument only selects this overload. init runs first, so if parseXml stops at a
	 * missing tag, fields read before it keep the parsed values and later ones keep the defaults.
	 */
	public CalDataset(
			final String xml,
			final double dummDouble ) {
		init ();
		parseXml ( xml );
	}

    /**
     * init runs first, so lCreatorId, strUser and the attendee list stay those of the current
     * user; usrRegView becomes the access byte.
     */
    public CalDataset(
            final long lUId,
            final long lOwnerId,
            final long lGroupId,
            final String strSummary,
            final int nCategory,
            final DateTime dtS,
            final DateTime dtE,
            final DateTime dtA,
            final boolean fDone,
            final DateTime dtLastModified,
            final byte usrRegView
            ) {
		init ();

        this.lUId               = lUId;
        this.lOwnerId           = lOwnerId;
        this.lGroupId           = lGroupId;
        this.strSummary         = strSummary;
        this.nCategory          = nCategory;
        this.dtS                = dtS;
        this.dtE                = dtE;
        this.dtA                = dtA;
        this.fDone              = fDone;
        this.dtLastModified     = dtLastModified;
		ai.setAccess ( usrRegView );
    }

    /**
     * mode is not read. StringTokenizer treats its second argument as a set of delimiter
     * characters, so both the double quote and the comma split tokens:
     * "BEGIN:VCALENDAR","VERSION:1.0" yields two lines, and a comma inside a summary also splits
     * it.
     */
    public CalDataset(
            final String ical,
            final int mode ) {
        final StringTokenizer st = new StringTokenizer ( ical, "\",\"" );
        int state = 0;
        boolean nextLine;

		init ();

        while ( st.hasMoreElements () ) {
            final String strLine = st.nextToken ();
            boolean allState = true;
			nextLine = false;

            do {
                // state++ selects the case, and each case then pins state to its own number and
                // falls through to the next key when the line does not match. A matching line
                // breaks with state at that key, so the next line starts there. A line whose key
                // lies earlier reaches default, which resets state to 0 and tries it again from
                // case 0. Order therefore only saves a pass; it is not required.
                switch ( state++ ) {
                case 0:
                    if ( strLine.startsWith ( "BEGIN:VCALENDAR" ) ) {
						nextLine = true;
                        break;
                    }
                case 1:
					state = 1;
                    if ( strLine.startsWith ( "VERSION:" ) ) {
						nextLine = true;
                        break;
                    }
                case 2:
					state = 2;
                    if ( strLine.startsWith ( "BEGIN:VEVENT" ) ) {
						nextLine = true;
                        break;
                    }
                case 3:
					state = 3;
                    if ( strLine.startsWith ( "SUMMARY:" ) ) {
                        // Each substring offset equals the length of its key, for example 8 for
                        // "SUMMARY:" and 12 for "DESCRIPTION:".
                        strSummary = new String ( strLine.substring ( 8 ) );
						nextLine = true;
                        break;
                    }
                case 4:
					state = 4;
                    if ( strLine.startsWith ( "DESCRIPTION:" ) ) {
                        strDescription = new String ( strLine.substring ( 12 ) );
						nextLine = true;
                        break;
                    }
                case 5:
					state = 5;
                    if ( strLine.startsWith ( "ALARM:" ) ) {
                        String strDummy = new String ( strLine.substring ( 6 ) );
                        // Format 7 is the same code that getDatasetAsVCalendar writes with
                        // toString(7) when vcal is false.
                        dtA = new DateTime ( strDummy, 7 );
						nextLine = true;
                        break;
                    }
                case 6:
					state = 6;
                    if ( strLine.startsWith ( "DTSTART:" ) ) {
                        String strDummy = new String ( strLine.substring ( 8 ) );
                        dtS = new DateTime ( strDummy, 7 );
						nextLine = true;
                        break;
                    }
                case 7:
					state = 7;
                    if ( strLine.startsWith ( "DTEND:" ) ) {
                        String strDummy = new String ( strLine.substring ( 6 ) );
                        dtE = new DateTime ( strDummy, 7 );
						nextLine = true;
                        break;
                    }
                case 8:
                    if ( strLine.startsWith ( "END:VCALENDAR" ) ) {
						nextLine = true;
                        break;
                    }
                default:
                    // First miss: allState is cleared and state reset so the loop repeats with all
                    // keys. Second miss: nextLine ends the loop and the line is dropped.
                    // "END:VEVENT" has no case here, so it takes this path.
                    if ( allState == true ) {
                        allState = false;
                        state = 0;
                    }
                    else {
						nextLine = true;
						if (  firstUnknownWarning )
							LOG.info ( "Warning in CalDataset.CalDataset(..): Ignoring unknown element \"" + strLine + "\"" );
						firstUnknownWarning = false;
                    }
                    break;
                }

            } while ( nextLine == false );
        }
    }

	@Override
	public CalDataset
			clone () {
        // Built through the default constructor, so init runs and raises lastUId before the uid is
        // overwritten with this one's.
        CalDataset aRet = new CalDataset ();

        aRet.setUId ( lUId );

        aRet.lCreatorId         = lCreatorId;
        aRet.lOwnerId           = lOwnerId;
		aRet.lGroupId           = lGroupId;
        aRet.lRecurrenceId      = lRecurrenceId;

		if ( this.strUser != null ) {
            aRet.strUser = new String (strUser);
		}
		else {
			aRet.strUser        = null;
		}

        // Each date gets a new DateTime built from the original; dtLastModified below is assigned
        // by reference, so both datasets hold the same object. lCauserId and infoFlags are not
        // copied and stay at 0.
        aRet.dtS                = new DateTime ( dtS );
        aRet.dtE                = new DateTime ( dtE );
        aRet.dtA                = new DateTime ( dtA );
        aRet.dtH                = new DateTime ( dtH );

		aRet.strSummary         = ( strSummary == null ? null : new String ( strSummary ) );
		aRet.strDescription     = ( strDescription == null ? null : new String ( strDescription ) );

        aRet.bPriority          = bPriority;
        aRet.nCategory          = nCategory;
        aRet.lAddrId            = lAddrId;
		aRet.fDone              = fDone;
		aRet.bEMailAlarm        = bEMailAlarm;

		aRet.ai.setAccess ( ai.getAccess () );

		aRet.dtLastModified     = dtLastModified;

		aRet.ai.setGroupIds ( ai.getGroupIds () );

		// With no other attendees, the copy's list becomes just the current user rather than this
		// dataset's list; otherwise the ids are copied element by element.
		if ( ai.hasOtherAttendees () == false ) {
			long[] dum = new long[1];
			dum[0] = CurUser.getUserId ();
			aRet.ai.setAttendees ( dum );
		}
		else {
			long[] dum = new long[ai.getAttendees ().length];
			for ( int i = 0, max = dum.length; i < max; i++ ) {
				dum[i] = ai.getAttendees()[i];
			}
			aRet.ai.setAttendees ( dum );
		}
		return aRet;
	}

	private void
			init () {
		// If getUniqueId does not exceed the last uid, init uses lastUId + 1, so uids from init
		// rise strictly. Example: lastUId 100 and getUniqueId 100 give 101.
		setUId ( Tools.getUniqueId () );
		if ( lUId <= lastUId )
			setUId ( lastUId + 1 );

		lastUId = lUId;

		lOwnerId = CurUser.getUserId ();
		lCreatorId = CurUser.getUserId ();

		strUser = CurUser.getLoginName ();

		dtS = new DateTime ();
		dtE = new DateTime ();
		dtA = new DateTime ();
		dtH = new DateTime ();

		strSummary = "";
		strDescription = "";
		bPriority = PRI_NORMAL;

		// A fresh AuthorisationInfo replaces any earlier one, so access, group ids and attendees
		// restart from these values.
		ai = new AuthorisationInfo ();
		ai
			.setAccess ( (byte) 3 );
		fDone = false;
		bEMailAlarm = 0;
        lAddrId = 0;

		// The attendee list always starts with the current user.
		long[] dum = new long[1];
		dum[0] = CurUser.getUserId ();
		ai.setAttendees ( dum );

		dtLastModified = new DateTime ();

		// infoFlags starts empty, so isInfoSet is false for any nonzero bit until setInfo is
		// called.
		infoFlags = 0;
	}

	/**
	 * Creates this element in a textual vcalendar format.
	 *
	 * @return	The ical string in the vcal format.
	 */
	public String
			getTimeinfoAsVCalendar () {
		// Writes only owner, creator, group, start, end and attendees, with dates from
		// getAsTimestamp. CREATORID is the current user, not lCreatorId.
		String strAtt = "";
		long[] dum = ai.getAttendees ();
		// an empty attendee list, as parsed from an empty ATTENDEES line, gives ""
		strAtt = attendeesToString ( dum );

		// More than one attendee with no group yet gives this dataset a new group id, and that
		// change stays on the object after the call.
		if ( dum.length > 1 && lGroupId == 0 ) {
			lGroupId = Tools.getUniqueId ();
		}

		String strRet = "BEGIN:VCALENDAR\n" + "VERSION:1.0\n"
				+ "OWNERID:" + lOwnerId + "\n" + "CREATORID:" + CurUser.getUserId ()
				+ "\n"
				+ "GROUPID:" + lGroupId + "\n"
				+ "DTSTART:" + dtS.getAsTimestamp () + "\n"
				+ "DTEND:" + dtE.getAsTimestamp () + "\n"
				+ "ATTENDEES:" + strAtt + "\n"
				+ "END:VCALENDAR\n";
		return strRet;
	}

	private void
			parseLines (
					final String ical ) {
		// Lines are split on "\n" only. Long.parseLong and Integer.parseInt failures below are not
		// caught, so a malformed number ends the parse with a NumberFormatException.
		StringTokenizer st = new StringTokenizer ( ical, "\n" );
		int state = 0;
		boolean nextLine;
		// Stays 0 unless a CODE line with a value is read; 0 selects the platform-default decoding
		// for SUMMARY and DESCRIPTION.
		char encoding = 0;

		init ();

		while ( st.hasMoreElements () ) {
			final String strLine = st.nextToken ();
			boolean allState = true;
			nextLine = false;

			do {
				switch ( state++ ) {
				case 0:
					if ( strLine.startsWith ( "BEGIN:VCALENDAR" ) ) {
						nextLine = true;
						break;
					}
				case 1:
					state = 1;
					if ( strLine.startsWith ( "VERSION:" ) ) {
						nextLine = true;
						break;
					}
				case 2:
					state = 2;
					if ( strLine.startsWith ( "CODE:" ) ) {
						String strDum = strLine.substring ( "CODE:".length () );
						// "CODE:1" gives 1, which selects UTF-8; "CODE:" with nothing after it
						// leaves encoding at 0.
						if ( strDum.length () > 0 )
							encoding = (char)Integer.parseInt ( strDum );
						nextLine = true;
						break;
					}
				case 3:
					state = 3;
					if ( strLine.startsWith ( "UID:" ) ) {
						setUId ( Long.parseLong ( strLine.substring ( 4 ) ) );
						nextLine = true;
						break;
					}
				case 4:
					state = 4;
					if ( strLine.startsWith ( "OWNERID:" ) ) {
						String strDummy = new String ( strLine.substring ( 8 ) );
						lOwnerId = Long.parseLong ( strDummy );
						nextLine = true;
						break;
					}
				case 5:
					state = 5;
					if ( strLine.startsWith ( "CREATORID:" ) ) {
						String strDummy = new String ( strLine.substring ( 10 ) );
						lCreatorId = Long.parseLong ( strDummy );
						nextLine = true;
						break;
					}
                case 6:
					state = 6;
                    if ( strLine.startsWith ( "CAUSERID:" ) ) {
                        String strDummy = new String ( strLine.substring ( 9 ) );
                        lCauserId = Long.parseLong ( strDummy );
						nextLine = true;
                        break;
                    }
                case 7:
					state = 7;
                    if ( strLine.startsWith ( "DONE:" ) ) {
                        // "DONE:true" and "DONE:1" both give true, since only the first character
                        // after the colon is checked; a bare "DONE:" throws
                        // StringIndexOutOfBoundsException.
                        fDone = ( strLine.charAt ( 5 ) == '1' || strLine
								.charAt ( 5 ) == 't' ? true : false );
						nextLine = true;
                        break;
                    }
				case 8:
					state = 8;
					if ( strLine.startsWith ( "GROUPID:" ) ) {
						lGroupId = Long.parseLong ( strLine.substring ( 8 ) );
						nextLine = true;
						break;
					}
				case 9:
					state = 9;
					if ( strLine.startsWith ( "RECURRENCEID:" ) ) {
						lRecurrenceId = Long.parseLong ( strLine.substring ( 13 ) );
						nextLine = true;
						break;
					}
				case 10:
					state = 10;
					if ( strLine.startsWith ( "CATEGORY:" ) ) {
						nCategory = Integer.parseInt ( strLine.substring ( 9 ) );
						nextLine = true;
						break;
					}
				case 11:
					state = 11;
					if ( strLine.startsWith ( "SUMMARY:" ) ) {
						strSummary = new String ( strLine.substring ( 8 ) );
						try {
							// CODE must come before SUMMARY for this to see it. The one-argument
							// URLDecoder.decode uses the platform default charset. Both forms turn
							// '+' into a space, and on a bad % escape the exception is logged and
							// the raw text is kept.
							if ( encoding < 1 )
								strSummary = URLDecoder.decode ( strSummary );
							else
								strSummary = URLDecoder.decode ( strSummary, "UTF-8" );
						}
						catch ( Exception e ) {
							LOG.log ( Level.WARNING, "Exception", e );
						}
						nextLine = true;
						break;
					}
				case 12:
					state = 12;
					if ( strLine.startsWith ( "DESCRIPTION:" ) ) {
						strDescription = new String ( strLine.substring ( 12 ) );
						try {
							if ( encoding < 1 )
								strDescription = URLDecoder.decode ( strDescription );
							else
								strDescription = URLDecoder.decode ( strDescription, "UTF-8" );
						}
						catch ( Exception e ) {
							LOG.log ( Level.WARNING, "Exception", e );
						}
						nextLine = true;
						break;
					}
				case 13:
					state = 13;
					if ( strLine.startsWith ( "DTSTART:" ) ) {
						String strDummy = new String ( strLine.substring ( 8 ) );
						dtS = new DateTime ( strDummy, 7 );
						nextLine = true;
						break;
					}
				case 14:
					state = 14;
					if ( strLine.startsWith ( "DTEND:" ) ) {
						String strDummy = new String ( strLine.substring ( 6 ) );
						dtE = new DateTime ( strDummy, 7 );
						nextLine = true;
						break;
					}
				case 15:
					state = 15;
					if ( strLine.startsWith ( "ALARM:" ) ) {
						String strDummy = new String ( strLine.substring ( 6 ) );
						dtA = new DateTime ( strDummy, 7 );
						nextLine = true;
						break;
					}
				case 16:
					state = 16;
					if ( strLine.startsWith ( "ATTENDEES:" ) ) {
						// "ATTENDEES:5,7" gives {5, 7}; an empty value gives a zero-length array,
						// which attendeesToString writes back as "".
						String strDummy = strLine.substring ( 10 );
						StringTokenizer stDum = new StringTokenizer ( strDummy,
								"," );
						long[] dum = new long[stDum.countTokens ()];
						for ( int i = 0; i < dum.length; i++ ) {
							dum[i] = Long.parseLong ( stDum.nextToken () );
						}
						ai.setAttendees ( dum );
						nextLine = true;
						break;
					}
				case 17:
					state = 17;
					if ( strLine.startsWith ( "ACCESS:" ) ) {
						// The int is narrowed to a byte, so a value above 127 wraps, for example
						// 200 becomes -56; PRIORITY below is narrowed the same way.
						ai.setAccess (
								(byte)Integer.parseInt ( strLine.substring ( 7 ) ) );
						nextLine = true;
						break;
					}
				case 18:
					state = 18;
					if ( strLine.startsWith ( "PRIORITY:" ) ) {
						bPriority = (byte) Integer.parseInt ( strLine
								.substring ( 9 ) );
						nextLine = true;
						break;
					}
				case 19:
                    state = 19;
                    if ( strLine.startsWith ( "ADDRESSID:" ) ) {
                        lAddrId = Long.parseLong ( strLine.substring ( 10 ) );
						nextLine = true;
						break;
					}
                case 20:
					state = 20;
					if ( strLine.startsWith ( "DELETED:" ) ) {
						fDeleted = strLine.charAt ( 8 ) == '1'
							|| strLine.charAt ( 8 ) == 't';
						nextLine = true;
						break;
					}
				case 21:
					state = 21;
                    if ( strLine.startsWith ( "TIMESTAMP:" ) ) {
                        String strDummy = new String ( strLine.substring ( 10 ) );
                        dtLastModified
                            = new DateTime (
                                    strDummy,
                                    7 );
						nextLine = true;
                        break;
                    }
				case 22:
					// state 999 matches no case, so the next line enters default, which resets
					// state to 0 and matches it from the start.
					state = 999;
					if ( strLine.startsWith ( "END:" ) ) {
						nextLine = true;
						break;
					}
				// Keys with no case above, such as EMAILTRIGGER, TRIGGERALL and GROUPIDS written
				// by getDatasetAsVCalendar, end here and are skipped.
				default:
					if ( allState == true ) {
						allState = false;
						state = 0;
					}
					else {
						nextLine = true;
						if ( firstUnknownWarning )
							LOG.info ( "Warning in CalDataset.CalDataset(..):"
									+ " Ignoring unknown element \""
									+ strLine + "\"" );
						firstUnknownWarning = false;
					}
					break;
				}

			} while ( nextLine == false );
		}
	}

	private void
			parseXml (
					final String xml ) {
		// Each field takes the text of the first element with that tag. A missing tag makes
		// item(0) null, and the exception ends the reading there; the message and the input are
		// printed to System.err.
		try {
			// getBytes uses the platform default charset.
			ByteArrayInputStream in = new ByteArrayInputStream ( xml.getBytes () );
			Document doc = DOMHelper.parse ( in );

			lUId		= Long.parseLong(
						doc.getElementsByTagName ( "uid"		).item ( 0).getTextContent () );
			lOwnerId	= Long.parseLong(
						doc.getElementsByTagName ( "ownerid"	).item ( 0).getTextContent () );
            lGroupId    = Long.parseLong(
                        doc.getElementsByTagName ( "groupid"	).item ( 0).getTextContent () );
			strSummary	= doc.getElementsByTagName ( "summary" ).item ( 0).getTextContent ();
			nCategory	= Integer.parseInt(
						doc.getElementsByTagName ( "category"	).item ( 0).getTextContent () );
			// The start, end, alarm and timestamp tags use format 7, the same code toXML writes
			// with toString(7).
			dtS			= new DateTime(	doc.getElementsByTagName ( "start"	).item ( 0).getTextContent (),
						7 );
			dtE			= new DateTime(	doc.getElementsByTagName ( "end"	).item ( 0).getTextContent (),
						7 );
			dtA			= new DateTime(	doc.getElementsByTagName ( "alarm"	).item ( 0).getTextContent (),
						7 );
			// Boolean(String) is true only for "true", ignoring case; any other text gives false.
			fDone		= new Boolean(	doc.getElementsByTagName ( "done"	).item ( 0).getTextContent () );
            dtLastModified
                        = new DateTime(
								doc.getElementsByTagName ( "timestamp"	).item ( 0).getTextContent (),
								7);
			// Byte.parseByte throws for values outside -128..127.
			ai.setAccess ( Byte.parseByte(
								doc.getElementsByTagName ( "access"	).item ( 0).getTextContent () ) );
		}
		catch ( Exception e ) {
			System.err.println ( e.getMessage () + " in: " + xml );
		}
	}

	public static String getCSVHeader () {
		// Fifteen columns, in the same order that getCSVDataset writes its values.
		return "OWNERID,GROUPID,RECURRENCEID,DTSTART,DTEND,ALARM,EMAILTRIGGER,SUMMARY,DESCRIPTION,CATEGORY,ACCESS,DONE,PRIORITY,ADDRESSID,CREATORID";
	}

	/**
	 * A text field as CSV needs it between double quotes: each double quote doubled.
	 */
	private static String csvText ( final String s ) {
		// A null field becomes the text "null". Example: He said "hi" becomes He said ""hi"".
		return ( String.valueOf ( s ).replace ( "\"", "\"\"" ) );
	}

	/**
	 * Every value is wrapped in double quotes and followed by a comma, except the last. A double
	 * quote inside a text field is doubled, as CSV needs it.
	 */
	public String getCSVDataset () {
		StringBuffer strRet = new StringBuffer ();

		strRet.append ( '"' ); strRet.append ( lOwnerId ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( lGroupId ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( lRecurrenceId ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( dtS.toString( 7 ) ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( dtE.toString( 7 ) ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( dtA.toString( 7 ) ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( bEMailAlarm ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( csvText ( strSummary ) ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( csvText ( strDescription ) ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( nCategory ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( ai.getAccess () ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( fDone ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( bPriority ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( lAddrId ); strRet.append ( "\"," );
		strRet.append ( '"' ); strRet.append ( lCreatorId ); strRet.append ( '"' );

		return strRet.toString ();
	}


	/**
	 * Mode 0 keeps all three date lines, and VCAL selects the VEVENT wrapper, GMT dates in format
	 * 9, the platform line separator and plain summary text.
	 */
	public String getICSDataset () {
		return this.getDatasetAsVCalendar (
				0
				, VCAL );
	}

	/**
	 * Joins ids with commas, for example {5, 7, 9} gives "5,7,9"; an empty array gives "".
	 */
	private static String attendeesToString ( final long[] dum ) {
		String strRet = "";

		if ( dum.length == 0 )
			return strRet;

		strRet = strRet + dum[0];
		for ( int i = 1; i < dum.length; i++ )
			strRet = strRet + "," + dum[i];
		return strRet;
	}

	/**
	 * With vcal false the output is the form parseLines reads: VCALENDAR with VERSION, local dates
	 * in format 7, "\n" separators and URL-encoded text. With vcal true it is a VEVENT block with
	 * GMT dates in format 9 and the system line separator.
	 */
	public String getDatasetAsVCalendar (
			final int mode
			, final boolean vcal ) {
		String strSep = vcal ? System.getProperty ( "line.separator" ) : "\n";
		String strDum;
		long[] dum;

		// Same group-id assignment as getTimeinfoAsVCalendar, so this call can change lGroupId.
		if ( ( dum = ai.getAttendees () ).length > 1 && lGroupId == 0 )
			lGroupId = Tools.getUniqueId ();

		String newSummary = this.strSummary;
		String newDescr = this.strDescription;
		if ( vcal == false ) {
			try {
				// Encoding is UTF-8 to match "CODE:" + CODE above, which tells parseLines to
				// decode with UTF-8.
				newSummary = URLEncoder.encode ( this.strSummary, "UTF-8" );
				newDescr = URLEncoder.encode ( this.strDescription, "UTF-8" );
			}
			catch ( UnsupportedEncodingException uee ) {
				newSummary = this.strSummary;
				newDescr = this.strDescription;
				LOG.log ( Level.WARNING, "Exception", uee );
			}
		}
		
		String strSDum = "";
		DateTime dt = vcal ? dtS.getGMTDateTime () : dtS.clone ();
		// The end and alarm are converted to GMT only when set; otherwise the clone is written
		// unchanged. The non-short-circuit & evaluates both sides, which only calls a predicate.
		DateTime dt2 = vcal & this.isEndTimeSet () ? dtE.getGMTDateTime () : dtE.clone ();
		DateTime dt3 = vcal & this.isAlarmSet () ? dtA.getGMTDateTime () : dtA.clone ();
		// A line is written only when its bit is clear; with mode IGNORE_DATES both strSDum and
		// strDum stay empty.
		if ( ( mode & IGNORE_DTSTART ) != IGNORE_DTSTART )
			strSDum = "DTSTART:"
				+ ( vcal ? dt.toString ( 9 )
					: dt.toString ( 7 ) ) + strSep;
		strDum = "";
		if ( ( mode & IGNORE_DTEND ) != IGNORE_DTEND )
			strDum = "DTEND:"
				+ ( vcal ? dt2.toString ( 9 )
					: dt2.toString ( 7 ) ) + strSep;
		// strSDum now holds start and end; strDum is reused for the alarm, so ALARM is written
		// after DESCRIPTION while DTSTART and DTEND come before SUMMARY.
		strSDum = strSDum + strDum;
		strDum = "";
		if ( ( mode & IGNORE_ALARM ) != IGNORE_ALARM )
			strDum = "ALARM:"
				+ ( vcal ? dt3.toString ( 9 )
					: dt3.toString ( 7 ) ) + strSep;

		String strRet = ( vcal ? "BEGIN:VEVENT" : "BEGIN:VCALENDAR" ) + strSep
            + ( vcal ? "" : "VERSION:1.0" + strSep )
			// CODE comes before SUMMARY and DESCRIPTION, so parseLines decodes them with UTF-8
			+ "CODE:" + CODE + strSep
			+ "OWNERID:" + lOwnerId + "" + strSep
			+ "CREATORID:" + CurUser.getUserId ()
				+ strSep
            + "DONE:" + fDone + strSep
			+ "CATEGORY:" + nCategory + strSep
			+ "GROUPID:" + lGroupId + strSep
			+ "RECURRENCEID:" + lRecurrenceId + strSep
			+ "UID:" + lUId + strSep
			+ strSDum
			+ "SUMMARY:" + newSummary + strSep
			+ "DESCRIPTION:" + newDescr + strSep
			+ strDum
            + "EMAILTRIGGER:" + bEMailAlarm + strSep
            + "ACCESS:" + ai.getAccess () + strSep
			+ "ATTENDEES:" + attendeesToString ( dum ) + strSep
            + "PRIORITY:" + bPriority + strSep
			+ "ADDRESSID:" + lAddrId + strSep
			+ "DELETED:" + false + strSep
			+ "TRIGGERALL:" + ai.isTriggerAll () + strSep
			+ "GROUPIDS:" + attendeesToString ( ai.getGroupIds () ) + strSep
			+ ( vcal ? "END:VEVENT" : "END:VCALENDAR" ) + strSep;
		return strRet;
	}

    public boolean
            hasStartTime () {
        // An hour of 0 counts as a set time only when sec is 60. Example: 00:30 with sec 0 gives
        // false, while 09:00 gives true.
        if ( this.dtS.hour > 0 || ( this.dtS.hour == 0 && this.dtS.sec == 60 ) )
            return true;

        return false;
    }

    public boolean
            hasEndTime () {
        if ( this.dtE.hour > 0 || ( this.dtE.hour == 0 && this.dtE.sec == 60 ) )
            return true;

        return false;
    }

    public boolean
            canModify () {

        // The creator may always modify, whatever the access byte says.
        if ( CurUser.getUserId () == lCreatorId )
            return true;

        // Apart from the creator, only full access allows modification.
        if ( ai.getAccess () == DSACCESS_FULL )
            return true;

        return false;
    }

	/**
	 * Returns true if an alarm is set for that date.
	 *
	 * @return	True if an alarm is set.
	 */
	public boolean
			hasAlarm () {
		// Equivalent to isAlarmSet except for a negative year, which counts as set there but not
		// here.
		if ( dtA.year > 0 )
			return true;

		return false;
	}

	public boolean hasAttendees () {
		return ai.hasOtherAttendees ();
	}

	public boolean isOverlapping ( final CalDataset cmp ) {
		// Equal starts always overlap, even when both entries are zero-length.
		if ( cmp.dtS.compare ( dtS ) == 0 )
			return true;

		DateTime dt = dtE.clone ();
		DateTime dt2 = cmp.dtE.clone ();

		// An end before its start is replaced by the start, so such an entry counts as a single
		// point in time.
		if ( dt.compare ( dtS ) < 0 )
			dt = dtS.clone ();
		if ( dt2.compare ( cmp.dtS ) < 0 )
			dt2 = cmp.dtS.clone ();

		// Overlap needs cmp's end after this start and cmp's start before this end. With compare
		// ordering by time, 10:00-11:00 against 11:00-12:00 fails the second test because touching
		// ends do not count. A point at 10:30 against 10:00-11:00 passes both tests.
		int nRet = dt2.compare ( dtS );

		if ( nRet <= 0 )
			return false;

		nRet = cmp.dtS.compare ( dt );
		if ( nRet >= 0 )
			return false;

		return true;
	}

	public String
			toString (
					final int mode,
					final int nWeekAttendees ) {
		String strRet = "";
		// Day and month are zero-padded to two digits and joined with dots, for example day 5,
		// month 3 gives 05.03. followed by the year.
		if ( ( mode & FL_DATE ) == FL_DATE ) {
			if ( dtS.day < 10 )
				strRet = strRet + "0";
			strRet = strRet + dtS.day + ".";
			if ( dtS.mon < 10 )
				strRet = strRet + "0";
			strRet = strRet + dtS.mon + "." + dtS.year;
		}

		// The time is written only if hasStartTime agrees, so a midnight start without the sec
		// marker shows no time; the end time follows the same rule with a "-" before it.
		if ( ( mode & FL_STIME ) == FL_STIME ) {
			if ( this.hasStartTime () ) {
				if ( strRet.length () > 0 )
					strRet = strRet + " ";
				if ( dtS.hour < 10 )
					strRet = strRet + "0";
				strRet = strRet + dtS.hour + ":";
				if ( dtS.min < 10 )
					strRet = strRet + "0";
				strRet = strRet + dtS.min;
			}			
		}

		if ( ( mode & FL_ETIME ) == FL_ETIME ) {
			if ( this.hasEndTime () ) {
				if ( strRet.length () > 0 )
					strRet = strRet + "-";
				if ( dtE.hour < 10 )
					strRet = strRet + "0";
				strRet = strRet + dtE.hour + ":";
				if ( dtE.min < 10 )
					strRet = strRet + "0";
				strRet = strRet + dtE.min;
			}			
		}

		if ( ( mode & FL_SUBJECT ) == FL_SUBJECT ) {
			if ( strRet.length () > 0 )
				strRet = strRet + " ";
			// A summary such as "#0003 seats" with nWeekAttendees 10 gives "7 seats". Characters 1
			// to 4 are read as an integer and subtracted, and the result replaces any date or time
			// text built above. A summary too short or not numeric falls back to appending it
			// unchanged.
			if ( strSummary.length () > 0 && strSummary.charAt ( 0 ) == '#' ) {
				try {
					strRet = "" + ( nWeekAttendees - new Integer ( strSummary.substring ( 1, 5 ) ) .intValue () );
					strRet = strRet + strSummary.substring ( 5, strSummary.length () );
				}
				catch ( Exception e ) {
					strRet = strRet + strSummary;
				}
			}
			else
				strRet = strRet + strSummary;
		}

		return strRet;
	}

	public boolean isInfoSet ( final int info ) {
		// True only when every bit of info is set; info 0 is always true.
		if ( ( infoFlags & info ) == info )
			return true;
		return false;
	}

	public void setInfo ( final int info ) {
		// Replaces all flags rather than adding to them, so setInfo(0) clears every bit.
		infoFlags = info;
	}

    @Override
	public long
            getUId () {
        return lUId;
    }

	public long getRecurrenceId () {
		return lRecurrenceId;
	}

    @Override
	public void
            setUId (
                    final long lUId ) {
        // Unlike init, this does not update lastUId.
        this.lUId = lUId;
    }

	/**
	 * Returns the version of the textual dataset format.
	 *
	 * @return	The version of the textual dataset format.
	 */
	public String
			getDatasetAsString () {
		// Returns the constant "1.0" whatever the dataset holds.
		StringBuffer strRet = new StringBuffer ( "1." + "0" );

		return strRet.toString ();
	}

	/**
	 * Returns the xml representation of the object content.
	 *
	 * @return	The xml representation of the object content.
	 */
	public String
			toXML () {
		StringBuffer strRet = new StringBuffer ();
		String newline = "\n";
		try {
			// The elements are written one after another with no enclosing element. The attendees
			// element holds the literal text "null", from concatenating a null reference.
			strRet.append (
					"<uid>" + getUId () + "</uid>" + newline )
				.append (
						"<code>0</code>" + newline )
				.append (
						"<ownerid>" + lOwnerId + "</ownerid>" + newline )
				.append (
						"<creatorid>" + lCreatorId + "</creatorid>" + newline )
				.append (
						"<groupid>" + getGroupId () + "</groupid>" + newline )
				.append (
						"<recurrenceid>" + lRecurrenceId + "</recurrenceid>" + newline )
				.append (
						"<done>" + fDone + "</done>" + newline )
				.append (
						"<summary>" + Util.toXml ( strSummary ) + "</summary>" + newline )
				.append (
						"<description>" + Util.toXml ( strDescription ) + "</description>" + newline )
				.append (
						"<start>" + dtS.toString( 7 ) + "</start>"
						+ newline )
				.append (
						"<end>" + dtE.toString( 7 ) + "</end>" + newline )
				.append (
						"<alarm>" + dtA.toString( 7 ) + "</alarm>" + newline )
			.append ( "<attendees>"
					+ null
				+ "</attendees>" + newline )
			.append (
					"<access>" + ai.getAccess () + "</access>" + newline )
				.append (
						"<priority>" + bPriority + "</priority>" + newline )
				.append (
						"<category>" + nCategory + "</category>" + newline )
                .append (
                        "<addressid>" + lAddrId + "</addressid>" + newline )
			    .append (
					"<authorisationinfo>" + newline
						+ ai.toXML () + "</authorisationinfo>" + newline )
                .append (
                        "<timestamp>" + this.dtLastModified.toString( 7 )
                            + "</timestamp>"
                            + newline );
		}
        catch ( Exception ex ) {
            // Any exception, for example a null dtLastModified, prints the stack trace and returns
            // an empty string instead of partial output.
            ex.printStackTrace ();
			return "";
		}

		return strRet.toString ();
	}

	public boolean isAlarmSet () {
		if ( dtA.year == 0 )
			return false;
		return true;
	}

	public boolean isEndTimeSet () {
		// An end equal to the start counts as unset, so zero-length entries report no end time and
		// getDatasetAsVCalendar does not convert dtE to GMT.
		if ( dtE.compare ( dtS ) <= 0 )
			return false;
		return true;
	}
}
