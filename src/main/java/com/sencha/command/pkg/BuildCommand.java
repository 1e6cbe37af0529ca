/*
 * Builds the current package once per selected build descriptor, or once for a named environment.
 * Positional arguments and the theme, locale, build and buildId options narrow the descriptors
 * read from package.json; getBuildSet loads them lazily and rejects build names that collide with
 * theme, locale or environment names. For each run, loadConfigProps rebuilds the configuration
 * from the package's initial config plus the destination and the current descriptor, and the
 * package-build target is then executed with that configuration. The fashion settings are written
 * into the initial config, so they reach every run.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Syntax;
import com.sencha.command.environment.BuildDescriptor;
import com.sencha.command.environment.BuildDescriptorSet;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;
import com.sencha.util.functional.Filter;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

@Doc("Builds the current package")
public class BuildCommand extends PackageCommands.BaseCommand
{
    public boolean getClean()
    {
        return _clean;
    }

    @Doc("Remove previous build output prior to executing build")
    public void setClean(boolean b)
    {
        _clean = b;
    }

    public BuildDescriptorSet getBuildSet()
    {
        Set<String> environments = getValidEnvironments();
        // The set is loaded and validated only on the first call; later calls return the cached
        // instance without checking it again.
        if (_buildSet == null)
        {
            _buildSet = BuildDescriptorSet.getBuildSet(getBuildEnvironment());

            // A build name such as "dev" that is also a theme name fails here, because execute
            // matches build names before theme names and would never read that argument as the
            // theme.
            for (String name : _buildSet.getBuildNames())
            {
                if (_buildSet.getThemeNames().contains(name))
                {
                    String message = StringUtil.formatTemplate("Build name {0} in package.json is ambiguous, conflicts with theme name", name);
                    throw new ExState(message);
                }
                if (_buildSet.getLocaleNames().contains(name))
                {
                    String message = StringUtil.formatTemplate("Build name {0} in package.json is ambiguous, conflicts with locale name", name);
                    throw new ExState(message);
                }
                if (environments.contains(name))
                {
                    String message = StringUtil.formatTemplate("Build name {0} in package.json is ambiguous, conflicts with environment name", name);
                    throw new ExState(message);
                }
            }

        }

        return _buildSet;
    }

    public List<BuildDescriptor> getSelectedBuilds()
    {
        BuildDescriptorSet buildSet = getBuildSet();
        // Keeps each descriptor that matches every selector that is set, and a null or empty
        // selector matches anything: with only theme "t" set, a descriptor with theme "t" and any
        // locale passes, while one with theme "u" is dropped.
        return CollectionUtil
            .wrap(buildSet.getBuilds())
            .filter(new Filter<BuildDescriptor>()
            {
                @Override
                public boolean test(BuildDescriptor build)
                {
                    if (!StringUtil.isNullOrEmpty(_theme) && !_theme.equals(build.getTheme()))
                    {
                        return false;
                    }
                    if (!StringUtil.isNullOrEmpty(_locale) && !_locale.equals(build.getLocale()))
                    {
                        return false;
                    }
                    if (!StringUtil.isNullOrEmpty(_build) && !_build.equals(build.getBuildName()))
                    {
                        return false;
                    }
                    if (!StringUtil.isNullOrEmpty(getBuildId()) && !getBuildId().equals(build.getBuildId()))
                    {
                        return false;
                    }
                    return true;
                }
            });
    }

    protected void loadConfigProps()
    {
        // Starts again from a copy of the initial config on every call, so settings from a
        // previous build in the loop do not carry over.
        BuildEnvironment be = mustGetPackageEnvironment();
        Configuration config = new Configuration().setNewProperties(be.getInitialConfig());

        // build.hasEnvironment is written on every call: it is true, together with
        // build.environment, when an environment was chosen, and false otherwise.
        if (!StringUtil.isNullOrEmpty(_environment))
        {
            config.set("build.hasEnvironment", true);
            config.set("build.environment", _environment);
        }
        else
            config.set("build.hasEnvironment", false);

        // A destination sends the package output there: the base, package.output and build.dir
        // become the destination, and the js, js.path and sass outputs are set to ".".
        if (!StringUtil.isNullOrEmpty(_destination))
        {
            config.set("package.output.base", _destination);
            config.set("package.output.js.path", ".");
            config.set("package.output.js", ".");
            config.set("package.output.sass", ".");
            config.set("package.output", _destination);
            config.set("build.dir", _destination);
        }

        // Only the non-empty values of the descriptor being built override the config, so a
        // descriptor without a theme leaves package.theme as the initial config had it.
        if (_current != null)
        {
            if (!StringUtil.isNullOrEmpty(_current.getBuildId()))
                config.set("build.id", _current.getBuildId());
            if (!StringUtil.isNullOrEmpty(_current.getBuildName()))
                config.set("build.name", _current.getBuildName());
            if (!StringUtil.isNullOrEmpty(_current.getTheme()))
                config.set("package.theme", _current.getTheme());
            if (!StringUtil.isNullOrEmpty(_current.getLocale()))
                config.set("package.locale", _current.getLocale());
        }

        // The edited config is loaded again as a full BuildEnvironment for the package directory,
        // and its config becomes this command's configuration, which execute then passes to
        // package-build.
        BuildEnvironment updated = BuildEnvironment
            .load(config, be.getDirectory())
            .mustGetPackageEnvironment();

        setConfiguration(updated.getConfig());
    }

    @Syntax("[theme|locale|build]...")
    public void execute(String... args)
    {
        // The destination is made absolute once, before any config is built, so a relative
        // destination resolves against the JVM's current directory.
        if (!StringUtil.isNullOrEmpty(_destination))
        {
            _destination = new File(_destination).getAbsolutePath();
        }

        BuildDescriptorSet builds = getBuildSet();
        for (String arg : args)
        {
            // Each argument is matched in this order: build id, build name, theme, locale; "fr"
            // that is only a locale name sets the locale selector, and an argument that matches
            // none of them raises ExArg.
            if (builds.getBuildIds().contains(arg))
            {
                setBuildId(arg);
            }
            else if (builds.getBuildNames().contains(arg))
            {
                setBuild(arg);
            }
            else if (builds.getThemeNames().contains(arg))
            {
                setTheme(arg);
            }
            else if (builds.getLocaleNames().contains(arg))
            {
                setLocale(arg);
            }
            else
            {
                throw new ExArg("Unknown positional argument {0}", arg);
            }
        }


        PackageEnvironment pkgenv = mustGetPackageEnvironment();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("args.path", pkgenv.getDirectory());
        // args.clean is passed only when clean is on, and the same params map is shared by every
        // run in the loop.
        if (_clean)
        {
            params.put("args.clean", "1");
        }

        Set<String> validEnvs = getValidEnvironments();
        // Without an environment each selected descriptor gets its own run, and selecting none
        // raises an error.
        if (StringUtil.isNullOrEmpty(_environment))
        {
            List<BuildDescriptor> selected = getSelectedBuilds();
            if (selected.size() == 0)
            {
                throw new ExState("No build descriptors selected");
            }

            for (BuildDescriptor build : selected)
            {
                // _current must be set before loadConfigProps runs, because that method reads it
                // to put this descriptor's id, name, theme and locale into the config.
                _current = build;

                // Builds without an id are logged as "default"
                String buildId = StringUtil.defaultString(build.getBuildId(), "default");
                _logger.info("Processing Build Descriptor : {}", buildId);
                loadConfigProps();
                pkgenv.execute("package-build", params, getConfiguration());
            }
        }
        else
        {
            // An environment other than development, testing or production is logged along with
            // the allowed values and then rejected.
            if (!validEnvs.contains(_environment))
            {
                _logger.error("'{}' not in valid range: {}", _environment, validEnvs);
                throw new ExState("Illegal value : " + _environment).raise();
            }
            // This branch runs package-build once and ignores the descriptor selectors; _current
            // is not set here, so unless an earlier call left it set, no descriptor values enter
            // the config.
            loadConfigProps();
            params.put("args.environment", _environment);
            params.put("skip.pkg", "true");
            pkgenv.execute("package-build", params, getConfiguration());
        }
    }

    /**
     * Returns a new set on each call, so a caller may change it without affecting anyone else.
     */
    public Set<String> getValidEnvironments(){
        return new HashSet<String>(){{
            add("development");
            add("testing");
            add("production");
        }};
    }

    public String getTheme()
    {
        return _theme;
    }

    @Doc("Selects the package.theme setting to use for the build")
    public void setTheme(String theme)
    {
        _theme = theme;
    }

    public String getLocale()
    {
        return _locale;
    }

    @Doc("Selects the package.locale setting to use for the build")
    public void setLocale(String locale)
    {
        _locale = locale;
    }

    public String getBuild()
    {
        return _build;
    }

    @Doc("Selects the name of the build specified in the 'builds' package.json set to use for the build")
    public void setBuild(String build)
    {
        _build = build;
    }

    public String getBuildId()
    {
        return _buildId;
    }

    @Private
    @Doc("Selects the build id (build name, theme, locale combination) setting to use for the build")
    public void setBuildId(String buildId)
    {
        _buildId = buildId;
    }




    public String getDestination()
    {
        return _destination;
    }

    @Doc("The directory to which the build output is written")
    public void setDestination(String dest)
    {
        _destination = dest;
    }

    public String getEnvironment()
    {
        return _environment;
    }

    @Private
    @Doc("The build environment, either 'development', 'testing' or 'production'. Defaults to 'production'")
    public void setEnvironment(String env)
    {
        _environment = env;
    }

    /**
     * Passing false leaves the environment unchanged, and when several of these flags are true,
     * the one applied last wins.
     */
    @Private
    @Doc("Sets the build environment to: development")
    public void setDevelopment(boolean development)
    {
        if (development)
        {
            setEnvironment("development");
        }
    }

    @Private
    @Doc("Sets the build environment to: testing")
    public void setTesting(boolean testing)
    {
        if (testing)
        {
            setEnvironment("testing");
        }
    }

    @Private
    @Doc("Sets the build environment to: production")
    public void setProduction(boolean production)
    {
        if (production)
        {
            setEnvironment("production");
        }
    }

    public boolean getFashionDebug(){
        // Reads the flag from the initial config and treats a missing value as false.
        Boolean res = getBuildEnvironment().getInitialConfig().get("sencha.fashion#debug", Boolean.class);
        return  res != null ? res : false;
    }

    @Doc("Enables / disables node dev tools when running fashion builds.")
    public void setFashionDebug(boolean debugFashion){
        // The flag is written into the initial config, which loadConfigProps copies on each call,
        // so it applies to every build run.
        getBuildEnvironment().getInitialConfig().set("sencha.fashion#debug", debugFashion);
    }


    public boolean getFashionSymbols(){
        Boolean res = getBuildEnvironment().getInitialConfig().get("sencha.fashion#symbols", Boolean.class);
        return  res != null ? res :  false ;
    }


    @Doc("Enables / disables stack traces in scss code.")
    public void setFashionSymbols(boolean enableSymbols){
        getBuildEnvironment().getInitialConfig().set("sencha.fashion#symbols", enableSymbols);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _theme;
    private String _locale;
    private String _build;

    private String _buildId;
    private String _destination;
    private String _environment;
    /**
     * Cached by getBuildSet and null until its first call.
     */
    private BuildDescriptorSet _buildSet;

    /**
     * Holds the descriptor being built during the loop in execute, and stays set after the loop
     * ends.
     */
    private BuildDescriptor _current;

    private boolean _clean;
}
