/*
 * Exception type for database engine errors. Each constructor forwards a format string with
 * arguments, a cause, or both to the matching BasicException constructor, and the no-argument form
 * supplies a fixed message.
 */
package com.sencha.database;

import com.sencha.exceptions.BasicException;

@SuppressWarnings("serial")
public class EngineException extends BasicException
{
    public EngineException()
    {
        this("Engine exception");
    }
    
    public EngineException(String fmt, Object ... args)
    {
        super(fmt, args);
    }
    
    public EngineException(Throwable ex)
    {
        super(ex);
    }
    
    public EngineException(Throwable ex, String fmt, Object ... args)
    {
        super(ex, fmt, args);
    }
}
