/*
 * Wraps one Ant Project that reads a single build file and runs its targets. Callers use load()
 * first, which adds the build logger and global listeners, initializes the project and sets the
 * base directory and ant.file. The apply() overloads then seed properties. init() parses the file
 * once; before parsing it may swap in a new project built on an extension class loader when
 * cmd.ant.lib.dir names an existing directory. Target queries and execute() call init()
 * themselves, and CallStackFilter drops stack-trace lines from log output.
 */
package com.sencha.ant;

import com.sencha.command.extensions.Extension;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExAnt;
import com.sencha.logging.BaseLogStream;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configurable;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.SubBuildListener;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Taskdef;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.slf4j.Logger;

public final class AntScript
    implements Configurable
{
    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // configuration methods

    public AntScript apply(String key, String value)
    {
        // Both property reads happen only when trace logging is on, so normal runs pay only for
        // setNewProperty.
        if (_logger.isTraceEnabled())
        {
            if (PropertyHelper.getProperty(_project, key) == null)
            {
                _logger.trace("Initializing Ant property: {} = {}", key, value);
            }
            else
            {
                _logger.trace("Property Already Set: {} = {}", key, PropertyHelper.getProperty(_project, key));
            }
        }

        // setNewProperty leaves an existing property alone, so the first value applied for a key
        // wins. To replace a value, call clear() on that name first.
        PropertyHelper.setNewProperty(_project, key, value);
        return this;
    }

    public AntScript apply(Configuration config)
    {
        // The configuration is stored even when it is null, so getConfiguration() returns null
        // after apply(null).
        setConfiguration(config);

        if (config != null)
        {
            config.each(new Configuration.Each()
            {
                @Override
                public boolean each(String key, Object value)
                {
                    // Each value is turned into a string and sent through apply(key, value), so
                    // keys that already exist are kept.
                    apply(key, ObjectUtil.toString(value));
                    return true;
                }
            });
        }

        return this;
    }

    public <T> AntScript apply(Map<String, T> props)
    {
        // A null map fails here, because there is no null check as there is in
        // apply(Configuration).
        for (Map.Entry<String, T> entry : props.entrySet())
        {
            apply(entry.getKey(), ObjectUtil.toString(entry.getValue()));
        }

        return this;
    }

    public AntScript clear(Collection<String> props)
    {
        try
        {
            // Ant's setProperty ignores a null value and Ant has no public remove, so the names
            // are removed from the property helper's own table, which later apply() calls check.
            Method internal = PropertyHelper.class.getDeclaredMethod("getInternalProperties");
            internal.setAccessible(true);
            // Any reflection failure is rethrown through BasicException.raise.
            Map<?, ?> properties = (Map<?, ?>)internal.invoke(PropertyHelper.getPropertyHelper(_project));

            for (String prop : props)
            {
                // Removing a name that is not in the table does nothing.
                properties.remove(prop);
            }
        }
        catch (Exception ex)
        {
            throw BasicException.raise(ex);
        }

        return this;
    }

    public AntScript clear(String... props)
    {
        return clear(Arrays.asList(props));
    }

    public AntScript execute(String... targets)
    {
        // The first call parses the build file, so load() must come before execute(). The file is
        // parsed even when no targets are given.
        init();

        // With null or no targets, nothing runs, not even the default target.
        if ((targets != null) && (targets.length > 0))
        {
            _logger.debug("Executing targets {} in Ant file {}", StringUtil.join(targets, ","), _antFile);
            // Project.executeTargets takes a Vector, so the array is copied into one.
            Vector<String> vector = new Vector<String>();
            vector.addAll(Arrays.asList(targets));

            try
            {
                _project.executeTargets(vector);
            }
            catch (Exception ex)
            {
                // Any failure during the build reaches the caller wrapped in ExAnt.
                throw new ExAnt(ex);
            }
        }

        return this;
    }

    public AntScript execute(List<String> _targets)
    {
        return execute(_targets.toArray(new String[_targets.size()]));
    }

    public AntScript fireComplete()
    {
        // A null throwable tells listeners the build finished without error; execute() never fires
        // this itself.
        _project.fireBuildFinished(null);

        return this;
    }

    public File getAntFile()
    {
        return _antFile;
    }

    public String getAntFilePath()
    {
        // Fails before load(), since _antFile is only set there.
        return _antFile.getAbsolutePath();
    }

    public String getDefaultTarget()
    {
        // This does not call init(), so it returns only what the project holds at call time.
        return _project.getDefaultTarget();
    }


    /**
     * Keeps the input order and drops undefined names. For example, ["build","x"] with only build
     * defined gives ["build"].
     */
    public String[] getSupportedTargets(String[] targets)
    {
        List<String> supported = new ArrayList<String>();

        for (String target : targets)
        {
            if (hasTarget(target))
            {
                supported.add(target);
            }
        }

        return supported.toArray(new String[supported.size()]);
    }

    public boolean hasTarget(String target)
    {
        init();
        return _project.getTargets().containsKey(target);
    }

    /**
     * Stops at the first missing target; an empty argument list gives true.
     */
    public boolean hasTargets(String... targets)
    {
        for (String target : targets)
        {
            if (!hasTarget(target))
            {
                return false;
            }
        }

        return true;
    }

    public List<String> getTargets()
    {
        init();
        List<String> targets = new ArrayList<String>();

        for (Object name : _project.getTargets().keySet())
        {
            targets.add(name.toString());
        }

        return targets;
    }

    public Target getTarget(String name)
    {
        init();
        return _project.getTargets().get(name);
    }

    public String getProperty(String name)
    {
        // Before init() this returns null, even for a property already set through apply().
        if (_initialized)
        {
            return _project.getProperty(name);
        }
        else
        {
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Configurable methods

    public Configuration getConfiguration()
    {
        return _config;
    }

    public void setConfiguration(Configuration config)
    {
        _config = config;
    }

    public void setDebug()
    {
        // Must be called before load(), which reads _debugLevel once to set the logger's output
        // level.
        _debugLevel = org.apache.tools.ant.Project.MSG_DEBUG;
    }

    public void setVerbose()
    {
        _debugLevel = org.apache.tools.ant.Project.MSG_VERBOSE;
    }

    public AntScript init()
    {
        if (!_initialized)
        {
            // The flag is set before parsing, so if configureProject throws, later calls do not
            // try again.
            _initialized = true;
            // Runs before parsing because it may replace _project, and the file must be parsed
            // into the project that is kept.
            initClassLoader();
            ProjectHelper.configureProject(_project, _antFile);
        }

        return this;
    }
    
    private void initClassLoader()
    {
        // Read from the current project, so the lib path has to be applied before init().
        String libPath = _project.getProperty(ANT_LIB_PATH_PROPERTY);
        if (!StringUtil.isNullOrEmpty(libPath))
        {
            File libDir = new File(libPath);
            // A lib path that does not exist is skipped without any message.
            if (libDir.exists())
            {
                initClassLoader(libDir);
            }
        }
        
        setSenchaLoaderReference();
    }
    
    /**
     * Adds a reference to the class loader that loaded the sencha cmd code.
     */
    private void setSenchaLoaderReference()
    {
        // Created only once per project. A reference copied into a replacement project is reused
        // rather than rebuilt.
        if (!_project.hasReference(SENCHA_LOADER_REF_NAME))
        {
            // we explicitly want the classloader that loaded the xml definitions.
            AntClassLoader antLoader = new AntClassLoader(getClass().getClassLoader(), _project, new Path(_project));
            _project.addReference(SENCHA_LOADER_REF_NAME, antLoader);
        }

    }
    
    private void initClassLoader(File libdir)
    {
        _logger.debug("Initializing Ant project classloader with path : {}", libdir);
        
        Extension ext = new Extension(libdir);

        ClassLoader currLoader = getClass().getClassLoader();
        // The extension loader is built from libdir with the current loader passed in.
        ClassLoader newLoader = ext.createExtensionClassLoader(currLoader);

        try
        {
            
            // Project is loaded by name through the new loader and created reflectively.
            Class<?> c = newLoader.loadClass("org.apache.tools.ant.Project");
            Project newProj = (Project)c.newInstance();
            
            // Makes the new loader the one Ant uses for its core task and type definitions.
            newProj.setCoreLoader(newLoader);
            // Listeners are copied before init(), so they are attached before the new project does
            // any work.
            for (Object l : _project.getBuildListeners())
            {
                newProj.addBuildListener((BuildListener)l);
            }
            // init() runs before properties are copied, so the copied values are set after init()
            // and replace any of the same name.
            newProj.init();
            newProj.setBaseDir(_project.getBaseDir());
            // Properties and references of the old project are copied across, along with the
            // listeners and base directory set in load().
            for (Object k : _project.getProperties().keySet())
            {
                String key = k.toString();
                newProj.setProperty(key, _project.getProperty(key));
            }
            
            for (Object k : _project.getReferences().keySet())
            {
                String key = k.toString();
                newProj.addReference(key, _project.getReference(key));
            }
            // From here on every method uses the new project.
            _project = newProj;

        }
        catch (Exception ex)
        {
            throw BasicException.raise(ex);
        }
    }

    public AntScript load(File antFile)
    {
        // Made absolute so getParentFile() is not null for a bare name. For example, "build.xml"
        // gets the working directory as its parent.
        _antFile = antFile.getAbsoluteFile();

        SenchaAntBuildLogger logger = new SenchaAntBuildLogger();
        // The level comes from setDebug() or setVerbose(); otherwise it stays MSG_INFO.
        logger.setMessageOutputLevel(_debugLevel);
        _project.addBuildListener(logger);
        
        // The global list is read only here, so listeners added after load() do not reach this
        // project.
        for (BuildListener listener : _globalListeners)
        {
            _project.addBuildListener(listener);
        }

        _project.init();
        _project.setBaseDir(_antFile.getParentFile());
        // Set with setProperty, so ant.file overrides any value the project had for it.
        _project.setProperty("ant.file" , _antFile.getAbsolutePath());

        return this;
    }
    
    /**
     * Computed once per class load from the Sencha Cmd base directory.
     */
    private static String _cmdDir = new File(Locator.getBaseDir()).getAbsoluteFile().getAbsolutePath();

    public AntScript loadSenchaCmd()
    {
        // Makes sure the loader reference exists even if init() has not run yet.
        setSenchaLoaderReference();
        
        // Goes through apply(), so a cmd.dir value set earlier is kept.
        apply("cmd.dir", _cmdDir);

        Taskdef taskdef = (Taskdef)_project.createTask("taskdef");      
        taskdef.setResource("com/sencha/ant/antlib.xml");
        // The antlib definitions are loaded through the senchaloader reference, which is set just
        // above.
        taskdef.setLoaderRef(new Reference(_project, SENCHA_LOADER_REF_NAME));
        taskdef.execute();

        return this;
    }

    public static void addGlobalBuildListener(SubBuildListener listener)
    {
        // The list is static, so it is shared by every AntScript that calls load() afterwards.
        _globalListeners.add(listener);
    }

    public static void removeGlobalBuildListener(SubBuildListener listener)
    {
        _globalListeners.remove(listener);
    }

    /**
     * A log filter that returns null to drop a line, or returns the line to keep it.
     */
    public static class CallStackFilter extends BaseLogStream.DefaultFilter
    {
        @Override
        public synchronized String transform(String line)
        {
            // The base transform runs first, and the patterns below test its output.
            line = super.transform(line);

            // Drops stack frames such as "    at com.x.Y.run(Y.java:10)".
            if (_atFilter.matcher(line).matches())
            {
                return null;
            }

            // Drops lines such as "Caused by: java.io.IOException: x".
            if (_causedByFilter.matcher(line).matches())
            {
                return null;
            }

            // Drops elision lines such as "   ... 12 more".
            if (_moreFilter.matcher(line).matches())
            {
                return null;
            }


            // this allows us to screen out duplicate lines that
            // did not match any of the other patterns above.
            // think "I know it when I see it"
            if (!line.isEmpty() && line.equals(_lastLine))
            {
                return null;
            }
            else
            {
                // Only lines that are passed on are remembered, and empty lines are never dropped
                // as duplicates.
                _lastLine = line;
                return line;
            }
        }

        /**
         * Kept per filter instance; transform() is synchronized, so reads and writes of this field
         * are serialized.
         */
        private String _lastLine;
    }

    /**
     * Matches either "<init>" or a Java identifier.
     */
    private static final String _identRe = "(?:(?:\\<init\\>)|(?:[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*))";
    /**
     * A dotted chain of identifiers, such as a package, class and method name.
     */
    private static final String _fullNameRe = _identRe + "(?:\\." + _identRe + ")*";
    private static final Pattern _atFilter = Pattern.compile("^\\s*at "+ _fullNameRe + "\\([^\\)]+\\)$");
    private static final Pattern _causedByFilter = Pattern.compile("^Caused by\\: .*$");
    private static final Pattern _moreFilter = Pattern.compile("^\\s*\\.\\.\\. \\d+ more$");
    private static final Logger _logger = SenchaLogManager.getLogger();
    private File _antFile;
    private Configuration  _config = null;
    private int _debugLevel= org.apache.tools.ant.Project.MSG_INFO;
    /**
     * May be replaced by initClassLoader(File) during init().
     */
    private Project _project = new Project();
    private boolean _initialized;
    
    public static final String ANT_LIB_PATH_PROPERTY = "cmd.ant.lib.dir";
    public static final String SENCHA_LOADER_REF_NAME = "senchaloader";
    
    private static List<SubBuildListener> _globalListeners = new ArrayList<SubBuildListener>();

}
