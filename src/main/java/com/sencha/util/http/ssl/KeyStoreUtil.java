package com.sencha.util.http.ssl;

import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ExternalProcess;
import com.sencha.util.FileUtil;
import com.sencha.util.ProcessUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Makes a JKS keystore holding a self-signed certificate for localhost (and 127.0.0.1), for the
 * web server's HTTPS port. The keystore is made with the JDK's keytool in a temporary file that
 * is deleted on exit, with a random password.
 */
public class KeyStoreUtil
{
    public KeyStoreUtil()
    {
        // keytool refuses an existing (empty) file: only the name is kept
        _keyStore = FileUtil.createTmpFile("localhost-", ".jks");
        _keyStore.delete();
        // The file is removed when the JVM exits, so the keystore lasts only as long as this
        // process.
        _keyStore.deleteOnExit();
        // A UUID plus 64 random bits in hex, new on every run; only this process knows it, through
        // getKeyStorePassword.
        _password = UUID.randomUUID().toString() + Long.toHexString(new SecureRandom().nextLong());

        // Uses the keytool of the JRE that runs this code.
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        String[] cmd = {keytool, "-genkeypair",
                "-alias", ALIAS,
                "-keyalg", "RSA",
                "-keysize", "2048",
                "-validity", "3650",
                "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "JKS",
                "-keystore", _keyStore.getPath(),
                "-storepass", _password,
                "-keypass", _password};
        _logger.debug("Creating self-signed keystore {}", _keyStore);
        ExternalProcess proc = ProcessUtil.exec(cmd);
        // Both a zero exit code and the file on disk are required; keytool's output goes into the
        // error.
        if (proc.getExitCode() != 0 || !_keyStore.isFile())
        {
            new ExProcess("keytool failed to create the keystore: {0}", proc.getOutput()).raise();
        }
    }

    public String getKeyStorePath()
    {
        return _keyStore.getAbsolutePath();
    }

    public String getKeyStorePassword()
    {
        return _password;
    }

    public String getCertificateAlias()
    {
        return ALIAS;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final String ALIAS = "localhost";

    private final File _keyStore;
    private final String _password;
}
