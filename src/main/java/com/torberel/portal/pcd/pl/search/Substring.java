/*
 * Wildcard leaf. The constructor splits the pattern at '*' into decoded fragments, records whether
 * it begins or ends with '*', and, when a collator exists, builds one collation iterator per
 * fragment plus a bit mask for the collator's strength. matches places the fragments in order
 * inside a value; each is found by indexOf, which uses either String.indexOf or a walk over
 * collation elements through match. patternToString renders the same fragments back as a SQL like
 * pattern or as filter text. The text iterator is cached in a field and reused, so calls on one
 * instance share that state.
 */
package com.torberel.portal.pcd.pl.search;

import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.pcd.pl.PlRuntimeException;

import java.text.CollationElementIterator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Matches the supplied values against a wildcard pattern
 * and converts the pattern for sql.
 *  
 */
public final class Substring extends LeafExpression
{
    private final boolean beginStar;

    private final boolean endStar;

    private String[] patternArray;

    /**
     * One iterator per fragment at the same index as in patternArray; null when there is no
     * collator.
     */
    private CollationElementIterator[] patternIteratorArray;

    // a rule based collator is needed to get the iterators
    private CollationElementIterator textIterator;

    /**
     * Keeps only the collation-element bits the strength uses: PRIMARY keeps the upper 16 bits
     * (primary order), SECONDARY also keeps the next 8, and other strengths keep all 32.
     */
    private final int mask;

    /**
     * Masked form of CollationElementIterator.NULLORDER, which has all bits set; match sees it
     * when the pattern iterator is exhausted.
     */
    private final int done;

    private static final int ENCODE_NOT = 0;

    private static final int ENCODE_SQL_ESCAPE = 1;

    private static final int ENCODE_ASCII = 2;

    public Substring(String anId, String aPattern, Locale aLocale) throws ParseException
    {
        super(anId, aLocale);

        // The pattern must be non-empty because charAt(0) is read. Example: "*ab*c" sets beginStar
        // true and endStar false and splits into fragments ab and c.
        beginStar = aPattern.charAt(0) == '*';
        endStar = aPattern.charAt(aPattern.length() - 1) == '*';

        List<String> l = StringUtils.tokenizeIntoList(new ArrayList<String>(), aPattern, '*');

        patternArray = new String[l.size()];
        l.toArray(patternArray);

        for (int i = 0; i < patternArray.length; i++)
        {
            patternArray[i] = decode(patternArray[i]);
        }

        // The collator is cast to RuleBasedCollator because only that class hands out collation
        // element iterators.
        RuleBasedCollator coll = (RuleBasedCollator)getCollator();
        if(coll != null)
        {
            patternIteratorArray = new CollationElementIterator[patternArray.length];
            for (int i = 0; i < patternArray.length; i++)
            {
                patternIteratorArray[i] = coll.getCollationElementIterator(patternArray[i]);
            }

            mask = getMask(getCollator().getStrength());
            done = 0xFFFFFFFF & mask;
        }
        else
        {
            patternIteratorArray = null;
            mask = 0;
            done = 0;
        }    
    }

