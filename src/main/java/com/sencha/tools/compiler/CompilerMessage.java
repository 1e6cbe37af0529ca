package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.js.BaseNode;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

/**
 * Each constant pairs a numeric id with fixed text; ids are not unique, so
 * UnsupportedExtDefineFormat and UnsupportedExtDefineFormatDebug both print as C1003.
 */
public enum CompilerMessage
{
    /**
     * Warning emitted when Rhino encounters a parse error
     */
    RhinoParseWarning(1000, "Rhino Parse Warning"),


    /**
     * DynamicReferenceNotRequired <br/>
     * Warning emitted when a dynamic specifier is given that does not
     * have a matching require
     */
    DynamicReferenceNotRequired(1001, "Class was referenced but not explicitly required",
            false, true),

    /**
     * DynamicReferenceNotFound <br/>
     * Warning emitted when a dynamic reference (this.createView('sur.foo')) is found
     * that does not resolve to a current class in the dependency tree
     */
    DynamicReferenceNotFound(1002, "Class was referenced but not found", false, true),

    /**
     * UnsupportedExtDefineFormat <br/>
     * Warning emitted when an Ext.define is found that uses a format not supported by the compiler,
     * e.g. using a variable rather than a String for the class name
     */
   UnsupportedExtDefineFormat(1003, "Unsupported Ext.define syntax"),

    UnsupportedExtDefineFormatDebug(1003, "Unsupported Ext.define syntax", false, true),

    /**
     * Warning emitted when an Ext.require call is not invoked at the global scope level
     */
    ExtRequireNoAtRoot(1004, "Call to Ext.require detected not at global scope"),


    /**
     * Warning(s) emitted directly by the Google Closure ecmascript compiler
     */
    ClosureWarn(1005, "Closure Compiler Warning"),


    /**
     * Warning emitted when an unspecified warning condition is detected
     */
    GenericWarn(1006, "Sencha Compiler Warning"),


    /**
     * This warning is applied when a usesClassName is found specifying a class that
     * could not be located<br/>
     */
    UnmetUsesWarn(1007, "Uses reference had no matching files", false, true),

    /**
     * This is warning is applied when a requires is found specifying a class that
     * could not be located
     */
    UnmetRequirementWarn(1008, "Requirement had no matching files", false, true),


    /**
     * This warning is applied when a requirement chain is detected
     */
    CircularRequirementsWarn(1009, "Circular reference in requirements chain"),

    UnmetExternalRequirementWarn(1010, "External Requirement had no matching files", false, true),

    UnmetExternalUsesWarn(1011, "External Uses reference had no matching files", false, true),


    /**
     * Warning emitted when YUI Compressor encounters an error
     */
    YuiParseWarning(1012, "YUI Parse Warning"),

    MultipleAliasMatchesWarn(1013, "Encountered Multiple matches for alias reference", false, false),
    
    CallParentMethodNotFound(1014, "callParent has no target", false),

    CallSuperMethodNotFound(1015, "callSuper has no target", false),

    /**
     * Warning emitted when a node of an unexpected type appears where a
     * class definition is expected
     */
    UnexpectedNodeType(1016, "Unexpected node type", false),

    CoreCircularRequirementsWarn(1017, "Circular reference in requirements chain for core files"),

    CallSuperMethodNotInOverride(1018, "callSuper should only be used in an override", false),

    NamespaceConflictWithDefine(1019, "Namespace conflicts with defined class name", false),


    /**
     * Error emitted when Rhino encounters a parse error
     */
    RhinoParseError(2000, "Rhino Parse Error", true),


    /**
     * ClosureError <br/>
     * Error emitted directly by the Google Closure ecmascript compiler
     */
    ClosureError(2001, "Closure Compiler Error", true),

    GenericError(2002, "Sencha Compiler Error", true),

    UnmetUsesError(2007, "Uses reference had no matching files", true),

    UnmetRequirementError(2008, "Requirement had no matching files", true),

    YuiParseError(2009, "YUI Parse Error", true),

    MultipleAliasMatchesError(2013, "Encountered Multiple matches for alias reference", true),

    InvalidCallParentForm(2014, "callParent expects 0 or 1 argument", true),

    InvalidCallSuperForm(2015, "callSuper expects 0 or 1 argument", true),

    NoOverrideTarget(2016, "Override target not found", true),

    CastError(2017, "Node cast failure", true),

    UnknownNameLookup(2018, "Reference contained null or empty name", true),

    /**
     * Optimizer analysis warning emitted for a class that is used but not required.
     */
    UsedButNotRequired(3000, "Class was referenced but not required", false),

    RequiredButNotUsed(3001, "Class was required but not referenced", false),

    ReferencedButNotRequired(3002, "Class was referenced but not required or used", false),
	
	DebuggerDetected(9000, "Encountered 'debugger' statement", false),

    UnspecifiedError(10000, "UNSPECIFIED ERROR", true),;

    /**
     * This block runs after every constant is built, so setEnabled here only changes the enabled
     * flag of those two messages, which stay silent until a caller turns them back on.
     */
    static
    {
        /**
         * Disabled by default
         */
        RequiredButNotUsed.setEnabled(false);
        UsedButNotRequired.setEnabled(false);
        
    }


