/*
 * Groups the package subcommands: each create method returns a new command object for one verb.
 * BaseCommand gives those commands shared helpers. It resolves the repository through the
 * enclosing Sencha command, turns name or name/version strings into catalog packages, and splits
 * such strings into a name and an optional version.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.command.BaseSenchaCommands;
import com.sencha.command.Sencha;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.util.Pair;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@Doc("Manages local and remote packages")
public class PackageCommands extends BaseSenchaCommands {
    /**
     * getRepo and getSencha depend on a Sencha ancestor found through getParent, so these commands
     * work only when nested under one.
     */
    public static class BaseCommand extends BaseSenchaCommand {
        @Override
        public LocalRepository getRepo() {
            Sencha sencha = getSencha();
            return sencha.getRepo();
        }

        protected PackageCommands getPackageCommands() {
            return getParent(PackageCommands.class);
        }

        protected Sencha getSencha() {
            return getParent(Sencha.class);
        }

        /**
         * Runs the callback on each matched package in argument order; unmatched names were
         * already warned about and skipped, so the callback may run fewer times than names were
         * given.
         */
        protected void each(Model.Catalog catalog, String[] nameVersions, Model.Catalog.EachPackage each) {
            List<Model.Package> pkgs = getPackages(catalog, nameVersions);

            for (Model.Package pkg : pkgs) {
                each.onPackage(pkg);
            }
        }

        /**
         * Parses each argument with VersionedName and keeps the catalog's match. The result can be
         * shorter than the input, and callers such as InstallCommand compare sizes when every name
         * must match.
         */
        protected List<Model.Package> getPackages(Model.Catalog catalog, String... names) {
            List<Model.Package> pkgs = new ArrayList<Model.Package>();

            for (String name : names) {
                VersionedName verName = VersionedName.parse(name);
                Model.Package pkg = catalog.getPackage(verName);

                if (pkg == null) {
                    _logger.warn("No package found matching \"{}\"", name);
                } else {
                    pkgs.add(pkg);
                }
            }

            return pkgs;
        }

        /**
         * Splits at the first slash: "foo/1.2" gives name "foo" and version 1.2, while "foo" gives
         * a null version; everything after the first slash, including any further slashes, goes to
         * Version.
         */
        protected Pair<String, Version> splitNameVersion(String nameVer) {

            int slash = nameVer.indexOf('/');
            Version ver = slash < 0 ? null : new Version(nameVer.substring(slash + 1));

            return Pair.create(slash < 0 ? nameVer : nameVer.substring(0, slash), ver);
        }
    }

    public AddCommand createAdd() {
        return new AddCommand();
    }

    public BuildCommand createBuild(){ return new BuildCommand();}

    public ExtractCommand createExtract() {
        return new ExtractCommand();
    }

    public GetCommand createGet() {
        return new GetCommand();
    }

    public InstallCommand createInstall() {
        return new InstallCommand();
    }

    public ListCommand createList() {
        return new ListCommand();
    }

    public RemoveCommand createRemove() {
        return new RemoveCommand();
    }

    @Private
    public RepositoryCommands createRepository() {
        return new RepositoryCommands();
    }

    public SignCommand createSign() {
        return new SignCommand();
    }

    public UpgradeCommand createUpgrade() {
        return new UpgradeCommand();
    }

    public GrantCommand createGrant() {
        return new GrantCommand();
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
