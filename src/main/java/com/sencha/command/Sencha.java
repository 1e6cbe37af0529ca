/*
 * The root "sencha" command: main consumes one leading log switch, may hand the run to another
 * installed version, shows the version banner, loads a BuildEnvironment for the working directory,
 * applies the remaining options through configure, and dispatches to a subcommand from the create
 * methods, command providers or extensions. Options that change settings write them into the
 * custom configuration, which is merged into each configuration passed to setConfiguration and is
 * handed to BuildEnvironment.load. Each reload goes through setBuildEnvironment, which replaces
 * the active configuration with the environment's own. main turns the outcome into an exit code:
 * 42 for a redirect to a matching install, 321 for failures, and 22 in strict mode when warnings
 * or errors were logged.
 */
package com.sencha.command;

import com.phloc.commons.io.file.filter.FilenameFilterStartsWith;
import com.sencha.cli.Arguments;
import com.sencha.cli.CommandProvider;
import com.sencha.cli.Commands;
import com.sencha.cli.HelpCommand;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.ant.AntCommand;
import com.sencha.command.app.AppCommands;
import com.sencha.command.audit.AuditCommand;
import com.sencha.command.build.BuildCommandRedirector;
import com.sencha.command.build.JsbCommand;
import com.sencha.command.cert.CertCommands;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.doxi.DoxiCommands;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.IncompatibleException;
import com.sencha.command.extensions.Extension;
import com.sencha.command.extensions.ExtensionLoader;
import com.sencha.command.filesystem.FileSystemCommands;
import com.sencha.command.filesystem.WebCommands;
import com.sencha.command.framework.FrameworkCommands;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.command.id.IdCommands;
import com.sencha.command.id.LoginCommand;
import com.sencha.command.jasmine.PhantomCommand;
import com.sencha.command.js.JSCommand;
import com.sencha.command.manifest.ManifestCommands;
import com.sencha.command.pkg.PackageCommands;
import com.sencha.command.pkg.RepositoryCommands;
import com.sencha.command.schema.SchemaCommands;
import com.sencha.command.space.SpaceCommands;
import com.sencha.command.template.TemplateCommands;
import com.sencha.command.theme.ThemeCommands;
import com.sencha.command.workspace.WorkspaceCommands;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExAnt;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaConsoleFormatter;
import com.sencha.logging.SenchaLogManager;
import com.sencha.logging.TemplateFormatter;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.Ansi;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.ConsoleUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.LicenseUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.ClosedByInterruptException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.ServiceLoader;

import org.slf4j.Logger;

/**
 * The Sencha class is responsible for routing builds to the correct build command. The
 * command may be built-in, framework specific or a plugin.
 * <p/>
 * It handles the default "global" commands such as "login" and "switch".
 */
public class Sencha extends Commands {


    /**
     * Only close is overridden, so writes and flushes still reach the wrapped stream through the
     * normal PrintStream methods.
     */
    private static class PrintStreamWrapper extends PrintStream {
        public PrintStreamWrapper(OutputStream out) {
            super(out);
        }
        @Override
        public void close() {
        }
    }

    /**
     * Holds the real stderr; main prints a redirect path straight to it when no redirect file was
     * set up.
     */
    private static final PrintStream _errStream = System.err;
    static {
        // wrap stderr so that closing it does not close the real stream
        System.setErr(new PrintStreamWrapper(_errStream));
    }

    /**
     * Built once when the class loads, from the extensions directory the Locator reports;
     * getCommandProviders and extendCommands both read from it.
     */
    private static final ExtensionLoader _loader = new ExtensionLoader(Locator.getExtensionsDir());
    private static Collection<ServiceLoader<CommandProvider>> _providers;

    /**
     * Asks the loader for providers only on the first call; every later call returns the cached
     * collection.
     */
    public static Collection<ServiceLoader<CommandProvider>> getCommandProviders() {
        if (_providers == null) {
            _providers = getExtensionLoader().getCommandProviders();
        }
        return _providers;
    }

    public static ExtensionLoader getExtensionLoader() {
        return _loader;
    }

    private static final Logger _logger;
    static {
        _logger = SenchaLogManager.getLogger();
    }

    /**
     * Logged by setSdkPath, just before it throws, when the given path does not resolve to a
     * framework environment.
     */
    private static final String _frameworkNotFoundErr =
        "Unable to locate supported Framework.\n\n" +
        "      Please ensure this command was executed from a supported framework\n" +
        "      directory or that a framework directory was specified via the -sdk switch.\n" +
        "      For example:\n\n" +
        "          sencha -sdk /path/to/framework-dir generate app AppName path/to/app\n";

