/*
 * Serves the local package repository over HTTP. This group holds the port, default 1842, and its
 * start and stop commands read it through the enclosing instance, so the port option must be set
 * on the group before either runs. Start creates a server with a repository responder and blocks
 * until that server stops. Stop calls Server.shutdown for the same port.
 */
package com.sencha.command.pkg;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.RepositoryResponder;
import com.sencha.util.http.Server;

import org.slf4j.Logger;

/**
 * Manages an HTTP server instance.
 */
@Private
@Doc("Manages an HTTP server for the local package repository")
public class RepositoryServer extends Commands {

    public int getPort() {
        return _port;
    }

    @Doc("The TCP port to which the HTTP repository server binds")
    public void setPort(int port) {
        _port = port;
    }

    public StartCommand createStart() {
        return new StartCommand();
    }

    public StopCommand createStop() {
        return new StopCommand();
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private int _port = 1842;

    @Doc("Starts the HTTP repository server")
    public class StartCommand extends PackageCommands.BaseCommand {
        public void execute() throws Exception {
            RepositoryResponder responder = new RepositoryResponder();

            _logger.info("Starting HTTP Package Repository Server on port {}", RepositoryServer.this.getPort());

            Server server = Server.create(responder, RepositoryServer.this.getPort());
            // execute does not return until the server stops, so the following log line marks
            // shutdown.
            server.waitForStop();

            _logger.info("Stopped HTTP Package Repository Server", RepositoryServer.this.getPort());
        }
    }

    @Doc("Stops the HTTP repository server")
    public class StopCommand extends PackageCommands.BaseCommand {
        public void execute() {
            _logger.info("Stopping HTTP Package Repository Server on port {}", RepositoryServer.this.getPort());

            Server.shutdown(RepositoryServer.this.getPort());
        }
    }
}
