package com.sencha.command;

import com.sencha.cli.annotations.Default;
import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.IncompatibleException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionMatch;
import com.sencha.util.VersionRange;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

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
        Version current = getBuildEnvironment().getCmdVersion();
        if (_list || StringUtil.isNullOrEmpty(version)) {
            for (Version ver : listVersions()) {
                System.out.println((ver.compareTo(current) == 0 ? "* " : "  ") + ver);
            }
            return;
        }

        Version wanted = new Version(version);
        if (wanted.compareTo(current) == 0) {
            _logger.info("Sencha Cmd v{} is already the active version", current);
            return;
        }
        listVersions();
        File install = _installs.get(wanted.toString());
        if (install == null) {
            throw new ExNotFound("No installed Sencha Cmd version {0}", version).raise();
        }
        // The choice is kept beside the installs, so later runs of any of them hand off to it.
        FileUtil.writeFile(Locator.getAllVersionsDir(ACTIVE_FILE), install.getName());
        // main writes the install's folder to sencha.redirect and exits 42; the launcher then
        // runs that version.
        VersionRange range = new VersionRange(wanted, wanted);
        throw new IncompatibleException(new VersionMatch(install, range, range)).raise();
    }

    /**
     * Hands the run (exit 42, as above) to the install last chosen with "switch", named in
     * sencha.active beside the installs, unless that is this install or is gone, or this run was
     * itself handed off (the launcher then sets sencha.handoff).
     */
    static void followActive() {
        File file = Locator.getAllVersionsDir(ACTIVE_FILE);
        if (file.exists() && !Boolean.getBoolean("sencha.handoff")) {
            File install = new File(file.getParentFile(), FileUtil.readFile(file).trim());
            if (!install.equals(Locator.getBaseFile()) && new File(install, "sencha.cfg").exists()) {
                throw new IncompatibleException(new VersionMatch(install, VersionRange.ALL, VersionRange.ALL)).raise();
            }
        }
    }

    /**
     * The versions of the installs beside this one: each sibling folder of the install folder
     * that holds a sencha.cfg.
     */
    private List<Version> listVersions() {
        ArrayList<Version> versions = new ArrayList<Version>();
        _installs.clear();
        File[] siblings = Locator.getAllVersionsDir().listFiles();
        for (File sibling : (siblings == null) ? new File[0] : siblings) {
            File cfgFile = new File(sibling, "sencha.cfg");
            if (sibling.isDirectory() && cfgFile.exists()) {
                Object ver = new Configuration().load(new File[] {cfgFile}).get("cmd.version");
                if (ver != null) {
                    Version version = new Version(ver.toString());
                    versions.add(version);
                    _installs.put(version.toString(), sibling);
                }
            }
        }
        Collections.sort(versions);
        return versions;
    }

    private static final String ACTIVE_FILE = "sencha.active";

    private final Map<String, File> _installs = new HashMap<String, File>();

    private static final Logger _logger = SenchaLogManager.getLogger();

}
