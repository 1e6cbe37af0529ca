/*
 * Adapts Rhino's ErrorReporter callbacks to the compiler's message log, choosing YUI or Rhino
 * parse-message kinds from a flag fixed at construction. The two shared static instances cover
 * both modes.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.util.StringUtil;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class SenchaErrorReporter implements ErrorReporter
{
    public static final SenchaErrorReporter DefaultReporter = new SenchaErrorReporter();
    public static final SenchaErrorReporter YuiErrorReporter = new SenchaErrorReporter(true);
    
    private boolean _isYui;
    
    public SenchaErrorReporter() {
        this(false);
    }
    
    public SenchaErrorReporter(boolean yui) {
        _isYui = yui;
    }
    
    @Override
    public void warning(String message, String sourceURI, int line,
            String lineText, int offset) 
    {
        CompilerMessage cmsg = _isYui ? CompilerMessage.YuiParseWarning : CompilerMessage.RhinoParseWarning;
        cmsg.log(sourceURI, line+1, offset, StringUtil.formatString("%s => %s",message, lineText));
    }

    @Override
    public void error(String message, String sourceURI, int line,
            String lineText, int offset) 
    {
        CompilerMessage cmsg = _isYui ? CompilerMessage.YuiParseError : CompilerMessage.RhinoParseError;
        cmsg.log(sourceURI, line+1, offset, StringUtil.formatString("%s => %s",message, lineText));
    }

    @Override
    public EvaluatorException runtimeError(String message, String sourceURI,
            int line, String lineText, int offset) 
    {
        CompilerMessage cmsg = _isYui ? CompilerMessage.YuiParseError : CompilerMessage.RhinoParseError;
        cmsg.log(sourceURI, line+1, offset, StringUtil.formatString("%s => %s",message, lineText));
        // Logs the same way as error, then returns the exception rather than throwing it; under
        // Rhino's ErrorReporter contract, the caller is the one that throws it.
        return new EvaluatorException(message);
    }

}