    /**
     * When set, main skips the version banner and the update warning, and dispatch skips the
     * timing report.
     */
    private boolean _noLogo = false;
    /**
     * Is either the loaded environment itself or, for a framework environment that has one, its
     * package environment.
     */
    private BuildEnvironment _environment;
    private boolean _paused;
    /**
     * Values set by command-line options; they are merged into each configuration passed to
     * setConfiguration, so they survive every environment reload.
     */
    private final Configuration _customConfigs = new Configuration();
    /**
     * Stays null until a non-empty path is applied; while set, it takes precedence over
     * ENV_LOAD_DIR when the environment is loaded.
     */
    private String _cwd;
    private String _crashLogDir;
    /**
     * Cached by getRepo and cleared by setRepositoryDir, so the next getRepo call builds a
     * repository for the new folder.
     */
    private LocalRepository _repo;
    private File _repoDir;
    private boolean _time;
    private boolean _strict = false;
    private boolean _beta = false;
    /**
     * Remains true until main reaches license checking; any failure before that point, such as a
     * bad option, is written to a crash log.
     */
    private static boolean _doShowTrace = true;

    /** Name of the config key containing the working directory when running a command. */
    protected static final String ENV_LOAD_DIR = "buildenvironment.load.dir";

    public Sencha() {
        this(true);
    }
    /**
     * With false, getBuildEnvironment returns null until loadBuildEnvironment or
     * setBuildEnvironment runs.
     */
    public Sencha(boolean doLoadConfigs) {
        setCommandName("sencha");
        if (doLoadConfigs) {
            loadBuildEnvironment();
            getBuildEnvironment().syncSystemProperties();
        }
    }

    @Override
    public void dispatch(Arguments arguments) {
        // Measures the whole dispatch, including all chained commands; nothing is reported if
        // super.dispatch throws.
        long start = System.currentTimeMillis();
        super.dispatch(arguments);
        if (getTime()) {
            long millis = System.currentTimeMillis() - start;
            // Shown as h:mm:ss; for example 3725000 ms is 3725 s, giving 3725/3600 = 1,
            // (3725/60)%60 = 2 and 3725%60 = 5, printed as "1:02:05".
            long seconds = millis / 1000;
            if (!_noLogo) {
                _logger.info("");
                _logger.info(
                    StringUtil.formatString("*** Time %d:%02d:%02d",
                        seconds / 3600,
                        (seconds / 60) % 60,
                        seconds % 60));
            }
        }
    }