    /**
     * Dates are matched against their millisecond value, the same form the DATE comparator parses
     * from filter text; other types use toString, and null never matches.
     */
    protected boolean evaluate(PcdAttributeValueType type, Object attrVal)
    {
        if (attrVal != null)
        {
            if (PcdAttributeValueType.DATE.equals(type))
            {
                // Dates are converted to a long for search evaluation
                return matches(String.valueOf(((Date) attrVal).getTime()));
            }
            else
            {
                return matches(attrVal.toString());
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Example with pattern a*b on value axb: with no leading star, a must match at 0; with no
     * trailing star, b must match at the tail and endidx becomes 2. The loop finds a at 0, moves
     * startidx to 1, then finds b at 2, which is not past endidx, and returns true. Each fragment
     * must begin after the previous one ends, and a fragment found beyond endidx fails the match.
     */
    public boolean matches(String value)
    {
        if (patternArray.length == 0)
            return true;

        int startidx = 0;
        int endidx = 0;
        if (beginStar)
        {
            startidx = indexOf(value,0,0);
            if (startidx < 0)
            {
                return false;
            }
        }
        else
        {
            if (!startsWith(value,0))
            {
                return false;
            }
            startidx = 0;
        }
        if (endStar)
        {
            // With a trailing star, endidx is the position just after the last occurrence of the
            // final fragment, which bounds how far the loop may search.
            endidx = lastIndexOf(value, patternArray.length - 1) + patternArray[patternArray.length - 1].length();
            if (endidx < 0)
            {
                return false;
            }
        }
        else
        {
            if (!endsWith(value, (patternArray.length - 1)))
            {
                return false;
            }
            endidx = value.length() - 1;
        }
        for (int i = 0; i < patternArray.length; i++)
        {
            if (startidx >= value.length())
            {
                return false;
            }
            int foundAt = indexOf(value,i,startidx);
            if ((foundAt < 0) || (foundAt > endidx))
            {
                return false;
            }
            // Moves past the fragment by its character length.
            startidx = foundAt + patternArray[i].length();
        }
        return true;
    }

    // determines the last occurence of the pattern by searching forward through
    // all occurences, starting behind the previous one
    private int lastIndexOf(String value, int patternIdx)
    {
        int startIdx = 0;
        int idx = -1;
        while(startIdx > -1)
        {
            startIdx = indexOf(value, patternIdx, startIdx);

            if (startIdx > -1)
            {
                idx = startIdx;
                // Searching resumes after each hit, so overlapping occurrences are skipped: in
                // aaa, fragment aa is found only at offset 0.
                startIdx = startIdx + patternArray[patternIdx].length();
            }
        }
        return idx;
    }

    private boolean startsWith(String value, int patternIdx)
    {
        return (indexOf(value, patternIdx,0) == 0);
    }

    private boolean endsWith(String value, int patternIdx)
    {
        // searches for the pattern only from the last possible position on
        int idx = indexOf(value, patternIdx, value.length() - patternArray[patternIdx].length());
        
        // Any hit at or after the tail start counts. A negative start, which occurs when the
        // fragment is longer than the value, is clamped to 0 inside indexOf.
        return (idx > -1);
    }
    
    // determines if the content of index patternIteratorIdx is contained in the text. The algorithm checks
    // starting from startIdx in a forward search for the actual pattern until he has found one occurence
    private int indexOf(String text, int patternIteratorIdx, int actStartIdx)
    {
        int startIdx = actStartIdx;

        // At IDENTICAL strength the fragment is matched literally with String.indexOf and no
        // iterators are used.
        if(getCollatorStrength() == java.text.Collator.IDENTICAL)
        {
            return text.indexOf(patternArray[patternIteratorIdx], startIdx);    
        }
        
        RuleBasedCollator coll = (RuleBasedCollator)getCollator();
        
        // The text iterator is built once and then retargeted with setText, so every call shares
        // it.
        if(textIterator != null)
        {
            textIterator.setText(text);
        }
        else
        {
            textIterator = coll.getCollationElementIterator(text);
        }
        
        if(startIdx < 0)
        {
            startIdx = 0;
        }
        
        // Tries each character offset in turn and rewinds the fragment iterator before each try.
        // Returns the first offset where the whole fragment matches, so fragment b in axb gives 2.
        for(int i = startIdx; i < text.length(); i++)
        {
            textIterator.setOffset(i);
            patternIteratorArray[patternIteratorIdx].reset();
            if(match(textIterator, patternIteratorArray[patternIteratorIdx]))
            {
                return i;
            }
        }    
    
        return -1;
    }


    /**
     * Compares masked collation elements pairwise until the pattern runs out (patternElement ==
     * done) or two elements differ. An element that masks to 0 is ignorable at this strength: a
     * zero in the text advances only the text, and a zero in the pattern advances only the
     * pattern. If the text ends first, its NULLORDER masks to done and differs from the pending
     * pattern element, giving false.
     */
    private boolean match(CollationElementIterator textIter, CollationElementIterator patternIter)
    {
      boolean getPattern = true;
      boolean getTarget = true;
      int patternElement = 0;
      int targetElement = 0;

      for(;;)
      {
        if (getPattern)
          patternElement = patternIter.next() & mask;

        if (getTarget)
          targetElement = textIter.next() & mask;

        getPattern = true;
        getTarget = true;

        if (patternElement == done)
        {
          return true;
        }

        if(targetElement == 0)
        {
          getPattern = false;
        }
        else if(patternElement == 0)
        {
          getTarget = false;
        }
        else if(targetElement != patternElement)
        {
          return false;
        }
      }
    }

    private final int getMask(int collationStrength)
    {
        switch (collationStrength)
        {
            case  java.text.Collator.PRIMARY:
                return 0xFFFF0000;
            case  java.text.Collator.SECONDARY:
                return 0xFFFFFF00;
            // Strengths not listed, tertiary and identical, keep every bit.
            default: // TERTIARY & IDENTICAL
                return 0xFFFFFFFF;
        }
    }

    public String getSqlOperator()
    {
        return " like ";
    }

    /**
     * Produces a SQL like pattern in which stars become % and the characters %, _ and backslash
     * inside fragments are escaped; fragment 5% with both stars gives %5\%%.
     */
    public String getSqlValue()
    {
        StringBuffer sb = new StringBuffer();
        patternToString(sb, '%', ENCODE_SQL_ESCAPE);
        return sb.toString();
    }

    /**
     * Writes (id=pattern) with fragments encoded and the stars restored.
     */
    public void toString(StringBuffer sb)
    {
        sb.append('(');
        sb.append(encode(getIdForPrinting()));
        sb.append('=');
        patternToString(sb,'*',ENCODE_ASCII);
        sb.append(')');
    }

    /**
     * Rebuilds the pattern by putting genChar between fragments and at either end where the
     * original pattern had a star.
     */
    private void patternToString(StringBuffer sb, char genChar, int encode)
    {
        if (beginStar)
        {
            sb.append(genChar);
        }

        for (int i = 0; i < patternArray.length; i++)
        {
            if (i > 0)
            {
                sb.append(genChar);
            }
            switch (encode)
            {
                case ENCODE_NOT :
                    {
                        sb.append(patternArray[i]);
                        break;
                    }
                case ENCODE_SQL_ESCAPE :
                    {
                        sb.append(escapeSqlWilcardCharacters(patternArray[i]));
                        break;
                    }
                case ENCODE_ASCII :
                    {
                        sb.append(encode(patternArray[i]));
                        break;
                    }
                default :
                    throw new PlRuntimeException("no such encoding type, encode=" + encode);
            }
        }

        if (endStar)
        {
            sb.append(genChar);
        }
    }

    /**
     * Escapes the sql wildcards ('%', '_') and the backslash with a backslash.
     * 
     */
    private String escapeSqlWilcardCharacters(String inputStr)
    {
        StringBuffer strBuf = new StringBuffer(inputStr);

        // Walks backwards so that an inserted backslash shifts only characters already handled;
        // a_b becomes a\_b.
        for (int i = strBuf.length() - 1; i >= 0; i--)
        {
            char currentChar = strBuf.charAt(i);
            if (currentChar == '%' || currentChar == '_' || currentChar == '\\')
            {
                strBuf.insert(i, '\\');
            }
        }
        return strBuf.toString();
    }

}
