/*
 * Describes the Cmd installation itself and serves as the root of the environment chain. The
 * constructor first collects "sencha.cmd." environment variables and the install's sencha.cfg into
 * a scratch config. It copies only the version keys from that scratch config, then loads the
 * user-level and all-versions sencha.cfg files and merges in the scratch values. After that it
 * sets the platform, loads each extension's config and resolves property references last.
 * findBestMatch builds a temporary CmdEnvironment for each sibling install to read its version
 * range.
 */
package com.sencha.command.environment;

import com.sencha.command.Sencha;
import com.sencha.command.extensions.Extension;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.VersionMatch;
import com.sencha.util.VersionRange;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;

public class CmdEnvironment extends BuildEnvironment
{
    private CmdEnvironment(Configuration cfg, File dir)
    {
        // A null dir means the located base install directory; otherwise the canonical form of dir
        // is used. The name is "cmd", there is no parent environment and the config subdirectory
        // is empty.
        super("cmd", null, (dir == null) ? Locator.getBaseFile() : PathUtil.getCanonicalFile(dir), "", cfg);

        Configuration config = getConfig();
        File senchaCfg = new File(getBaseDir(), "sencha.cfg");
        Configuration temp = new Configuration();

        String senchaPrefix = "sencha.cmd.";

        // The prefix is stripped, so an environment variable "sencha.cmd.foo.bar" becomes property
        // "foo.bar" in the scratch config.
        Map<String, String> env = System.getenv();
        for (Map.Entry<String,String> entry : env.entrySet()) { 
            String key = entry.getKey();
           
            if(key.startsWith("sencha.cmd.")) {
                temp.setNewProperty(key.substring(senchaPrefix.length()), entry.getValue());
            }
        }
        
        temp.load(new File[]{senchaCfg});
        // Only cmd.version and cmd.minver from the scratch config are written with set; everything
        // else in it is merged later through setNewProperties.
        config.set("cmd.version", temp.get("cmd.version"));
        config.set("cmd.minver", temp.get("cmd.minver"));
        
        // The order of these loads and of the merge below decides which source supplies a property
        // that several of them define.
        config.loadNewProperties(Locator.getUserDir("sencha.cfg"));
        config.loadNewProperties(Locator.getAllVersionsDir("sencha.cfg"));

        config.setNewProperties(temp);        
        

        // The platform is set before the extension configs load and before references are
        // evaluated, so both can refer to cmd.platform.
        initPlatform();

        // Each extension contributes config from its user directory, its all-versions directory
        // and its own directory, in that order.
        for (Extension extension : Sencha.getExtensionLoader().getExtensions())
        {
            loadConfig(extension, config, extension.getUserDir());
            loadConfig(extension, config, extension.getAllVersionsDir());
            loadConfig(extension, config, extension.getDirectory());
        }

        // References are resolved only after every source has loaded, so a value may refer to a
        // property defined by any of them.
        config.evaluatePropertyReferences();
    }
    
    CmdEnvironment(Configuration cfg) {
        this(cfg, null);
    }
    
    CmdEnvironment() {
        this(null);
    }

    @Override
    public CmdEnvironment getCmdEnvironment()
    {
        return this;
    }

    /**
     * Make a reasonable attempt to find a version that better meets the
     * version requirement
     *
     * @return version match; its path and range are null if no better version was found
     */
    public VersionMatch findBestMatch(VersionRange required, VersionRange provided)
    {
        File allVersions = Locator.getAllVersionsDir();
        File[] siblings = allVersions.listFiles();
        VersionRange sibRange = null;
        VersionRange bestRange = null;
        File bestPath = null;

        _logger.trace("Scanning for compatible versions at {}", allVersions);

        for (File sibling : siblings)
        {
            if (sibling.isDirectory())
            {
                File sibCfgFile = new File(sibling, "sencha.cfg");
                if (sibCfgFile.exists())
                {
                    _logger.trace("found candidate {}", sibCfgFile);

                    // A full CmdEnvironment is built for the sibling directory, using this
                    // environment's initial config, just to read the version range from its
                    // sencha.cfg.
                    sibRange = new CmdEnvironment(getInitialConfig(), sibling).getVersionRange();

                    // pick the highest version that intersects the required range
                    if (required.intersects(sibRange))
                    {
                        if (sibRange.exceeds(bestRange))
                        {
                            _logger.trace("found better match");
                            bestRange = sibRange;
                            bestPath = sibling;
                        }
                    } 
                    else
                    {
                        _logger.trace("incompatible version");
                    }
                }
            }
        }

        // path and range stay null if nothing found
        VersionMatch better = new VersionMatch(bestPath, bestRange, required);

        return better;
    }

    public boolean isUpdateAvailable()
    {
        return _updateAvailable;
    }

    @Override
    public boolean isCmdEnvironment()
    {
        return true;
    }

    /**
     * Null or missing directories are skipped. extension.json is loaded under the extension's
     * name, and then the directory's sencha.cfg is loaded.
     */
    private void loadConfig(Extension extension, Configuration config, File dir)
    {
        if ((dir != null) && dir.exists())
        {
            _logger.trace("extension<{}>.loadConfig: {}", extension.getName(), dir);
            config.loadJson(new File(dir, "extension.json"), extension.getName());
            config.loadNewProperties(new File(dir, "sencha.cfg"));
        }
    }

    /**
     * Maps the running OS to a platform id, and splits Linux by 64-bit. On any other OS,
     * cmd.platform is left unset.
     */
    private void initPlatform()
    {
        String platform;

        if (PlatformUtil.isWindows())
        {
            platform = "windows";
        }
        else 
        if (PlatformUtil.isMac())
        {
            platform = "osx";
        }
        else 
        if (PlatformUtil.isLinux() && PlatformUtil.is64bit())
        {
            platform = "linux-x64";
        }
        else 
        if (PlatformUtil.isLinux() && ! PlatformUtil.is64bit())
        {
            platform = "linux";
        }
        else
        {
            return;
        }

        Configuration config = getConfig();
        config.setNewProperty("cmd.platform", platform);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean _updateAvailable;
}
