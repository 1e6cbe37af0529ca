package com.sencha.tools.upgrade;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;

import java.io.File;

import org.slf4j.Logger;

/**
 * Points build.xml at the shared build files of the Cmd install folder once the environment's
 * .sencha folder is gone: imports of .sencha/PREFIX/ become ${cmd.dir}/ant/build/PREFIX/ (whose
 * plugin.xml stands for build-impl.xml), and a script target marks the file as a minimal-layout
 * build file (BuildEnvironment looks for it).
 */
public class BuildXmlUpdate {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Both written and checked by transform. Changing it would make files already updated get the
     * target a second time.
     */
    static final String MARKER = "<script language=\"javascript\"";

    /**
     * Returns true when build.xml was rewritten; false when there is none or it is already in the
     * minimal form.
     */
    public boolean transform(BuildEnvironment env) {
        File buildXml = env.getFile("build.xml");
        File configDir = env.getConfigDir();
        if (!buildXml.isFile() || configDir == null) {
            return false;
        }
        String content = FileUtil.readFile(buildXml);
        // The marker means the file is already updated, so a second run changes nothing.
        if (content.contains(MARKER)) {
            return false;
        }
        // the prefix is the name of the environment's config folder (app, package, workspace)
        String prefix = configDir.getName();
        String shared = "${cmd.dir}/ant/build/" + prefix + "/";
        // The "${basedir}/.sencha/" form is replaced first. Otherwise the shorter form would leave
        // "${basedir}/${cmd.dir}/...". For prefix "app", "${basedir}/.sencha/app/build-impl.xml"
        // ends as "${cmd.dir}/ant/build/app/plugin.xml".
        content = content.replace("${basedir}/.sencha/" + prefix + "/", shared)
                         .replace(".sencha/" + prefix + "/", shared)
                         .replace(shared + "build-impl.xml", shared + "plugin.xml");
        // Without a closing project tag nothing is written, and the replacements above are
        // discarded.
        int end = content.lastIndexOf("</project>");
        if (end < 0) {
            return false;
        }
        String target =
            "    <!-- Minimal layout: the build files come from the Cmd install folder (cmd.dir). -->\n" +
            "    <target name=\"-check-cmd-dir\" unless=\"cmd.dir\">\n" +
            "        " + MARKER + "><![CDATA[\n" +
            "            self.log(\"cmd.dir is not set\");\n" +
            "        ]]></script>\n" +
            "        <fail message=\"Run this build through sencha, which sets cmd.dir.\"/>\n" +
            "    </target>\n";
        // The target goes just before the last "</project>".
        content = content.substring(0, end) + target + content.substring(end);
        _logger.info("Updating {}", buildXml);
        FileUtil.writeFile(buildXml, content);
        return true;
    }
}
