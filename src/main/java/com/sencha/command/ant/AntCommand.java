/*
 * Runs targets of an Ant build file, with properties taken from the command line and from Sencha
 * Cmd configuration. Properties come from --props, from -Dname=value arguments through
 * processConfigParam, and optionally from the whole configuration. execute loads the script,
 * applies the custom configuration and cmd.dir, sets the log level, and calls init. It then
 * applies the collected properties and inherited configuration, and runs the gathered targets or
 * the script's default target.
 */
package com.sencha.command.ant;

import com.sencha.ant.AntScript;
import com.sencha.cli.Arguments;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.Sencha;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Invoke Ant with helpful properties back to Sencha Cmd")
public class AntCommand extends Command {

    @ConfigKey("buildenvironment.load.dir")
    @Private
    public void setBaseDir(File baseDir) {
        _baseDir = baseDir;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * The name stops at the first '=' and the value takes the rest, so "-Dfoo=a=b" sets foo to
     * "a=b".
     */
    private static final Pattern _setPropRegex = Pattern.compile(
        "^\\-D([^=]+)\\=(.*)$");

    private File _antFile = new File("build.xml");
    /**
     * Set from the build environment's load folder; relative Ant file paths are resolved against
     * it.
     */
    private File _baseDir;
    /**
     * Accumulates across setTarget calls and execute's positional arguments, in the order they
     * arrive.
     */
    private List<String> _targets = new ArrayList<String>();
    private Map<String, Object> _props = new HashMap<String, Object>();
    private boolean _debug;
    private boolean _verbose;
    private boolean _inheritConfigs;

    public File getFile() {
        return _antFile;
    }

    @Doc("The Ant file to execute (default is build.xml)")
    public void setFile(File filename) {
        _antFile = filename;
    }

    @Doc("One or more properties for the Ant script (name=value,...)")
    public void setProps(String props) {
        _logger.debug("Parsing options from {}", props);
        for (String pair : props.split(",")) {
            if (!StringUtil.isNullOrEmpty(pair)) {
                int colon = pair.indexOf(':');
                int equals = pair.indexOf('=');
                // The separator is whichever of ':' or '=' comes first, so "a:b=c" gives name "a"
                // and value "b=c". A pair with neither character leaves sep at -1, and substring
                // throws.
                int sep = colon < 0 ? equals : equals < 0 ? colon : Math.min(colon,
                                                                             equals);
                String name = pair.substring(0, sep);
                String value = pair.substring(sep + 1, pair.length());
                _props.put(name, value);
            }
        }
    }

    @Private
    @Doc("enables inheriting cmd configurations into ant props")
    public void setInheritConfigs(boolean enable) {
        _inheritConfigs = enable;
    }

    @Doc("The target(s) to execute from the Ant script (comma separated)")
    public void setTarget(String target) {
        // Adds to any targets collected earlier instead of replacing them.
        _targets.addAll(Arrays.asList(target.split(",")));
    }

    @Doc("Enables Ant debug level messages")
    public void setDebug(boolean enable) {
        _debug = enable;
    }

    @Doc("Enables Ant verbose level messages")
    public void setVerbose(boolean enable) {
        _verbose = enable;
    }

    public void execute(
        @Doc("The Ant script targets to execute") @Alias("targets") String... targets) {
        Sencha sencha = getParent(Sencha.class);
        sencha.getBuildEnvironment().assertCompatibleCmdVersion();
        Configuration customConfiguration = sencha.getCustomConfiguration();
        File file = _antFile;

        // A relative Ant file is taken from the load folder rather than the working directory when
        // that folder is known.
        if (_baseDir != null && !file.isAbsolute()) {
            file = new File(_baseDir, file.toString());
        }

        _logger.debug("Loading Ant script {}", file);

        // cmd.dir comes from this command's own configuration, not from the custom configuration
        // applied just before it.
        AntScript script = new AntScript().load(file).apply(customConfiguration).
            apply("cmd.dir", getConfiguration().get("cmd.dir", String.class));

        if (_debug) {
            script.setDebug();
        }
        if (_verbose) {
            script.setVerbose();
        }
        script.init();
        script.apply(_props);

        if (_inheritConfigs) {
            script.apply(getConfiguration().getData());
        }

        // Positional targets run after any given through --target.
        for (String target : targets) {
            setTarget(target);
        }

        // The script's default target is used only when no target came from any source.
        if (_targets.isEmpty()) {
            setTarget(script.getDefaultTarget());
        }

        script.execute(_targets);
        // fireComplete is reached only if execute returns without throwing.
        script.fireComplete();
    }

    @Override
    protected boolean processConfigParam(Arguments arguments, String arg) {
        Matcher match = _setPropRegex.matcher(arg);
        if (match.matches()) {
            _props.put(match.group(1), match.group(2));
            return true;
        }
        return super.processConfigParam(arguments, arg);
    }
}
