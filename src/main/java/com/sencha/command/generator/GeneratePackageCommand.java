/*
 * Generates a starter package inside the workspace's packages directory. The setters gather the
 * name, namespace, type, framework, theme, parent theme and toolkit. validateCurrentConfig then
 * sets the output path to <packages dir>/<name>, and getParameters turns the options into "args.*"
 * parameters. execute either renders two template trees (the minimal mode, which is the default)
 * or runs the "generate-package" step, and in both cases it then runs "package-add-to-requires".
 * setPackagesDir and the name must be set before validateCurrentConfig runs, because it builds the
 * path from both.
 */
package com.sencha.command.generator;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.util.annotations.Alias;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.Generator;
import com.sencha.tools.pkg.Model;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.NameUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

@Doc("Generates a starter package")
public class GeneratePackageCommand extends BasePluginCommands.BaseNamePathCommand
{
    /**
     * This "." is only a starting value; validateCurrentConfig replaces it with the package's
     * folder under the packages directory.
     */
    public GeneratePackageCommand()
    {
        // Default to the current folder
        setPath(".");
    }

    /**
     * This flag matters only for non-theme packages generated inside an app, where getParameters
     * then sets "args.addToRequires".
     */
    private boolean _require = true;

    public boolean getRequire()
    {
        return _require;
    }

    @Doc("Whether to automatically add the generated package to the current app (for non-theme packages only)")
    public void setRequire(boolean require)
    {
        this._require = require;
    }

    @Required
    @Override
    @Doc("The name of the package to generate")
    public void setName(String name)
    {
        super.setName(name);
    }

    private String _namespace;

    public String getNamespace()
    {
        return _namespace;
    }

    @Doc("The namespace of the package to generate")
    public void setNamespace(String namespace)
    {
        this._namespace = namespace;
    }

    private Model.Package.Type _type = Model.Package.Type.CODE;

    public Model.Package.Type getType()
    {
        return _type;
    }

    @Doc("The type of the package to generate (i.e., \"code\" or \"theme\")")
    public void setType(Model.Package.Type type)
    {
        this._type = type;
    }

    private String _framework = "";

    public String getFramework()
    {
        return _framework;
    }

    @Doc("The framework this package will use (i.e., \"ext\" or \"touch\")")
    public void setFramework(String framework)
    {
        this._framework = framework;
    }

    private String _theme = "";

    public String getTheme()
    {
        return _theme;
    }

    @Doc("The theme (package) this package will use (i.e., \"ext-theme-classic\", \"ext-theme-crisp\", \"ext-theme-neptune\", etc.)")
    public void setTheme(String theme)
    {
        this._theme = theme;
    }

    private String _extend;

    public String getExtend()
    {
        return _extend;
    }

    @Doc("The theme (package) to extend from (For theme type packages on Ext JS 4.2+ only)")
    public void setExtend(String extend)
    {
        // A null or empty value is ignored, so the field stays unset and getParameters can fill in
        // a default parent theme for theme packages.
        if (!StringUtil.isNullOrEmpty(extend))
        {
            this._extend = extend;
        }
    }

    private String _toolkit;

    public String getToolkit()
    {
        return _toolkit;
    }

    @Doc("The toolkit this theme will use (For theme type packages on Ext JS 6.x+ only)")
    public void setToolkit(String toolkit)
    {
        // A null or empty value is ignored here, so getParameters can still fall back to the
        // default toolkit on framework 6.
        if (!StringUtil.isNullOrEmpty(toolkit))
        {
            this._toolkit = toolkit;
        }
    }
    
    @Private
    @Doc("The name of the template to use")
    public void setTemplate(String template)
    {
        // The template name is discarded; the only effect is this warning.
        _logger.warn("Templates are not yet supported on package generation.");
    }

    public boolean getMinimal()
    {
        return _minimal;
    }

    @Private
    @Doc("Enables minimal package template (no .sencha dir).")
    public void setMinimal(boolean minimal)
    {
        _minimal = minimal;
    }

    @Private
    @Alias(value="legacy")
    @Doc("Enables full pacakge template (including .sencha folder).")
    public void setFull(boolean full)
    {
        // This is the inverse of minimal: full=true sets _minimal to false, so execute takes the
        // "generate-package" branch.
        setMinimal(!full);
    }

    public boolean getFull()
    {
        return !_minimal;
    }

    private File _pkgsDir;

    @ConfigKey("workspace.packages.dir")
    public void setPackagesDir(File pkgsDir)
    {
        // If the workspace is configured with multiple package directories, use the first one
        String path = pkgsDir.getAbsolutePath();
        // For example, "/ws/packages/local,/ws/packages" is cut to "/ws/packages/local" and then
        // made canonical. The cut is taken from the absolute path, so a relative input has already
        // been resolved by this point.
        int commaIdx = path.indexOf(',');
        if (commaIdx > -1)
        {
            path = path.substring(0, commaIdx);
        }
        _logger.debug("Generating to packages folder {}", path);
        _pkgsDir = PathUtil.getCanonicalFile(path);
    }

