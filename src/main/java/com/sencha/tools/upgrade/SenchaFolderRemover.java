package com.sencha.tools.upgrade;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;

import java.io.File;

import org.slf4j.Logger;

/**
 * Moves an app, package or workspace to the minimal layout by removing its own folder under
 * .sencha (.sencha/app, .sencha/package or .sencha/workspace), and .sencha itself once empty.
 * Each environment removes only its own folder, so an app that is its own workspace root is
 * transformed once for the workspace and once for the app.
 */
public class SenchaFolderRemover {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Returns true when the environment's folder under .sencha was there and is now gone.
     */
    public boolean transform(BuildEnvironment env) {
        File senchaDir = new File(env.getDirectory(), BuildEnvironment.SENCHA_DIR);
        File configDir = env.getConfigDir();
        // Only a config dir directly inside this environment's .sencha is removed. A null, missing
        // or elsewhere-placed config dir leaves everything untouched.
        if (configDir == null || !configDir.isDirectory()
                || !senchaDir.getAbsoluteFile().equals(configDir.getAbsoluteFile().getParentFile())) {
            return false;
        }
        _logger.info("Removing {}", configDir);
        FileUtil.delete(configDir);
        // list() is null when .sencha cannot be read as a directory. .sencha goes only when
        // nothing, such as another environment's folder, is left in it.
        String[] left = senchaDir.list();
        if (left != null && left.length == 0) {
            FileUtil.delete(senchaDir);
        }
        // The result comes from the disk, not from the delete call.
        return !configDir.exists();
    }
}
