package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;

import java.util.BitSet;

import org.slf4j.Logger;

/**
 * 	Strip comments and whitespace from the JS passed in.
 *  Usage: set the srcFile and outFile attributes and execute.
 *  Example:
 *  <pre>
 *    &lt;strip-js srcFile="/path/to/unpacked-file.js"
 *       outFile="/path/to/packed-file.js"/&gt;
 *  </pre>
 */
public class StripJS extends BaseAntTask
    {
    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * The javascript file to strip comments and whitepace from.
     * @param srcFile srcFile The source file
     */
    public void setSrcFile(String srcFile)
        {
        _srcFile = srcFile;
        // Only the first call seeds the output path, so setting srcFile again after it leaves
        // outFile pointing at the earlier source; an explicit setOutFile always wins over this
        // default.
        if (_outFile == null) _outFile = srcFile;
        }

    /**
     *  Optional output file. By default, the srcfile will be overwritten
     * @param outFile outFile the output path
     */
    public void setOutFile(String outFile)
        {
        _outFile = outFile;
        }

    /**
     * Whether or not to remove /*..**\/ style comments.
     * NOTE: /*@ style comments are always kept.
     */
    public void setBlockComments(boolean blockComments)
        {
        _blockComments = blockComments;
        }

    /**
     * Optional text to use in a header block comment
     */
    public void setHeader(String header)
        {
        _header = header;
        }

    /**
     * Whether or not to remove // style line comments
     */
    public void setLineComments(boolean lineComments)
        {
        _lineComments = lineComments;
        }

    /**
     * Whether or not keep the first normal comment or not.
     */
    public void setKeepFirstComment(boolean b)
        {
        _keepFirst = b;
        }

    /**
     * Backwards compatible names
     */
    public void setWhiteSpcae(boolean b)
        {
        setWhiteSpace(b);
        }
    public void setWhiteSpace(boolean b)
        {
        _whiteSpace = b;
        }
    @Override
    public void doExecute()
        {
        String content = readFile(_srcFile);
        _logger.info("srcfile: " + _srcFile + " (" + content.length() + " bytes)");
        // The header is prepended after stripping so that it survives even when block comments are
        // removed.
        content = strip(content, _keepFirst, _blockComments, _lineComments, _whiteSpace);
        if (_header != null)
            content = "/*\n" + _header + "\n*/\n" + content;
        _logger.info("outfile: " + _outFile + " (" + content.length() + " bytes)");
        writeFile(_outFile, content);
        }

    /**
     * Does the guts of the stripping
     *
     * <b>Note:</b> This method works on the assumption that the JavaScript is
     * is valid or at the very least does not have mismatched [{()}] chars.
     *
     * @param inStr The input string
     * @param saveFirstCommentBlock Whether or not to keep the first normal comment
     * @param blockComments Whether or not to remove /*...*\/ style comments
     * @param lineComments Whether or not to remove // style comments
     * @param whiteSpace Whether or not to remove whitespace
     *
     * @return The stripped output
     */
    public static String strip(String inStr,
                               boolean saveFirstCommentBlock,
                               boolean blockComments,
                               boolean lineComments,
                               boolean whiteSpace)
        {
        // Output is built in one pass; i only ever moves forward and each branch must advance it,
        // or the outer loop would spin forever.
        StringBuilder   output = new StringBuilder();
        char            ch;
        char            ch2;
        int             endC;
        int             i;
        int             j;
        // Counts newlines seen so far; a comment counts as "first" only while this is still zero,
        // so any newline before it disqualifies it.
        int             line = 0;
        int             nextC;
        int             slen = inStr.length();

        //
        // Loop through the chars looking for a comment or spaces:
        //

        for (i = 0; i < slen; )
            {
            //
            // Skip over anything uninteresting (i.e. it's not punctuation, it's
            // not a space or newline, and it's not an open brace):
            //

            for (j = i; j < slen; j++)
                {
                if (_punctuationChars.get(inStr.charAt(j)))
                    break;
                }

            if (i != j)
                {
                output.append(inStr, i, j);
                i = j;
                }

            if (i >= slen)
                break;

            ch = inStr.charAt(i);

            //
            // Check for /*..**\/ comments:
            //

            if ( (ch == '/') &&
                 (inStr.charAt(i + 1) == '*') &&
                 (inStr.charAt(i + 2) != '@') )
                {
                endC = inStr.indexOf("*/", i + 2);
                if (endC == -1)
                    throw new RuntimeException("Found invalid /*..*/ comment");

                if ( (saveFirstCommentBlock && (line == 0)) ||
                      !blockComments )
                    {
                    //
                    // Keep the first comment block, or every block when
                    // block comments are not removed
                    //

                    output.append(inStr, i, endC + 2).append('\n');
                    }
                //
                // count the number of newlines for !saveFirstCommentBlock
                // to work properly
                //

                for (j = i + 1; j < endC; j++)
                    {
                    if (inStr.charAt(j) == '\n')
                        line++;
                    }

                i = endC + 2;
                }
                //
                // Check for line comments:
                //

            else if ((ch == '/') && (inStr.charAt(i + 1) == '/'))
                {
                // nextC is where scanning resumes, which is the newline itself, so the newline is
                // handled as whitespace by the final branch.
                nextC = endC = inStr.indexOf('\n', i + 2);
                if (endC == -1)
                    {
                    // With no trailing newline the comment runs to the last character; endC is the
                    // last index kept and nextC ends the loop.
                    endC = slen - 1;
                    nextC = slen;
                    }
                else
                    {
                    //
                    // Trim the whitespace preceding the end of the line
                    //

                    while (_whiteSpaceChars.get(inStr.charAt(endC)))
                        endC--;
                    }

                // A line comment is kept as "first" only when it starts the file at offset 0,
                // unlike block comments, and "//@" comments are always kept.
                if ( (saveFirstCommentBlock && (line == 0) && (i == 0)) ||
                     !lineComments ||
                     (inStr.charAt(i + 2) == '@') )
                    {
                    output.append(inStr, i, endC + 1).append('\n');
                    }
                i = nextC;
                }
                //
                // If a / starts a regex, copy the whole regex to the output
                //

            else if (ch == '/')
                {
                // Looks back past spaces only, not tabs or newlines, to the previous character; a
                // "/" at offset 0 would index -1 and throw.
                for (j = 1; (ch2 = inStr.charAt(i - j)) == ' '; j++);

                // A slash after "=", "(" or ":" is taken as a regex literal; after anything else
                // it is division and is copied as a single character.
                if (ch2 == '=' || ch2 == '(' || ch2 == ':')
                    {
                    // Scans to the closing slash, skipping any backslash and the character after
                    // it, so "\/" does not end the regex; an unterminated regex throws
                    // StringIndexOutOfBoundsException.
                    for (j = 1; (ch2 = inStr.charAt(i + j)) != '/'; )
                        {
                        while (ch2 != '\\' && ch2 != '/')
                            {
                            j++;
                            ch2 = inStr.charAt(i + j);
                            }

                        if (ch2 == '\\')
                            j += 2; // Skip over an escaped char
                        }

                    // Appends from the opening slash through the closing one; flags such as "g"
                    // fall into the next plain run.
                    output.append(inStr, i, i + j + 1);
                    i += j + 1;
                    }
                else
                    {
                    output.append(ch);
                    i++;
                    }
                }

            //
            // Check for "..." strings:
            //

            else if (ch == '"')
                {
                // String bodies are copied untouched so comment markers and whitespace inside
                // literals are preserved; an escaped quote is skipped in pairs.
                for (j = 1; (ch2 = inStr.charAt(i + j)) != '"'; )
                    {
                    while (ch2 != '\\' && ch2 != '"')
                        {
                        j++;
                        ch2 = inStr.charAt(i + j);
                        }

                    if (ch2 == '\\')
                        j += 2; // Skip over an escaped char
                    }

                output.append(inStr, i, i + j + 1);
                i += j + 1;
                }

            //
            // Check for '...' strings:
            //

            else if (ch == '\'')
                {
                for (j = 1; (ch2 = inStr.charAt(i + j)) != '\''; )
                    {
                    while (ch2 != '\\' && ch2 != '\'')
                        {
                        j++;
                        ch2 = inStr.charAt(i + j);
                        }

                    if (ch2 == '\\')
                        j += 2; // Skip over an escaped char
                    }

                output.append(inStr, i, i + j + 1);
                i += j + 1;
                }
            else
                {
                //
                // Check for the newline char so we know which line we are on
                //

                if ((ch == '\n') || (ch == '\r'))
                    {
                    // Both "\r" and "\n" increment line, so a CRLF ending counts twice; this only
                    // matters for the zero test on line.
                    line++;
                    }
                //
                // Don't include whitespace preceding or follwing a punctuation:
                //

                if ( whiteSpace && _whiteSpaceChars.get(ch) )
                    {
                    // Keep one space between a "+" or "-" and a following operator starting with
                    // the same char, so they do not merge into "++" or "--".
                    if ( ((i + 1) < slen) && (output.length() > 0) &&
                         ((inStr.charAt(i + 1) == '+') || (inStr.charAt(i + 1) == '-')) &&
                         (output.charAt(output.length() - 1) == inStr.charAt(i + 1)) )
                        {
                        output.append(' ');
                        i++;
                        continue;
                        }
                    if ( ((i + 1) < slen) &&
                         _punctuationChars.get(inStr.charAt(i + 1)) )
                        {
                        i++;
                        continue;
                        }
                    // Leading whitespace, and whitespace right after emitted punctuation, is
                    // dropped entirely.
                    if (output.length() == 0 ||
                        _punctuationChars.get(output.charAt(output.length()-1)))
                        {
                        i++;
                        continue;
                        }
                    else
                        ch = ' ';
                    }
                output.append(ch);
                i++;
                }
            }

        //
        // Strip trailing whitespace from the file
        //

        i = output.length();
        // Trailing whitespace is removed whatever the flags are; a single newline is then added
        // back only when whitespace is kept.
        while ((i-- > 0) && (_whiteSpaceChars.get(output.charAt(i))))
            output.deleteCharAt(i);

        if (!whiteSpace)
            output.append('\n');
        return output.toString();
        }

    /**
     * Marks each character's code point as a bit for constant-time membership tests by char value.
     */
    private static BitSet makeBitSet(String charString)
        {
        BitSet bs = new BitSet();
        int len = charString.length();
        while (len-- > 0)
            bs.set(charString.charAt(len));
        return bs;
        }

    /**
     * Space, newline, tab and both quote characters are included so that the plain-run scan stops
     * at whitespace and at string starts.
     */
    private static final BitSet _punctuationChars = makeBitSet("^&|!+-*/%=?:;,{}()<>% \n\r\t'\"[]");
    private static final BitSet _whiteSpaceChars = makeBitSet(" \n\r\t");


    private String _outFile;
    private String _srcFile;
    private boolean _blockComments = true;
    private String _header;
    private boolean _lineComments = true;
    private boolean _whiteSpace = false;
    private boolean _keepFirst = true;
    }
