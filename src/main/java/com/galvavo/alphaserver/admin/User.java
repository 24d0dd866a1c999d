/*
 * Holds one user account record as public mutable fields and renders it as a text block between
 * BEGIN:VUSER and END:VUSER markers, with one KEY:value line per field. Callers read and write the
 * fields directly, and only three of them have getters.
 */
package com.galvavo.alphaserver.admin;

public class User {

	public char         code;
	public long         userId;
	public long         adminId;
	public String       username;
	public String       passwordExpires;
	public String       accessExpires;
	public String       lastName;
	public String       firstName;
	public long         permission;
	public long         maxDataSize;
	public long         maxSubUsers;
	public String       email;
	public String       note;
	
	public int          numLogins;
	public String       firstLogin;
	public String       lastLogin;
	public boolean      active;
	
	public String       unusedString;
	
	/**
	 * Starts null and is not written by toString, so it never appears in the text form.
	 */
	public String       codingPassword = null;
	
	public long getUserId() {
		
		return userId;
	}

	public long getAdminId() {
		
		return adminId;
	}

	public String getCodingPassword() {
		
		return codingPassword;
	}
	
	@Override
    public String toString() {
		
    	// Concatenation prints a null String field as the text null, and values are written as
    	// they are, so a newline inside one would start an extra line.
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append("BEGIN:VUSER\n");
    	sb.append("VERSION:1.0\n");
    	
    	// code is a char, so it prints as the character itself rather than its numeric value.
    	sb.append("CODE:"      +code+"\n");
    	sb.append("UID:"       +userId+"\n");
    	sb.append("ADMINID:"   +adminId+"\n");
    	sb.append("USERNAME:"  +username+"\n");
    	sb.append("PWEXPIRES:" +passwordExpires+"\n");
    	sb.append("ACCESSEXPIRES:"+accessExpires+"\n");
    	sb.append("LASTNAME:"  +lastName+"\n"); 
    	sb.append("FIRSTNAME:" +firstName+"\n");
    	sb.append("PERMISSION:"+permission+"\n");
    	sb.append("MAXDATASIZE:"+maxDataSize+"\n");
    	sb.append("MAXSUBUSERS:"+maxSubUsers+"\n");
    	sb.append("EMAIL:"     +email+"\n");
    	sb.append("NOTE:"      +note+"\n");
    	sb.append("NUMLOGINS:" +numLogins+"\n");
    	sb.append("FIRSTLOGIN:"+firstLogin+"\n");
    	sb.append("LASTLOGIN:" +lastLogin+"\n");
    	// Prints as true or false.
    	sb.append("ACTIVE:"    +active+"\n");
    	
    	sb.append("END:VUSER\n");
    			
    	return sb.toString();
		
	}
}
