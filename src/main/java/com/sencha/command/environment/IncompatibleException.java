package com.sencha.command.environment;

import com.sencha.exceptions.BasicException;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionMatch;

import java.io.File;

/**
 * Indicates that this version of Cmd is incompatible with the required
 * version.
 */
public class IncompatibleException extends BasicException
{
    private VersionMatch _match;

    /**
     * Construct this exception with a VersionMatch instance to compare the
     * installed version of Cmd against the required version.
     * 
     * @param match The version incompatibility information.
     */
    public IncompatibleException(VersionMatch match) {
        // The message is built before the field is set. A null match reports the required range as
        // "unspecified".
        super(StringUtil.formatString("Sencha Cmd version (%s) is incompatible with required version (%s)", 
                new CmdEnvironment().getVersion(),
                match == null ? "unspecified" : match.getRequiredRange().toString()));
        _match = match;
    }

    /**
     * Returns null when there was no match information.
     */
    public File getMatchPath() {
        if (_match != null) {
            return _match.getPath();
        }
        return null;
    }
}
