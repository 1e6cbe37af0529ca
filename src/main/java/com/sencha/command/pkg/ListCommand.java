/*
 * Prints package catalogs to the log. With no names it lists the combined catalog; otherwise it
 * lists each named remote's catalog and, if "." appears, the local catalog last. For each package
 * series, list prints the name and then its versions, wrapped into lines by listVersions. Versions
 * missing from the local catalog are wrapped in asterisks, and the local listing passes null so
 * nothing in it is starred.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

@Doc("Lists packages in the repository")
public class ListCommand extends PackageCommands.BaseCommand {

    public void execute(@Doc("The repos to list (blank for all, or remote names or \".\" for local)")
                        @Alias("names")
                        String... names) {

        LocalRepository repo = getRepo();
        Model.Catalog localCatalog = repo.getLocalCatalog();

        if (names == null || names.length == 0) {
            list("global", repo.getCatalog(), localCatalog);
        } else {
            boolean local = false;

            // Unknown remotes are warned about and skipped; "." is only noted here, so the local
            // catalog prints once, after the remotes, however often "." is given.
            for (String name : names) {
                if (LOCAL_REPO_NAME.equals(name)) {
                    local = true;
                } else {
                    RemoteRepository remote = repo.getRemoteManager().getRemote(name);

                    if (remote == null) {
                        _logger.warn("No such remote as {}", name);
                    } else {
                        list(name, remote.getCatalog(), localCatalog);
                    }
                }
            }

            if (local) {
                list("local", localCatalog, null);
            }
        }
    }

    private void list(String name, final Model.Catalog catalog, final Model.Catalog localCatalog) {

        _logger.info("Listing of {} catalog", name);

        // A one-element array lets the anonymous callback increment the count, since captured
        // locals must be effectively final.
        final int[] count = new int[] { 0 };

        catalog.each(new Model.Catalog.EachSeries() {
            @Override
            public void onSeries(String pkgName) {
                String[] versions = listVersions(catalog, pkgName, localCatalog);

                _logger.info("{}Package {}", INDENT, pkgName);

                for (String s : versions) {
                    _logger.info("{}{}", INDENT, s);
                }

                count[0]++;
            }
        });

        _logger.info("{}{} package(s)", INDENT, count[0]);
    }

    private String[] listVersions(Model.Catalog catalog, final String packageName, final Model.Catalog localCat) {
        final StringBuilder buf = new StringBuilder();

        catalog.each(packageName, new Model.Catalog.EachPackage() {
            int length=0;

            @Override
            public void onPackage(Model.Package pkg) {
                String s = pkg.getVersion().toString();
                if (localCat != null && localCat.getPackage(pkg.getCanonicalName()) == null) {
                    // this package is not local, so surround in star/asterisks
                    s = "*" + s + "*";
                }
                // The running length counts only version text, not separators or indent, and is
                // checked before appending. E.g. with seven-character versions it is 70 after ten
                // and 77 after eleven, so the twelfth version starts a new line.
                if (length >= 75) {
                    length = 0;
                    buf.append(",\n");
                }

                // The first version on each line gets the indent and no separator.
                if (length > 0) {
                    buf.append(", ");
                } else {
                    buf.append(INDENT);
                }
                buf.append(s);

                length += s.length();
            }
        });
        // Splitting on the inserted newlines gives one string per printed line, with trailing
        // commas left on the earlier lines; if the callback never fires, the result is a single
        // empty string.
        return buf.toString().split("\n");
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final String LOCAL_REPO_NAME = ".";

    private static final String INDENT = "   ";
}
