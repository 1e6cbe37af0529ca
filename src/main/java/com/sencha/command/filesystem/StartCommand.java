/*
 * Runs a static-file web server on a JettyServer, configured from this command's options and the
 * parent WebCommands settings. execute copies the port, SSL port and background flag from
 * WebCommands at run time, can prepend a "~cmd" mapping for the install folder, applies the
 * web.xml and handler settings, then starts the server on a spawned thread. In the foreground it
 * joins that thread, so the call blocks until the server thread ends. getMappings falls back to
 * the resolved current directory when no mapping was set.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.JettyServer;
import com.sencha.util.Stopper;
import com.sencha.util.ThreadUtil;

import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Handler;
import org.slf4j.Logger;

@Doc("Starts a static file Web Server on a port")
public class StartCommand extends BaseSenchaCommand
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private WebCommands _webCommands;

    public StartCommand(WebCommands webCommands)
    {
        _webCommands = webCommands;
    }

    public void setLog(String b)
    {
        _jettyServer.setLog(b);
    }

    public void setOnlyLog(String match)
    {
        _jettyServer.setOnly(match);
    }

    public String getMappings()
    {
        String mapping = _jettyServer.getMap();
        if (mapping == null)
        {
            // Resolves "." through the Sencha command and stores it, so later reads and execute
            // use the same default.
            mapping = getSenchaCommand().resolveFile(".").getPath();
            _jettyServer.setMap(mapping);
        }
        return mapping;
    }

    public Stopper getStopper()
    {
        return _jettyServer.getStopper();
    }

    /** List of local folders (ex: [sub=]/path/to/folder). */
    @Required
    @Doc("List of local folders (ex: [sub=]/path/to/folder)")
    public void setMappings(String paths)
    {
        _jettyServer.setMap(paths);
    }

    public void execute() throws Exception
    {
        // Read from the shared WebCommands when execute runs, so parent options set before then
        // take effect.
        _jettyServer.setPort(_webCommands.getPort());
        _jettyServer.setSslPort(_webCommands.getSslPort());
        _jettyServer.setBackground(_webCommands.getBackground());

        if (_cmdMount)
        {
            String map = _jettyServer.getMap();

            // Adds a "~cmd=<install dir>" entry in front of the existing comma-separated mappings,
            // e.g. "~cmd=/opt/cmd,app=/src".
            map = "~cmd=" + getBuildEnvironment().getCmdEnvironment().getDirectory() + "," + map;

            _jettyServer.setMap(map);
        }

        _jettyServer.setUseWebXml(_j2ee);
        _jettyServer.setHandlers(getHandlers());

        Thread thread = ThreadUtil.spawn(new Runnable()
        {
            @Override
            public void run()
            {
                // Starts the server off the calling thread; the foreground case waits below.
                _jettyServer.start();
            }
        });

        // The flag is read back from the server after setBackground above; in the foreground, join
        // blocks the command until the server thread finishes.
        if (!_jettyServer.isBackground())
        {
            thread.join();
        }
    }

    /**
     * Subclasses can supply extra handlers; the default adds none.
     */
    protected List<Handler> getHandlers()
    {
        return Collections.emptyList();
    }

    private JettyServer _jettyServer = new JettyServer();
    private boolean _cmdMount = false;
    private boolean _j2ee;

    public boolean getCmdMount()
    {
        return _cmdMount;
    }

    /** Enables mapping the cmd install dir as /~cmd. */
    @Doc("Enables mapping the cmd install dir as /~cmd.")
    public void setCmdMount(boolean cmdMount)
    {
        _cmdMount = cmdMount;
    }

    @Doc("Use a web.xml file in the server root as context of a J2EE app.")
    public void setJ2ee(boolean enabled)
    {
        _j2ee = enabled;
    }
}
