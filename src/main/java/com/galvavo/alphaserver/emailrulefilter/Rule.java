package com.galvavo.alphaserver.emailrulefilter;

/**
 * A rule of the RuleFilter: where to look (2 the subject, 4 the message text), the text to find
 * and the rating it gives.
 */
public class Rule
{
    private int place;
    private String str;
    private double result;

    /**
     * The second value, the rule's kind, is not evaluated by RuleFilter.
     */
    public Rule( int place, int kind, String str, double result )
    {
        // kind is not stored, so no getter can return it; only the place, the text and the rating
        // are kept.
        this.place = place;
        this.str = str;
        this.result = result;
    }

    public int getPlace()
    {
        return place;
    }

    public String getStr()
    {
        return str;
    }

    public double getResult()
    {
        return result;
    }
}
