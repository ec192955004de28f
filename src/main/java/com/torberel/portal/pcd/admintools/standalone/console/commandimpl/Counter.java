/*
 * Keeps a per-key count together with an integer type, packed as one string "count;type" in a
 * HashMap. The add, increment and lookup methods unpack this string with a StringTokenizer.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

class Counter
{
    private Map<String, String> content = null;

    public Counter()
    {
        content = new HashMap<>();
    }


    public boolean checkKey(String aKey)
    {
        return content.containsKey(aKey);
    }

    public void addDataSet(String aKey, int aCounterValue, int aXfsType)
    {
        // An existing key is left untouched, so a duplicate addDataSet keeps the first count and
        // type.
        if (! checkKey( aKey))
            content.put(aKey, String.valueOf(aCounterValue) + ";" + String.valueOf(aXfsType));
    }


    /**
     * The first token is parsed as the count and the second as the type, and the entry is written
     * back with the count plus one. An unknown key starts at "1;0", so two calls on a new key give
     * "2;0".
     */
    public void increaseCounter(String aKey)
    {
        if (content.containsKey(aKey))
        {
            String val = content.get(aKey);
            StringTokenizer tok = new StringTokenizer(val, ";", false);
            int cnt = -1;
            int type = -1;
            while(tok.hasMoreElements())
            {
                String value = tok.nextToken();
                if (cnt < 0)
                    cnt = Integer.parseInt(value);
                else
                    type = Integer.parseInt(value);
            }
            cnt++;
            content.put(aKey, String.valueOf(cnt) + ";" + String.valueOf(type));
        }
        else
            addDataSet(aKey, 1, 0);
    }


    /**
     * Only the first token is parsed. A missing key returns -1, which callers can tell apart from
     * a stored count.
     */
    public int getCounter(String aKey)
    {
        if (content.containsKey(aKey))
        {
            String val = content.get(aKey);
            StringTokenizer tok = new StringTokenizer(val, ";", false);
            int cnt = -1;
            while(tok.hasMoreElements())
            {
                String value = tok.nextToken();
                if (cnt < 0)
                    cnt = Integer.parseInt(value);
            }
            return(cnt);
        }
        else
            return(-1);
    }


    /**
     * For example, after addDataSet("B", 5, 3) this returns 3; an unknown key returns -1.
     */
    public int getXfsType(String aKey)
    {
        if (content.containsKey(aKey))
        {
            String val = content.get(aKey);
            StringTokenizer tok = new StringTokenizer(val, ";", false);
            int cnt = -1;
            int type = -1;
            while(tok.hasMoreElements())
            {
                String value = tok.nextToken();
                if (cnt < 0)
                    cnt = Integer.parseInt(value);
                else
                    type = Integer.parseInt(value);
            }
            return(type);
        }
        else
            return(-1);
    }

    /**
     * This returns the map's live key view, so later additions appear in it and removals through
     * it change the counter.
     */
    public Set<String> keys() {
       return(content.keySet());
    }

    public int size() {
      return(content.size());
    }

}
