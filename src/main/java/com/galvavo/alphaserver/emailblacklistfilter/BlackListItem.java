/*
 * Parses one blacklist line of the form "timestamp ip", split at its first space, into a Date and
 * the IP text that the getters return.
 */
package com.galvavo.alphaserver.emailblacklistfilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlackListItem
{
    public Date date;
    public String ip;

    public BlackListItem(String whole)
    {
        int pos;

        pos = whole.indexOf(' ');


        SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");

        try
        {
            // An unparsable timestamp leaves date null, but ip is still set.
            date = readFormat.parse(whole.substring(0, pos));
        }
        catch (ParseException pe)
        {
            pe.printStackTrace();
        }
        ip  = whole.substring(pos+1);
        System.out.println(date +"    " +ip);
    }


    public Date getDate()
    {
        return(date);
    }

    public String getIP()
    {
        return(ip);
    }
}
