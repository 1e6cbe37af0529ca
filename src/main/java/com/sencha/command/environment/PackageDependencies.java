/*
 * Builds and resolves the dependency graph for one app or package environment, keeping one
 * PackageDependency node per package name in a shared map. The constructor creates the root node
 * from the environment and links it to every package the root declares as required, dev or used.
 * resolve then asks the WorkspaceRepository for the concrete package environments, numbers them in
 * the order returned, links each one to its own requires and uses, and attaches each resolved node
 * that turns out required or used to the root. Every node is obtained through
 * getPackageDependency, so a given name maps to one shared object.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class PackageDependencies
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Guards resolve so the alias step, the repository lookup and the linking run at most once per
     * instance.
     */
    private boolean _resolved = false;

    /**
     * The key in this map is the name of the package, as defined in
     * VersionedName. It IS NOT the path of the package.
     */
    private Map<String,PackageDependency> _dependencyMap;

    private PackageDependency _root;

    public PackageDependencies(AppOrPackageEnvironment env) {
        _dependencyMap = new HashMap<String, PackageDependency>();
        // The root is registered like any other package, under the name parsed from the
        // environment name, so a declared require with the same name would reach the root's own
        // node.
        _root = getPackageDependency(env);
        // setRoot must run before load: getDevPackages only reads dev.packages for a node marked
        // as root, and setRoot makes the root count as directly required.
        _root.setRoot(true);
        
        load();
    }

    private void load() {
        for (VersionedName req : _root.getRequires()) {
            PackageDependency dep = getPackageDependency(req);
            dep.setDirectRequire(true);
            
            _root.addRequiredRef(dep);
        }

        // Dev packages become required refs of the root just like requires; only their direct flag
        // differs, and processState reads that flag.
        for (VersionedName dev : _root.getDevPackages()) {
            PackageDependency dep = getPackageDependency(dev);
            dep.setDirectDev(true);
            
            _root.addRequiredRef(dep);
        }

        // Uses go into the separate used-ref list, so a use alone does not make a package
        // required.
        for (VersionedName use : _root.getUses()) {
            PackageDependency dep = getPackageDependency(use);
            dep.setDirectUses(true);
            
            _root.addUsedRef(dep);
        }
    }

    private PackageDependency getPackageDependency(AppOrPackageEnvironment env) {
        // Without an environment name the root is keyed as "AppOrPackage".
        VersionedName desc = VersionedName.parse(StringUtil.defaultString(env.getEnvironmentName(), "AppOrPackage"));

        PackageDependency dep = getPackageDependency(desc);
        dep.setEnv(env);

        return dep;
    }

    private PackageDependency getPackageDependency(VersionedName desc) {
        String name = desc.getName();

        // Lookup is by bare name, so descriptors that differ only in version share one node and
        // the last descriptor passed in becomes its description.
        PackageDependency dep = getPackageDependency(name);
        dep.setDesc(desc);

        return dep;
    }

    private PackageDependency getPackageDependency(String name) {
        PackageDependency dep = _dependencyMap.get(name);
        // The container is set at creation, before any setEnv call, because setEnv hands the
        // container on to the environment.
        if (dep == null) {
            dep = new PackageDependency();
            dep.setName(name);
            dep.setContainer(this);
            _dependencyMap.put(name, dep);
        }

        return dep;
    }

    private List<PackageDependency> resolveDependencies(List<PackageDependency> defs, WorkspaceRepository repo) {
        List<VersionedName> deps = CollectionUtil
                .wrap(defs)
                .transform(new Func<PackageDependency, VersionedName>() {
                    public VersionedName map(PackageDependency packageDependency) {
                        return packageDependency.getDesc();
                    }
                });

        // The repository resolves against the root's configuration as filtered by the root
        // environment, together with the descriptors of the root's direct refs.
        Configuration filtered = _root.getEnv().getFilteredConfig(_root.getConfig());
        Collection<PackageEnvironment> packages = repo.resolvePackageEnvironments(_root.getModel().getName(), deps, filtered);
        List<PackageDependency> result = new ArrayList<PackageDependency>();
        // Ids follow the repository's order and skip null entries: for results [A, null, B], A
        // gets 0, B gets 1 and the root gets 2.
        int sortId = 0;
        for (PackageEnvironment pkg : packages) {
            if (pkg != null) {
                PackageDependency dep = getPackageDependency(pkg.getModel().getName());
                dep.setSortId(sortId++);
                dep.setEnv(pkg);
                result.add(dep);
            }
        }

        // The root takes the next id so it sorts after every resolved package.
        _root.setSortId(sortId++);

        return result;
    }

    private void completeDependencyMap(WorkspaceRepository repo) {
        // Using the model catalog - resolving with global catalog to get the
        // real name of the package.
        Model.Catalog wsCatalog = repo.getCatalog();

        Map<String,PackageDependency> toAdd = new HashMap<String, PackageDependency>();

        // Aliases are collected in toAdd and merged afterwards because putting into _dependencyMap
        // while iterating its entry set would fail.
        for (Map.Entry<String,PackageDependency> entry : this._dependencyMap.entrySet()) {
            String canonicalName = wsCatalog.getCanonicalName(entry.getKey());

            if (!entry.getKey().equals(canonicalName)) {
                // The alias points at the same node, so a later lookup by canonical name finds the
                // node first registered under another name.
                toAdd.put(canonicalName, entry.getValue());
            }
        }

        _dependencyMap.putAll(toAdd);
    }

    /**
     * Resolve the declared dependencies.
     * @param repo
     */
    void resolve(WorkspaceRepository repo) {
        if (!_resolved) {
            _resolved = true;
            // Must run before resolveDependencies, which looks nodes up by the model name the
            // repository returns.
            completeDependencyMap(repo);

            List<PackageDependency> allDeps = new ArrayList<PackageDependency>();
            allDeps.addAll(_root.getRequiredRefs());
            allDeps.addAll(_root.getUsedRefs());

            List<PackageDependency> allResolved = resolveDependencies(allDeps, repo);

            for (PackageDependency d : allResolved) {
                // Link each resolved package to the packages it requires and
                // uses
                for (VersionedName req : d.getRequires()) {
                    // A require naming a resolved package finds that package's node; any other
                    // name creates a node without an environment, which getRequiredPackages skips
                    // while still following its refs.
                    PackageDependency r = getPackageDependency(req);
                    d.addRequiredRef(r);
                }

                for (VersionedName use : d.getUses()) {
                    PackageDependency u = getPackageDependency(use);
                    d.addUsedRef(u);
                }
            }

            // populate the used/required refs
            for (PackageDependency d : allResolved) {
                // isRequired and isUsed cache their result on first call, so this loop must come
                // after every link above is in place.
                if (d.isRequired()) {
                    _root.addRequiredRef(d);
                }

                if (d.isUsed()) {
                    _root.addUsedRef(d);
                }
            }
        }
    }

    /**
     * returns the root
     */
    public PackageDependency getRoot() {
        return _root;
    }




}
