/*
 * Creates the local repository's owner identity. execute fills certificate generation data from
 * the options and hands it to the repository's init. The name is required; email, key size and
 * lifetime fall back to defaults.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

/**
 * Initializes a local repository in the folders specified by the given options.
 */
@Doc("Initializes the local package repository")
public class RepositoryInitCommand extends PackageCommands.BaseCommand {

    public int getKeybits() {
        return _keyBits;
    }

    @Doc("The number of bits for the public/private key pair")
    public void setKeybits(int bits) {
        _keyBits = bits;
    }

    @Doc("The email address for the owner of the local repository")
    public void setEmail(String email) {
        _email = email;
    }

    public int getExpiration() {
        return _expiration;
    }

    @Doc("The number of years before the key pair becomes invalid")
    public void setExpiration(int expiration) {
        _expiration = expiration;
    }

    @Required
    @Doc("The name for the owner of the local repository")
    public void setName(String name) {
        _name = name;
    }

    public void execute() {
        LocalRepository repo = getSencha().getRepo(false);

        _logger.info("Initializing local repository in {}", repo.getBaseDir());

        Certificate.GenerateData genData = new Certificate.GenerateData();

        genData.name = _name;
        // Without an email, the address is built from the name; e.g. the name "builder" gives
        // "builder@localhost".
        genData.email = StringUtil.defaultString(_email, _name + "@localhost");
        genData.setExpiresYears(_expiration);
        genData.keyBits = _keyBits;

        repo.init(genData);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _name;
    private String _email;
    /**
     * Key lifetime in years, default 5, passed to setExpiresYears.
     */
    private int _expiration = 5;
    /**
     * Key pair size in bits, default 2048.
     */
    private int _keyBits = 2048;
}
