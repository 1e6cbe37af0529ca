/*
 * Groups the start and stop subcommands and holds the settings they share. Each created subcommand
 * keeps a reference to this instance and reads the port, SSL port and background flag from it when
 * it executes.
 */
package com.sencha.command.filesystem;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.logging.SenchaLogManager;

import org.slf4j.Logger;

/**
 * Commands that manage a simple HTTP file server.
 */
@Doc("Manages a simple HTTP file server")
public class WebCommands extends Commands
{
    public StartCommand createStart()
    {
        // Passing this lets the subcommand see options that are set after it was created.
        return new StartCommand(this);
    }

    public StopCommand createStop()
    {
        return new StopCommand(this);
    }

    public int getPort()
    {
        return _port;
    }

    @Doc("Set the port for the web server")
    @ConfigKey("cmd.web.port")
    public void setPort(int port)
    {
        // Can also come from the configuration key "cmd.web.port"; the default is 1841.
        _port = port;
    }

    @Private
    @Doc("indicates that this web server should run in the background")
    public void setBackground(boolean enable)
    {
        _isBackground = enable;
    }

    public int getSslPort()
    {
        return _sslPort;
    }

    @Doc("Set the port for the web server")
    @ConfigKey("cmd.web.ssl.port")
    public void setSslPort(int port)
    {
        // Can also come from the configuration key "cmd.web.ssl.port".
        _sslPort = port;
    }

    public boolean getBackground()
    {
        return _isBackground;
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();

    private int _port = 1841;
    private int _sslPort = -1;
    private boolean _isBackground;
    private boolean _https = false;
}