    public void execute(@Configures("name") final String name)
    {
        // A name passed here replaces an earlier setName value only when it is non-empty.
        if (!StringUtil.isNullOrEmpty(name))
        {
            setName(name);
        }

        if (_namespace == null)
        {
            // Theme packages get the namespace "Ext"; other packages get a namespace derived from
            // the package name. An explicitly set namespace is left alone.
            if (getType().isTheme())
            {
                _namespace = "Ext";
            }
            else
            {
                _namespace = NameUtil.stringToNamespace(getName());
            }
        }

        if (_minimal)
        {
            File templateDirectory = new File(Locator.getBaseDir(), "templates/minimal/core/package");

            Map<String,Object> parameters = getParameters();

            // When a reload is allowed, the parameters from the reloaded custom build environment
            // replace those built by getParameters.
            if (allowReload())
            {
                BasePluginCommands.BasePluginCommand.CustomEnvDescriptor customEnvDescriptor = reloadCustomBuildEnvironment();
                parameters = customEnvDescriptor.getParameters();
            }
            final Map<String,Object> params = parameters;

            final Map<String,Object> context = new HashMap<String, Object>();
            // The output folder comes from the "args.path" parameter, not straight from getPath.
            final String outDir = (String) params.get("args.path");

            // Maps the template variable names to their "args.*" and relative-path parameter
            // values, so both template trees below see the same values.
            context.putAll(new HashMap<String, Object>() {{
                put("pkgName", params.get("args.name") );
                put("pkgType", params.get("args.type") );
                put("extRelPath", params.get("ext.rel.path") );
                put("touchRelPath", params.get("touch.rel.path") );
                put("pkgFramework", params.get("args.framework") );
                put("pkgTheme", params.get("args.theme") );
                put("pkgExtend", params.get("args.extend") );
                put("pkgToolkit", params.get("args.toolkit") );
                put("pkgNamespace", params.get("args.namespace") );
            }});

            Generator gen = new Generator(templateDirectory, context);
            gen.setTarget( new File(outDir) );
            gen.generate();

            // A second pass renders the starter template into the same output folder, on top of
            // what the core template produced.
            templateDirectory = new File(Locator.getBaseDir(), "templates/minimal/starter/package");

            gen = new Generator(templateDirectory, context);
            gen.setTarget(new File(outDir));
            gen.generate();

            if (!Model.Package.Type.THEME.equals(_type))
            {
                // Only theme packages keep the overrides/init.js that the templates produce.
                FileUtil.delete( PathUtil.join(outDir, "overrides", "init.js"));
            }
        }
        else
        {
            doExecute("generate-package");
        }

        // This step runs after both branches; getParameters adds "args.addToRequires" only for
        // non-theme packages in an app with require enabled.
        doExecute("package-add-to-requires");
    }

    @Override
    public void validateCurrentConfig()
    {
        if (_pkgsDir == null)
        {
            _logger.error("Unable to locate 'workspace.packages.dir' property from sencha.cfg");
            _logger.error("This command must be executed in a valid app or workspace directory");
            // _pkgsDir stays null when the "workspace.packages.dir" key was never supplied, so
            // generation stops here.
            throw new ExState("Non-workspace directory").raise();
        }

        // The path has to be set before the base validation runs, so that validation sees the
        // final package folder.
        setPath( new File(_pkgsDir, getName()).getAbsolutePath() );

        super.validateCurrentConfig();
    }

    @Override
    protected Map<String, Object> getParameters()
    {
        Map<String, Object> params = super.getParameters();

        String type = _type.toString().toLowerCase();
        params.put("args.type", type);

        params.put("args.namespace", _namespace);

        params.put("args.framework", _framework);
        params.put("args.theme", _theme);

        boolean isExt6 = false;
        FrameworkEnvironment env = getBuildEnvironment().getFrameworkEnvironment();
        if (env != null)
        {
            Version frameworkVersion = env.getVersion();
            // The toolkit is chosen in order: toolkitSpecifier(), then any user-given value, then
            // the default. When there is no framework environment, "args.isext6" is left out and
            // _toolkit keeps whatever value was set.
            isExt6 = frameworkVersion.isGreaterThan("6.0.0");
            params.put("args.isext6", isExt6);
            if (isExt6)
            {
                _toolkit = StringUtil.defaultString(
                        toolkitSpecifier(), _toolkit, GeneratorCommands.DEFAULT_THEME_TOOLKIT);
            }
            else
            {
                _toolkit = "";
            }
        }
        params.put("args.toolkit", _toolkit);

        if (Model.Package.Type.THEME.equals(_type))
        {
            // When no parent theme was given, it is filled in from the framework generation: the
            // current default base on framework 6 and the legacy base otherwise, including when no
            // framework environment exists.
            if (StringUtil.isNullOrEmpty(_extend))
            {
                if (isExt6)
                {
                    _extend = GeneratorCommands.DEFAULT_THEME_BASE;
                }
                else
                {
                    _extend = GeneratorCommands.DEFAULT_THEME_BASE_LEGACY;
                }
            }
            params.put("args.extend", _extend);
        }
        else if (getBuildEnvironment().isAppEnvironment() && _require)
        {
            params.put("args.addToRequires", true);
        }

        return params;
    }

//    == Private Fields
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Because this defaults to true, execute renders the minimal templates unless full or legacy
     * is requested.
     */
    private boolean _minimal = true;
}
