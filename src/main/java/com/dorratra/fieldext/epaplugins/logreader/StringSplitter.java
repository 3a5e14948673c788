package com.dorratra.fieldext.epaplugins.logreader;

import java.util.StringTokenizer;
import java.util.Vector;

public class StringSplitter
{
    /**
     * Splits specified <code>input</code> on space character and
     * returns an array containing to recovered values.
     * 
     * @param input - input string to be split
     * @return String array to recovered values
     */
    public static String[] split(String input)
    {
        return split(input, " ");
    }

    /**
     * Splits specified <code>input</code> on the specified 
     * <code>delim</code> and returns an array containing to 
     * recovered values.
     * 
     * @param input - input string to be split
     * @param delim - string value for delimter
     * @return String array to recovered values
     */
    public static String[] split(String input, String delim)
    {
        Vector<String> tokens = new Vector<String>();
        // StringTokenizer treats each character of delim as a separator and drops empty tokens. "a
        // b" yields two values, and empty input yields an empty array.
        StringTokenizer st = new StringTokenizer(input, delim);
        while (st.hasMoreTokens())
        {
            tokens.add(st.nextToken());
        }
        String[] result = new String[tokens.size()];
        tokens.toArray(result);
        return result;
    }
}