    public static void main(String[] args) {
        int exitcode = 0;
        File redirectFile =  null;

        // With no arguments at all, the run behaves as "sencha help".
        Arguments arguments = args.length > 0
            ? new Arguments(args)
            : new Arguments("help")
        ;
        Sencha sencha = null;
        try {
            SenchaLogManager.initDefaultLogging();
            // The file sits in the process working directory; it is removed at the start so that a
            // file left by an earlier run does not survive this one.
            redirectFile = new File("sencha.redirect");
            if (redirectFile.exists()) {
                redirectFile.delete();
            }

            // Avoid loading build environment until custom configs have been applied (path option)
            sencha = new Sencha(false);

            // Apply option switches
            String firstArg = arguments.peek(0);
            // Only the first argument is checked, and only once, so at most one of these switches
            // is consumed here; any further switches stay in arguments for configure.
            if (firstArg.equals("-debug") || firstArg.equals("-d")) {
                sencha.setDebug(true);
                arguments.pull();
            } else if (firstArg.equals("-trace") || firstArg.equals("-t")) {
                sencha.setTrace(true);
                arguments.pull();
            } else if (firstArg.equals("-nologo") || firstArg.equals("--nologo") || firstArg.equals("-n")) {
                sencha.setNologo(true);
                arguments.pull();
            }

            // Throws IncompatibleException when another install is active, which is caught below
            // and ends the run with exit code 42 before any environment is loaded.
            SwitchCommand.followActive();

            // Display logo unless -nologo was given
            if (!sencha._noLogo) {
                // The banner version comes from the base install's sencha.cfg, because no build
                // environment exists yet.
                Configuration cfg = new Configuration();
                cfg.load(new File[] {new File(Locator.getBaseFile(), "sencha.cfg")});
                Ansi.echo(Ansi.B("Sencha Cmd v" + cfg.get("cmd.version")));
            }

            // Create a BuildEnvironment for the working dir (or any -sdk path that's specified
            // as we process the arguments below)
            sencha.loadBuildEnvironment();

            // Process options
            sencha.configure(arguments);

            // Checked only after configure, so the check uses the environment that options such as
            // the working directory or SDK path selected.
            if (!sencha._noLogo && sencha.getBuildEnvironment().getCmdEnvironment().isUpdateAvailable()) {
                _logger.warn("Sencha Cmd update is available (updating is recommended)");
            }

            // From here on, failures outside the kinds listed in the catch below print only their
            // message and get no crash log.
            _doShowTrace = false;
            LicenseUtil.update(sencha._environment, sencha.getVersion(), sencha._customConfigs, arguments);

            sencha.dispatch(arguments);

            // A newline indicates graceful exit from the dispatched command.
            ConsoleUtil.echo("");
        }
        catch (IncompatibleException ex) {
            // A match path means another install should run this command: its absolute path is
            // written as "redirect=<path>" to sencha.redirect, or printed to stderr if that file
            // was never set up, and the exit code is 42.
            File matchPath = ex.getMatchPath();
            if (matchPath != null) {
                String matchAbsPath = PathUtil.normalizePathCharacters(matchPath.getAbsolutePath());
                _logger.debug("match found, redirecting to {} ...", matchAbsPath);
                if (redirectFile != null) {
                    FileUtil.writeFile(redirectFile, "redirect=" + matchAbsPath);
                }
                else {
                    _errStream.println(matchAbsPath);
                }
                exitcode = 42;
            }
            else {
                _logger.error(ex.getMessage());
                exitcode = 321;
            }
        }
        catch (Exception ex) {
            // At debug or trace level the full stack trace is always logged and no crash log is
            // written.
            if (_logger.isDebugEnabled() || _logger.isTraceEnabled()) {
                _logger.error(BasicException.stringify(ex));
            }
            else {
                // A crash log is written for failures before license checking, for ExAnt, and for
                // unchecked exceptions that are not BasicException; interrupt-related exceptions
                // in other cases produce no output.
                if (_doShowTrace || ex instanceof ExAnt || (ex instanceof RuntimeException && !(ex instanceof BasicException))) {
                    ConsoleUtil.echo("");
                    _logger.error(ex.getMessage());
                    logCrashToFile(ex, sencha, args);
                }
                else if (!(ex instanceof InterruptedException) && !(ex instanceof ExInterrupted) && !(ex instanceof ClosedByInterruptException)) {
                    _logger.error(ex.getMessage());
                }
            }
            if (sencha != null) {
                BuildEnvironment be = sencha.getBuildEnvironment();
                // The environment is null when the failure happened before loadBuildEnvironment
                // completed.
                if (be != null) {
                    be.verifyCmdVersionCompatibility();
                }
            }
            exitcode = 321;
        }
        finally {
            // Strict mode only overrides a successful exit; for example, a run that logged 2
            // warnings and 0 errors ends with 22 instead of 0.
            if (exitcode == 0 && sencha != null && sencha.isStrict() && (SenchaLogManager.getWarningCount() + SenchaLogManager.getErrorCount() > 0)) {
                exitcode = 22;
                _logger.warn(
                    "Exiting with code {}, {} warnings and {} errors",
                    exitcode,
                    SenchaLogManager.getWarningCount(),
                    SenchaLogManager.getErrorCount()
                );
            }
        }
        // On success main returns normally instead of calling System.exit.
        if (exitcode > 0) {
            System.exit(exitcode);
        }
    }

    /**
     * Each create method returns a new command object on every call.
     */
    public AntCommand createAnt() {
        return new AntCommand();
    }

    public BuildCommandRedirector createBuild() {
        return new BuildCommandRedirector();
    }

    public JsbCommand createLegacybuild() {
        return new JsbCommand();
    }

    public CompileCommands createCompile() {
        return new CompileCommands();
    }

    public ConfigCommand createConfig() {
        return new ConfigCommand();
    }

    @Private
    public DoxiCommands createDoxi() {
        return new DoxiCommands();
    }

    public GeneratorCommands createGenerate() {
        return new GeneratorCommands();
    }

    public HelpCommand createHelp() {
        return new HelpCommand();
    }

    public RepositoryCommands createRepository() {
        return new RepositoryCommands();
    }

    public ThemeCommands createTheme() {
        return new ThemeCommands();
    }

