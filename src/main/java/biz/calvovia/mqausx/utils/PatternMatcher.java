package biz.calvovia.mqausx.utils;

/**
 * This class provide wildcard pattern matching.
 */
public class PatternMatcher
{
	public static final int BAD_CONSTRUCT	= 6;
	public static final int LITERAL_MISMATCH = 5;
	public static final int BRACKET_FAILED	= 4;
	public static final int TEXT_END	  	= 3;
	public static final int PATTERN_END   	= 2;
	public static final int MATCH	   		= 1;
	public static final int INTERNAL_FAILURE = 0;
	public static final int ESCAPE_AT_END 	= -1;
	public static final int NO_RANGE_END	= -2;
	public static final int CONSTRUCT_OPEN 	= -3;
	public static final int CONSTRUCT_EMPTY	= -4;
	
	private int					lastError = 0;

	public PatternMatcher()
	{
	}
	
    /**
     * hasWildcards(String)
     *
     * Static method to tell whether any wildcards appear in the string
     */
    public static boolean hasWildcards(String source)
    {
		boolean rc = false;
        if ( (source.indexOf( '?' ) != -1) ||
             (source.indexOf( '#' ) != -1) ||
             (source.indexOf( '@' ) != -1) ||
             (source.indexOf( '*' ) != -1) ||
             (source.indexOf( '[' ) != -1) ||
             (source.indexOf( '\\' ) != -1) )
        {
            rc = true;
        }
        return rc;
    }
    
    /**
     * isValidPattern(String)
     *
     * Do an initial check on a presumed pattern to see if it looks valid
     * at a basic level.  Note that this doesn't do a comprehensive check,
     * so a pattern that passes this test might still have errors.
     */
    public boolean isValidPattern(String pattern)
    {
        lastError = INTERNAL_FAILURE;

        int length = pattern.length();
        int i = 0;

        while (i < length)
        {
            switch (pattern.charAt( i ))
            {
            case '[':
                ++i;
                if (i < length && pattern.charAt( i ) == ']')
                {
                    lastError = CONSTRUCT_EMPTY;
                    return( false );
                }

                if (i >= length-1)
                {
                    lastError = CONSTRUCT_OPEN;
                    return( false );
                }

                // scan rest of brackets
                while (pattern.charAt( i ) != ']')
                {
                    if (pattern.charAt( i ) == '\\')
                    {
                        ++i;
                        if (i++ == length-1)
                        {
                            lastError = ESCAPE_AT_END;
                            return( false );
                        }
                    }
                    else
                    {
                        ++i;
                    }

                    if (i >= length)
                    {
                        lastError = CONSTRUCT_OPEN;
                        return( false );
                    }

                    if (pattern.charAt( i ) == '-')
                    {
                        ++i;
                        if ((i >= length-1) || (pattern.charAt( i ) == ']'))
                        {
                            lastError = NO_RANGE_END;
                            return( false );
                        }

                        if (pattern.charAt( i ) == '\\')
                            ++i;
                        if (i++ == length-1)
                        {
                            lastError = ESCAPE_AT_END;
                            return( false );
                        }
                    }
                } // end while
                break;

            case '\\':
                ++i;
                if (i == length)
                {
                    lastError = ESCAPE_AT_END;
                    return( false );
                }
                ++i;
                break;

            default:
                ++i;
                break;
            } // end switch
        } // end while
        return( true );
    }
    
