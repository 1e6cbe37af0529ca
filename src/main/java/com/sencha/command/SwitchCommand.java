package com.sencha.command;

import com.sencha.cli.annotations.Default;
import com.sencha.cli.annotations.Doc;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.annotations.Alias;

import java.util.ArrayList;
import java.util.List;

/**
 * The SwitchCommand class manages the active Sencha Cmd version
 */
@Doc("Manage the active Sencha Cmd version")
public class SwitchCommand extends BaseSenchaCommand {

    private boolean _list;

    public boolean getList() {
        return _list;
    }

    @Doc("List the available versions")
    public void setList(boolean b) {
        _list = b;
    }

    /**
     * The version defaults to an empty string, so a missing argument arrives as "" rather than
     * null.
     */
    public void execute(@Alias("version") @Default("") String version) {
        if (_list || StringUtil.isNullOrEmpty(version)) {
            
        }
    }

    private List<Version> listVersions() {
        ArrayList<Version> versions = new ArrayList<Version>();
        return versions;
    }

}