    public DiagCommand createDiag() {
        return new DiagCommand();
    }

    public AppCommands createApp() {
        return new AppCommands();
    }

    public FileSystemCommands createFs() {
        return new FileSystemCommands();
    }

    public JSCommand createJs() {
        return new JSCommand();
    }

    public ManifestCommands createManifest() {
        return new ManifestCommands();
    }

    public PhantomCommand createPhantom() {
        return new PhantomCommand();
    }

    public SchemaCommands createSchema() {
        return new SchemaCommands();
    }

    public TemplateCommands createTemplate() {
        return new TemplateCommands();
    }

    public WebCommands createWeb() {
        return new WebCommands();
    }

    public WhichCommand createWhich() {
        return new WhichCommand();
    }

    public CertCommands createCert() {
        return new CertCommands();
    }

    public PackageCommands createPackage() {
        return new PackageCommands();
    }

    public UpgradeCommand createUpgrade() {
        return new UpgradeCommand();
    }

    public LoginCommand createLogin() {
        return new LoginCommand();
    }

    public IdCommands createId() {
        return new IdCommands();
    }

    @Private
    public SpaceCommands createSpace() {
        return new SpaceCommands();
    }

    /**
     * Builds the same command type as createSpace.
     */
    public SpaceCommands createManager() {
        return new SpaceCommands();
    }

    public SwitchCommand createSwitch() {
        return new SwitchCommand();
    }

    public FrameworkCommands createFramework() {
        return new FrameworkCommands();
    }

    public AuditCommand createAudit() {
        return new AuditCommand();
    }

    public WorkspaceCommands createWorkspace() {
        return new WorkspaceCommands();
    }

    public Version getVersion() {
        try {
            // When the key is absent, toString is called on a null result and throws, which sends
            // control to the fallback below, as does a value that Version rejects.
            return new Version(getConfiguration().get("cmd.version").toString());
        }
        catch (Exception ex) {
            // Fall back to the version from the base dir's sencha.cfg.
            Configuration cfg = new Configuration();
            cfg.load(new File[] {new File(Locator.getBaseFile(), "sencha.cfg")});
            return new Version(cfg.get("cmd.version").toString());
        }
    }

    public BuildEnvironment getBuildEnvironment() {
        return _environment;
    }

    @Doc("Sets log level to higher verbosity")
    public void setDebug(boolean debug) {
        if (debug) {
            SenchaLogManager.setLogLevelDebug();
        }
    }

    @Doc("Sets log level to default")
    public void setInfo(boolean enable) {
        // Also turns crash logs back on for every failure, even after main has turned them off.
        if (enable) {
            SenchaLogManager.setLogLevelInfo();
            _doShowTrace = true;
        }
    }

    @Doc("Enable beta package repositories")
    public void setBeta(boolean enable) {
        // Reloads the environment so the flag in the custom configuration reaches the new
        // configuration; getRepo also applies the flag to the repository's remote manager on every
        // call.
        _beta = enable;
        getCustomConfiguration().set("enable.beta.repo.remote", _beta);
        loadBuildEnvironment();
    }

    public boolean getBeta() {
        return _beta;
    }

    public boolean getDebug() {
        return SenchaLogManager.isLogLevelDebug();
    }

    @Doc("Suppress the initial Sencha Cmd version display")
    public void setNologo(boolean b) {
        _noLogo = b;
    }

