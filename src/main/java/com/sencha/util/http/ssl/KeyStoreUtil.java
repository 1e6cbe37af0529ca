package com.sencha.util.http.ssl;

import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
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
        try
        {
            _keyStore = File.createTempFile("localhost-", ".jks");
            _keyStore.delete();
            _keyStore.deleteOnExit();
        }
        catch (IOException ex)
        {
            throw new ExProcess(ex, "Cannot create keystore file").raise();
        }
        _password = UUID.randomUUID().toString() + Long.toHexString(new SecureRandom().nextLong());

        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        List<String> cmd = Arrays.asList(keytool, "-genkeypair",
                "-alias", ALIAS,
                "-keyalg", "RSA",
                "-keysize", "2048",
                "-validity", "3650",
                "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "JKS",
                "-keystore", _keyStore.getPath(),
                "-storepass", _password,
                "-keypass", _password);
        _logger.debug("Creating self-signed keystore {}", _keyStore);
        try
        {
            Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(proc.getInputStream().readAllBytes());
            if (proc.waitFor() != 0 || !_keyStore.isFile())
            {
                new ExProcess("keytool failed to create the keystore: {0}", out).raise();
            }
        }
        catch (IOException ex)
        {
            throw new ExProcess(ex, "Cannot run {0}", keytool).raise();
        }
        catch (InterruptedException ex)
        {
            throw new ExProcess(ex, "Interrupted while creating the keystore").raise();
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