    /**
     * Two-argument form defaults to a warning that is neither error nor debug.
     */
    CompilerMessage(int id, String message)
    {
        this(id, message, false);

    }


    CompilerMessage(int id, String message, boolean iserr)
    {
        this(id, message, iserr, false);
    }


    /**
     * Debug applies only when the message is not an error, since doLog checks the error flag
     * first.
     */
    CompilerMessage(int id, String message, boolean iserr, boolean isdebug)
    {
        _id = id;
        _message = message;
        _isError = iserr;
        _isDebug = isdebug;
    }


    public int getId()
    {
        return _id;
    }


    public String getMessage()
    {
        return _message;

    }


    /**
     * Error level wins over debug level, which wins over warn; when the message is disabled
     * nothing is logged but the text is still returned so callers can reuse it.
     */
    public String doLog(String message)
    {
        if (_enabled)
        {
            if (_isError)
            {
                _logger.error(message);
            }
            else if (_isDebug)
            {
                _logger.debug(message);
            }
            else
            {
                _logger.warn(message);
            }
        }
        return message;
    }


    /**
     * Returns a message in the pattern: message -- filename:line:position
     * 
     * @param filename - source file ("unknown-file" is used when null or empty)
     * @param lineno - line number
     * @param position - position value (omitted when not positive)
     * @param message - base message text
     * @return formatted message
     */
    public String formatFileMessage(String filename, int lineno, int position, String message)
    {

        filename = StringUtil.isNullOrEmpty(filename) ? "unknown-file" : filename;

        String location = filename + ":" + lineno;
        // A line of -1 is still printed, but a zero or negative position is dropped, e.g. ("a.js",
        // 12, 0) gives "a.js:12" and ("a.js", 12, 5) gives "a.js:12:5".
        if (position > 0)
        {
            location += ":" + position;
        }

        return StringUtil.formatString("%s -- %s", message, location);


    }


    private String getFormattedMessage(String subMessage)
    {
        String message = getMessage();
        int messagenum = getId();
        // The id is right-aligned in four characters, so 1003 gives "C1003: Unsupported Ext.define
        // syntax" and a five-digit id such as 10000 widens to "C10000".
        message = StringUtil.formatString("C%4d: %s", messagenum, message);

        // Null and empty detail text both leave the base message without the parenthesised suffix.
        if (!StringUtil.isNullOrEmpty(subMessage))
        {
            message += " (" + subMessage + ")";
        }
        return message;
    }


    public String log(String filename,
        int lineno,
        int position,
        String message)
    {
        return this.doLog(this.formatFileMessage(filename, lineno, position,
                getFormattedMessage(message)));
    }


    public String log(String filename, int lineno, int position)
    {
        return log(filename, lineno, position, null);
    }


    public String log(String filename,
        BaseNode node,
        String message, Object ... params)
    {
        // The node is read without a null check here, unlike log(BaseNode, String), which falls
        // back to "unknown-file" and -1 values.
        return this.log(filename, node.getLine(), node.getOffset(),
                StringUtil.formatString(message, params));
    }


    public String log(String filename, BaseNode node, String message)
    {
        return this.log(filename, node.getLine(), node.getOffset(),
                message);
    }


    public String log(String filename, String message, Object ... params)
    {
        // Without a node there is no location, so line and position are passed as -1.
        return this.log(filename, -1, -1,StringUtil.formatString(message, params));
    }


    public String log(String filename, String message)
    {
        return this.log(filename, -1, -1, message);
    }


    public String log(String filename)
    {
        return this.log(filename, -1, -1);
    }


    public String log(BaseNode node, String message, Object ... params)
    {
        return log(node, StringUtil.formatString(message, params));
    }


    public String log(BaseNode node)
    {
        return this.log(node, null);
    }


    /**
     * A null node or a node without a source file reports "unknown-file"; with a node the
     * canonical path of its source file is used.
     */
    public String log(BaseNode node, String message)
    {
        int line = -1;
        int offset = -1;
        String sourceName = "unknown-file";

        if (node != null)
        {
            line = node.getLine();
            offset = node.getOffset();
            if (node.getSourceFile() != null)
            {
                sourceName = node.getSourceFile().getCanonicalPath();
            }
        }

        // Empty text goes through the overload that passes null detail, so no "()" suffix is
        // added.
        if (!StringUtil.isNullOrEmpty(message))
        {
            return log(sourceName, line, offset, message);
        }
        else
        {
            return log(sourceName, line, offset);
        }
    }


    public boolean isEnabled()
    {
        return _enabled;
    }


    public void setEnabled(boolean enabled)
    {
        this._enabled = enabled;
    }

    private static final Logger _logger;
    /**
     * Static fields of an enum are set up after its constants, so the logger is only read by
     * logging calls, never from a constructor.
     */
    static
    {
        _logger = SenchaLogManager.getLogger();
    }

    private int _id;

    private String _message;

    private boolean _isError = false;

    private boolean _isDebug = false;

    /**
     * Every message starts enabled apart from the two turned off in the static block.
     */
    private boolean _enabled = true;
}
