/*
 * Describes two line-ending styles, CR for bare \n and CRLF for \r\n. Each can detect its style in
 * text, convert text to it, and tell whether it is the platform's StringUtil.NewLine.
 */
package com.sencha.util;

import java.util.regex.Pattern;

public enum LineEnding
{
    CR
    {
        @Override
        public String fixup(String text)
        {
            // E.g. "a\r\nb" becomes "a\nb"; a lone \r stays.
            return text.replaceAll("\r\n", "\n");
        }

        @Override
        public boolean isMatch(String text)
        {
            return _crPattern.matcher(text).find();
        }

        @Override
        public boolean isNative()
        {
            return StringUtil.NewLine.equals("\n");
        }
    },
    CRLF
    {
        @Override
        public String fixup(String text)
        {
            // Only a \n without a preceding \r gains one, so "a\nb\r\n" becomes "a\r\nb\r\n".
            return text.replaceAll("(?<!\r)\n", "\r\n");
        }

        @Override
        public boolean isMatch(String text)
        {
            return _crlfPattern.matcher(text).find();
        }

        @Override
        public boolean isNative()
        {
            return StringUtil.NewLine.equals("\r\n");
        }
    };

    public static final LineEnding ALIEN = CR.isNative() ? CRLF : CR;
    /**
     * Chosen at class load: on a \n platform NATIVE is CR and ALIEN is CRLF, and on a \r\n
     * platform the reverse.
     */
    public static final LineEnding NATIVE = CR.isNative() ? CR : CRLF;

    public static final LineEnding UNIX = CR;
    public static final LineEnding WINDOWS = CRLF;

    // a "\n" not preceded by "\r"
    private static final Pattern _crPattern = Pattern.compile("(?<!\r)\n");
    private static final Pattern _crlfPattern = Pattern.compile("\r\n");

    public abstract String fixup(String text);

    public abstract boolean isMatch(String text);

    public abstract boolean isNative();

}