    /**
     * matchCode(String)
     *
     * Match the given pattern against the given string.
     *
     */
    public int matchCode(String pattern, String source)
    {
        int i, j, x;
        boolean inverse;
        int hiChar, loChar;
        boolean found;
        boolean closed;

        int plen = pattern.length();
        int slen = source.length();

        for (i = j = 0; i < plen; ++i, ++j)
        {
            // source exhausted: only a final '*' can still match
            if (j > slen-1)
                return( ((pattern.charAt( i ) == '*') && (i == plen-1)) ? MATCH : TEXT_END );

            switch (pattern.charAt( i ))
            {
            case '?':   // match any one character
            	break;

            case '#':   // match one numeric character
                if (!(Character.isDigit( source.charAt( j ))))
                    return( LITERAL_MISMATCH );
                break;

            case '@':   // match one alphabetical character
                if (!(Character.isLetter( source.charAt( j ))))
                    return( LITERAL_MISMATCH );
                break;

            case '*':   // match any number of any character including none
                return( matchStar( pattern.substring( i ), source.substring( j )) );
                
            case '[':  // starts a character class/range set
                ++i;
                if (i >= plen-1)
                    return( BAD_CONSTRUCT );

                // should be a '!' or '^' to indicate an inverse range
                if ((pattern.charAt( i ) == '!') || (pattern.charAt( i ) == '^'))
                {
                    inverse = true;
                    ++i;
                }
                else
                {
                    inverse = false;
                 }

                // an empty set is a bad construct
                if (pattern.charAt( i ) == ']')
                     return( BAD_CONSTRUCT );

                found = false;
                closed = true;
                while (closed)
                {
                    // look for the closing bracket
                    if (pattern.charAt( i ) == ']')
                    {
                        closed = false;
                        continue;
                    }

                    // check for escaped characters
                    if (pattern.charAt( i ) == '\\')
                        x = ++i;
                    else
                        x = i;
                    
                    // make sure the set does not run off the end of the pattern
                    if (i >= plen-1)
                        return( BAD_CONSTRUCT );

                    // get lo range char
                    loChar = pattern.charAt( x );
                    ++i;
                    
                    // check for range indicator
                    if (pattern.charAt( i ) == '-')
                    {
                        // get hi range char
                        ++i;
                        if (i >= plen-1 || pattern.charAt( i ) == ']')
                            return( BAD_CONSTRUCT );
                        hiChar = pattern.charAt( x = i );
                        if (hiChar == '\\')
                        {
                            hiChar = pattern.charAt( x = ++i );
                            if (i >= plen-1)
                                return( BAD_CONSTRUCT );
                        }
                        ++i;
                    }
                    else
                        hiChar = loChar;

                    // see if we found a match
                    if (loChar < hiChar)
                    {
                        if ((source.charAt( j ) >= loChar) && (source.charAt( j ) <= hiChar))
                        {
                            found = true;
                            closed = false;
                        }
                    }
                    else
                    {
                        if ((source.charAt( j ) >= hiChar) && (source.charAt( j ) <= loChar))
                        {
                            found = true;
                            closed = false;
                        }
                    }
                }

                if ((inverse && found) || (!inverse && !found))
                {
                    // the set test failed
                    return( BRACKET_FAILED );
                }
                else if (found)
                {
                    // the set matched, so now we just need to skip to the end
                    while (pattern.charAt( i ) != ']')
                    {
                        if (i >= plen-1)
                            return( BAD_CONSTRUCT );
                        if (pattern.charAt( i ) == '\\')
                        {
                            i++;
                            if (i >= plen-1)
                                return( BAD_CONSTRUCT );
                        }
                        i++;
                    }
                }
                break;
                
            case '\\':
                ++i;
                if (i >= plen)
                    return( BAD_CONSTRUCT );
                // Flow on down to default and do compare

            default:
                if (!(pattern.charAt( i ) == source.charAt( j )))
                    return( LITERAL_MISMATCH );
                break;
            } // end switch
        } // end for
        if (j != slen)
        {
            return( PATTERN_END );
        }
        return( MATCH );
    }

    /**
     * matchStar(String, String)
     *
     * This function processes a sequence of characters that begins with '*'
     * character.  We want to pass everything after the first non matching
     * character to matchCode(), and if it fails to match at one point, shift
     * one character and try again
     *
     * To speed things up a little, this skips ahead before calling matchCode().
     */
    private int matchStar(String pattern, String source)
    {
    	
        int i = 0, j = 0, ii = 0;
        int rc = INTERNAL_FAILURE;

        int plen = pattern.length();
        int slen = source.length();

        try
        {
        while (i < plen && pattern.charAt( i ) == '?' || pattern.charAt( i ) == '*')
        {
            if (pattern.charAt( i ) == '?')
            {
                if (j++ >= slen)
                    return( TEXT_END );
            }
            i++;
        }
        } catch (StringIndexOutOfBoundsException ex) {}

        // optimization for trailing '*'
        if (i >= plen)
            return( MATCH );
        if (j >= slen)
            return( TEXT_END );
        
        ii = i;
        if (pattern.charAt( i ) == '\\')
        {
            ii = i + 1;
            if (ii >= plen)
                return( BAD_CONSTRUCT );
        }

        do
        {
            // Special case pattern.charAt( ii ) is '[', '#' or '@'
            // we assume that there will be something to match since the
            // construct would have had to have been valid to get this far
            if (pattern.charAt( ii ) == source.charAt( j ) ||
                pattern.charAt( ii ) == '[' || pattern.charAt( ii ) == '#' || pattern.charAt( ii ) == '@')
                rc = matchCode( pattern.substring( i ), source.substring( j ) );
            if (j++ >= slen-1 && rc != MATCH)
                rc = TEXT_END;
        } while ((rc != MATCH) && (rc != TEXT_END) && (rc != BAD_CONSTRUCT));

        return( rc );
    }

    /*
             P r e d i c a t e s
    */

    public boolean matches( String pattern, String source )
    {
        lastError = matchCode( pattern, source );
        return( lastError == MATCH );
    }
    
    /*
                A c c e s s o r s
    */

    /**
     * getLastError()
     *
     * Return the last error code.
     */
    public int getLastError()
    {
        return( lastError );
    }

    /*
                M u t a t o r s
    */

    /**
     * setLastError(int)
     *
     * Set the last error code.
     */
    public void setLastError( int rc )
    {
        lastError = rc;
    }
}
