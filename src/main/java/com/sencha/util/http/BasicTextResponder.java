/*
 * Responder whose fallback output, absent a format, is plain text.
 */
package com.sencha.util.http;

public class BasicTextResponder extends BasicResponder
{
    public OutputFormatter createDefaultFormatter()
    {
        return new TextOutputFormatter();
    }
}