    public void setPause(boolean enable) {
        _paused = enable;
        if (!_paused)
            return;

        // Blocks the run until stdin yields a token that Boolean.parseBoolean accepts as true
        // (case-insensitive); any other token keeps it paused, with a one-second sleep after each
        // token.
        System.out.print("Sencha Cmd has been paused, would you like to resume? [true/false]: ");

        Scanner sc = new Scanner(System.in);
        while (_paused) {
            try {
                String next = sc.next().trim();
                _paused = !Boolean.parseBoolean(next);
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {}
            catch (ExInterrupted e) {}
        }
    }

    @Doc("enables plain logging output (no highlighting)")
    public void setPlain(boolean enable) {
        // With false, highlights are turned back on but the formatter is left as it is.
        SenchaConsoleFormatter.EnableHighlights = !enable;
        if (enable) {
            SenchaLogManager.setFormatter(TemplateFormatter.class);
        }
    }

    public boolean getPlain() {
        return !SenchaConsoleFormatter.EnableHighlights;
    }

    @Doc("Sets log level to warnings and errors only")
    public void setQuiet(boolean debug) {
        if (debug) {
            SenchaLogManager.setLogLevelWarn();
        }
    }

    public boolean getQuiet() {
        return SenchaLogManager.isLogLevelQuiet();
    }

    @Private
    @Doc("Sets log level to the highest verbosity")
    public void setTrace(boolean enable) {
        if (enable) {
            SenchaLogManager.setLogLevelTrace();
        }
    }

    public boolean getTrace() {
        return SenchaLogManager.isLogLevelTrace();
    }

    @Doc("The location of the SDK to use for non-app commands")
    public void setSdkPath(String path) {
        // The working directory is changed and the environment reloaded before the check, and both
        // changes remain when the exception is thrown.
        setCwd(path);
        if (!getBuildEnvironment().isFrameworkEnvironment()) {
            _logger.error(getFrameworkNotFoundError());
            throw new ExState("Not a framework directory : {0}", path);
        }
    }

    @Doc("Sets the directory from which commands should execute")
    public void setCwd(String path) {
        applyCurrentWorkingDirectory(path, true);
    }

    @Doc("Sets the directory to store crash logs. If unspecified, logs are written to the process cwd.")
    public void setCrashLogDir(String dir) {
        _crashLogDir = dir;
    }

    public boolean getTime() {
        return _time;
    }

    @Doc("Display the execution time after executing all commands")
    public void setTime(boolean b) {
        _time = b;
    }

    public File resolveFile(String path) {
        File file;
        // Relative paths resolve against _cwd, or "." when it is null; for example "app" with _cwd
        // "/work" becomes /work/app before canonicalisation.
        if (PathUtil.isAbsolute(path)) {
            file = new File(path);
        }
        else {
            File base = new File(StringUtil.defaultString(_cwd, "."));
            file = new File(base, path);
        }
        return PathUtil.getCanonicalFile(file);
    }

    public final void loadBuildEnvironment() {
        // Picks the directory in this order: _cwd, ENV_LOAD_DIR in the custom configuration,
        // ENV_LOAD_DIR in the current configuration, then ".". Being final, this method cannot be
        // overridden, although the constructor calls it.
        String cwd = _cwd;
        Configuration curr = getConfiguration();
        Configuration custom = getCustomConfiguration();
        if (StringUtil.isNullOrEmpty(cwd)) {
            if (custom != null && custom.has(ENV_LOAD_DIR)) {
                cwd = custom.get(ENV_LOAD_DIR).toString();
            } else if (curr != null && curr.has(ENV_LOAD_DIR)) {
                cwd = curr.get(ENV_LOAD_DIR).toString();
            } else {
                cwd = ".";
            }
        }
        File path = PathUtil.getCanonicalFile(cwd);
        _logger.debug("Loading configuration from {}", path);
        setBuildEnvironment(BuildEnvironment.load(custom, path));
    }

    public void applyCurrentWorkingDirectory(String path, boolean reload) {
        // A null or empty path is ignored, keeping the previous directory and environment.
        if (!StringUtil.isNullOrEmpty(path)) {
            _cwd = path;
            if (reload) {
                loadBuildEnvironment();
            }
        }
    }

    public void setBuildEnvironment(BuildEnvironment be) {
        // Prefer the package environment attached to a framework environment.
        if (be instanceof FrameworkEnvironment && be.getPackageEnvironment() != null) {
            _environment = be.getPackageEnvironment();
        }
        else {
            _environment = be;
        }
        // Build a special configuration with correct environment-specific values
        Configuration newConfig = _environment.getConfig();
        Configuration curConfig = getConfiguration();
        if (curConfig != null) {
            // CLI-specified values take precedence over everything else.
            newConfig.setNewProperties(curConfig);
        }
        // Calls the base setter directly, bypassing this class's override, so ENV_LOAD_DIR in the
        // environment's configuration does not start another reload.
        super.setConfiguration(newConfig);
    }

    @Override
    protected void extendCommands(Commands commands) {
        // Allow command providers (i.e. framework packages) to extend the core
        // command list.
        for (ServiceLoader<CommandProvider> loader : getCommandProviders()) {
            for (CommandProvider provider : loader) {
                provider.extendCommands(commands);
            }
        }

        // Get commands from external plugins
        for (Extension ext : getExtensionLoader().getExtensions()) {
            ext.extendCommands(commands, getCustomConfiguration());
        }
    }

    @Override
    public void setConfiguration(Configuration config) {
        // Merge in the custom configuration before applying it.
        config.setNewProperties(_customConfigs);
        super.setConfiguration(config);
        // setCwd reloads the environment, and setBuildEnvironment then replaces the configuration
        // just set with the new environment's configuration.
        if (config.has(ENV_LOAD_DIR)) {
            setCwd(config.get(ENV_LOAD_DIR).toString());
        }
    }

    public Configuration getCustomConfiguration() {
        return _customConfigs;
    }

    @Private
    @Required
    @ConfigKey("repo.local.dir")
    @Doc("Sets the folder of the local package repository")
    public void setRepositoryDir(File repoDir) {
        // The folder is written into both the current and the custom configuration, so it survives
        // later environment reloads.
        _repoDir = PathUtil.getCanonicalFile(repoDir);
        getConfiguration().set("repo.local.dir", _repoDir);
        getCustomConfiguration().set("repo.local.dir", _repoDir);
        _repo = null;
    }

    public LocalRepository getRepo(boolean mustBeInitialized) {
        // The repository is built once, from the folder and configuration current at that moment;
        // initialization happens only when the caller asks for it.
        if (_repo == null) {
            _repo = new LocalRepository(_repoDir, getConfiguration());
            _logger.debug("Using local repository {}", _repo.getBaseDir());
        }
        if (mustBeInitialized && !_repo.isInitialized()) {
            _repo.init();
        }
        _repo.getRemoteManager().setEnableBeta(_beta);
        return _repo;
    }

    public LocalRepository getRepo() {
        return getRepo(true);
    }

    public static String getFrameworkNotFoundError() {
        return _frameworkNotFoundErr;
    }

    /**
     * Catch-all exception logger that writes the executed Sencha command, the
     * configuration and the exception to a crash log file.
     * @param ex    the thrown exception
     * @param sencha the Sencha object
     * @param args the raw command line arguments
     */
    private static void logCrashToFile(Exception ex, Sencha sencha, String[] args) {
        // Logs are written to the crash log directory, or "." when none was set, under a file name
        // carrying the current date.
        String path = sencha._crashLogDir == null ? "." : sencha._crashLogDir;
        String fileName = "sencha-error-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";

        File logFile;
        PrintWriter crashLog = null;
        try {
            logFile = new File(path + File.separator + fileName);

            // If today's log already exists, the name gets a suffix with the count of files
            // starting with "sencha-error-"; for example, with two such files present, "-2" is
            // inserted before ".log".
            if (logFile.isFile()) {
                File[] logs = new File(path).listFiles(new FilenameFilterStartsWith("sencha-error-"));
                fileName = fileName.replace(".log", "-" + logs.length + ".log");
                logFile = new File(path + File.separator + fileName);
            }
            crashLog = new PrintWriter(new FileWriter(logFile));

            crashLog.println("Sencha Cmd " + sencha.getVersion() + " - Crash report");
            crashLog.println("================================================");
            crashLog.println("An error occurred while executing the following command: " + StringUtil.join(args, " ") + "\n");

            if (sencha != null) {
                crashLog.println("Diagnostic information:");
                crashLog.println("=======================");

                try {
                    BuildEnvironment be = sencha.getBuildEnvironment();
                    Configuration config = be.getConfig();
                    // Keys are sorted alphabetically so that reports list the configuration in a
                    // stable order.
                    List<String> keys = CollectionUtil.wrap(config.getData().keySet()).doSort(new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            return o1.compareTo(o2);
                        }
                    });
                    for (String prop : keys) {
                        // Each key is right-aligned in 40 columns and its value left-aligned in
                        // 50.
                        crashLog.println(StringUtil.formatString("%40s : %-50s", prop, config.get(prop)));
                    }

                }
                catch (Exception someEx) {
                    crashLog.println("Error while loading build environment: " + ex.getMessage());
                    crashLog.println();
                    crashLog.println(BasicException.stringify(someEx));
                }
                crashLog.println();
            }

            crashLog.println("Exception information:");
            crashLog.println("=======================");
            crashLog.println(BasicException.stringify(ex));
            _logger.error("A log is available in the file \"" + logFile.getCanonicalPath() + "\"");
        }
        catch (IOException ignored) {
            _logger.error(BasicException.stringify(ex));
        }
        finally {
            if (crashLog != null) {
                crashLog.close();
            }
        }
    }

    public boolean isStrict() {
        return _strict;
    }

    @Doc("Treats warnings as errors, exiting with error if any warnings are present")
    public void setStrict(boolean strict) {
        _strict = strict;
    }
}
