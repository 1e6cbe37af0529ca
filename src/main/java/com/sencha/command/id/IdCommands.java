/*
 * Implements two Cmd ID subcommands that exchange the local signing certificate with the Cmd
 * server whose URL comes from getCmdServer in BaseIdCommand. createSync wraps the repository's
 * signing certificate data in an IdentityToken and posts it to the server's /id/sync endpoint.
 * createRestore does the reverse: it asks /id/restore for the configured user's token and writes
 * the returned certificate into the repository's .sencha/repo/trust folder, in a file named after
 * the user id the server returned.
 */
package com.sencha.command.id;

import com.sencha.command.BaseSenchaCommands;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.IdentityToken;
import com.sencha.util.PathUtil;
import com.sencha.util.URLUtil;
import com.sencha.util.http.JsonHttpClient;

import java.io.File;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Container for Cmd ID commands
 */
public class IdCommands extends BaseSenchaCommands
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Sends the local signing certificate to the Cmd server
     */
    public BaseIdCommand createSync()
    {
        return new BaseIdCommand()
        {
            public void execute()
            {
                LocalRepository repo = getSenchaCommand().getRepo();
                Certificate cert = repo.getSigningCertificate();
                IdentityToken token = new IdentityToken();
                token.setCert(cert.getData());
                JsonHttpClient client = new JsonHttpClient(URLUtil.toURL(getCmdServer()));
                client.post("/id/sync", token);
            }
        };
    }

    /**
     * Fetches the user's certificate from the Cmd server and saves it in the
     * local repository's trust folder
     */
    public BaseIdCommand createRestore()
    {
        return new BaseIdCommand()
        {

            public void execute()
            {
                LocalRepository repo = getSenchaCommand().getRepo();

                JsonHttpClient client = new JsonHttpClient(URLUtil.toURL(getCmdServer()));
                // The request carries the configured user name as the userId parameter; the
                // double-brace HashMap is an anonymous subclass filled in its instance
                // initializer.
                IdentityToken token = client.get("/id/restore", new HashMap(){{
                    put("userId", getUsername());
                }}, IdentityToken.class);
                Certificate cert = new Certificate(token.getCert());
                String fileName = token.getUserId() + ".cert.json";
                String trustPath = PathUtil.join(repo.getBaseDir().toString(), ".sencha", "repo", "trust");
                String path = PathUtil.join(repo.getBaseDir().toString(), ".sencha", "repo", "trust", fileName);
                File certFile = new File(path);
                // Both paths are made absolute and normalized before they are compared, so a
                // returned user id whose ".." segments lead out of the trust folder, such as
                // "../x", fails this check and no file is written.
                if (!certFile.toPath().toAbsolutePath().normalize().startsWith(
                        new File(trustPath).toPath().toAbsolutePath().normalize()))
                {
                    throw new ExArg("Invalid user id {0}", token.getUserId());
                }
                cert.save(certFile);
            }
        };
    }
}
