/*
 * Adds or replaces a named remote repository connection. execute builds the connection
 * configuration from the address through the chosen type and removes any remote already registered
 * under that name. It then registers the new remote with the beta flag. The type defaults to HTTP
 * and is set through a private option.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.Configuration;

import java.net.URL;

import org.slf4j.Logger;

@Doc("Add a remote repository connection")
public class RepositoryAddCommand extends PackageCommands.BaseCommand {

    public String getAddress() {
        return _address;
    }

    @Required
    @Doc("The address (or URL) for the remote repository")
    public void setAddress(String addr) {
        _address = addr;
    }

    public String getName() {
        return _name;
    }

    @Required
    @Doc("The name for the remote connection")
    public void setName(String name) {
        _name = name;
    }

    public RemoteRepository.Type getType() {
        return _type;
    }

    @Doc("Indicates that this new repository contains beta packages")
    public void setBeta(boolean enable) {
        _beta = enable;
    }

    public boolean getBeta() {
        return _beta;
    }

    @Private
    @Doc("The type of remote repository connection")
    public void setType(RemoteRepository.Type type) {
        _type = type;
    }

    public void execute(@Configures("name") String name,
                        @Configures("address") String address) throws Exception {
        LocalRepository repo = getRepo();
        // The address is parsed as a URL before the remote manager is touched, so a malformed
        // address throws while the existing remotes are still unchanged.
        Configuration cfg = _type.makeConfig(new URL(address));
        RepositoryRemoteManager remoteMgr = repo.getRemoteManager();

        // A remote with the same name is removed first, so after addRemote the name maps to just
        // the new connection.
        if (remoteMgr.hasRemote(name)) {
            _logger.info("Replacing remote \"{}\"", name);

            remoteMgr.deleteRemote(name);
        } else {
            _logger.info("Adding remote \"{}\"", name);
        }

        remoteMgr.addRemote(name, _type, cfg, _beta);

        _logger.info("Remote \"{}\" added", name);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Only the type's makeConfig decides how the URL becomes a configuration; HTTP is used unless
     * the private type option is given.
     */
    private RemoteRepository.Type _type = RemoteRepository.Type.HTTP;
    private String _address;
    private String _name;
    private boolean _beta;
}
