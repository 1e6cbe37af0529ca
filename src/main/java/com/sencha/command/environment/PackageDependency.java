/*
 * Represents one node of the graph kept by a PackageDependencies container: it holds the package's
 * environment, descriptor and direct-dependency flags, and records require and use edges in both
 * directions. Declared requires, uses and dev packages are derived lazily from the environment's
 * model and configuration and cached on first read. The required, used and directly-required
 * states are computed on demand by walking the required-by and used-by edges and are cached as
 * well, so they reflect the graph only as it was linked at the first query. getRequiredPackages
 * and getUsedPackages trigger the container's one-time resolve, collect the reachable nodes that
 * have an environment, order them by sort id and return their package environments.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class PackageDependency
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private AppOrPackageEnvironment _env;
    private VersionedName _desc;
    private String _name;
    private Type _type;
    private Model.AppOrPackage _model;
    private PackageDependencies _container;
    private Configuration _config;

    private boolean _directRequire;

    private boolean _directDev;

    private boolean _directUses;

    private boolean _root;
    /**
     * -1 marks a node the container never numbered; such nodes sort ahead of every numbered
     * package.
     */
    private int _sortId = -1;

    /**
     * These three lists are null until first read, then built once and kept.
     */
    private List<VersionedName> _requires;
    private List<VersionedName> _devPacakges;
    private List<VersionedName> _uses;

    /**
     * These are references to the packages that this package requires
     */
    private List<PackageDependency> _requiredRefs;

    /**
     * These are references to the packages that require this package
     */
    private List<PackageDependency> _requiredByRefs;

    /**
     * These are references to the packages that this package uses
     */
    private List<PackageDependency> _usedRefs;

    /**
     * These are references to the packages that use this package
     */
    private List<PackageDependency> _usedByRefs;

    /**
     * processed if this dependency is required by another package
     */
    private Boolean _isRequired;

    /**
     * processed if this dependency is used by another package
     */
    private Boolean _isUsed;

    /**
     * processed if this dependency is directly required, all the packages
     * required by the root package
     */
    private Boolean _isDirectlyRequried;

    /**
     * A sorted list of the 'required' packages
     */
    private Collection<PackageEnvironment> _requiredEnvs;

    /**
     * A sorted list of the 'used' packages
     */
    private Collection<PackageEnvironment> _usedEnvs;

    {
        // The edge lists are created in an instance initializer so addRequiredRef and addUsedRef
        // can append to this node's and the other node's lists without null checks.
        _requiredRefs = new ArrayList<PackageDependency>();
        _requiredByRefs = new ArrayList<PackageDependency>();
        _usedRefs = new ArrayList<PackageDependency>();
        _usedByRefs = new ArrayList<PackageDependency>();
    }

    /**
     * Ascending sort id is the order the repository returned the packages in, with the root last.
     */
    private static Comparator<PackageDependency> _comparator = new Comparator<PackageDependency>() {
        public int compare(PackageDependency o1, PackageDependency o2) {
            return Integer.compare(o1.getSortId(), o2.getSortId());
        }
    };

    public PackageDependency() {
    }

    public void setDirectRequire(boolean directRequire) {
        _directRequire = directRequire;
    }

    public boolean isDirectRequire() {
        return _directRequire;
    }

    public void setDirectDev(boolean directDev) {
        _directDev = directDev;
    }

    public boolean isDirectDev() {
        return _directDev;
    }

    public void setDirectUses(boolean directUses) {
        _directUses = directUses;
    }

    public boolean isDirectUses() {
        return _directUses;
    }

    /**
     * Marking a node as root forces it to count as directly required and clears the dev and uses
     * flags, so processState treats the root as required and directly required, and as used only
     * when something uses it.
     */
    public void setRoot(boolean root) {
        _root = root;
        _directRequire = true;
        _directUses = false;
        _directDev = false;
    }

    public boolean isRoot() {
        return _root;
    }

    public int getSortId() {
        return _sortId;
    }

    public void setSortId(int sortId) {
        _sortId = sortId;
    }

    public List<PackageDependency> getRequiredRefs() {
        return _requiredRefs;
    }

    public void setRequiredRefs(List<PackageDependency> requiredRefs) {
        _requiredRefs = requiredRefs;
    }

    public List<PackageDependency> getUsedRefs() {
        return _usedRefs;
    }

    public void setUsedRefs(List<PackageDependency> usedRefs) {
        _usedRefs = usedRefs;
    }

    public enum Type {
        Theme,
        Locale,
        Toolkit,
        Extend,
        Framework
    }

    public PackageDependencies getContainer() {
        return _container;
    }

    public void setContainer(PackageDependencies container) {
        _container = container;
    }

    public AppOrPackageEnvironment getEnv() {
        return _env;
    }

    public void setEnv(AppOrPackageEnvironment env) {
        _env = env;

        // The environment gets a back link to this node and to the current container, so the
        // container must already be set when this is called.
        if (env != null) {
            env.setPackageDependency(this);
            env.setPackageDependencies(getContainer());
        }
    }

    public VersionedName getDesc() {
        return _desc;
    }

    /**
     * A null argument keeps the current description, or takes it from the model when there is
     * none yet.
     */
    public void setDesc(VersionedName desc) {
        // Example: with no description yet and a package model, the model's canonical name is
        // stored first, then replaced by any non-null argument; a null argument leaves that
        // canonical name in place.
        if (_desc == null) {
            Model.AppOrPackage model = getModel();

            if (model != null) {
                if (model instanceof Model.Package) {
                    _desc = ((Model.Package) model).getCanonicalName();
                } else {
                    _desc = VersionedName.parse(model.getName());
                }
            }
        }

        if (desc != null) {
            _desc = desc;
        }
    }

    public String getName() {
        // Nodes created by name already have _name set, so the descriptor is only consulted when
        // no name was given.
        if (_name == null) {
            VersionedName vn = getDesc();
            if (vn != null) {
                _name = vn.getName();
            }
        }
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    public Model.AppOrPackage getModel() {
        // The model is cached only once an environment is present; calls made before setEnv return
        // null and try again next time.
        if ((_model == null) && (_env != null)) {
            _model = _env.getModel();
        }
        return _model;
    }

    public Configuration getConfig() {
        if ((_config == null) && (_env != null)) {
            _config = _env.getConfig();
        }

        return _config;
    }

    public List<VersionedName> getRequires() {
        // The list is cached on the first call even if no environment is set yet, so calling this
        // before setEnv leaves it empty for good.
        if (_requires == null) {
            _requires = new ArrayList<VersionedName>();

            Model.AppOrPackage model = getModel();
            AppOrPackageEnvironment env = getEnv();

            if (env != null) {

                FrameworkEnvironment fw = env.getFrameworkEnvironment();
                if (fw != null) {
                    PackageEnvironment pkg = fw.getPackageEnvironment();
                    // The framework's own package is skipped so it does not require itself.
                    if (pkg != null && pkg != env) {
                        VersionedName fwName = pkg.getModel().getCanonicalName();
                        // The framework package's requires come first, followed by the framework
                        // package itself.
                        for (VersionedName name : pkg.getModel().getRequires()) {
                            _requires.add(name);
                        }
                        _requires.add(fwName);
                    }
                }
            }

            if (model != null) {
                if (model instanceof Model.Package) {
                    // A package's base package, when configured, is required ahead of the model's
                    // own requires.
                    String base = _env.getBasePackageName();
                    if (!StringUtil.isNullOrEmpty(base)) {
                        _requires.add(VersionedName.parse(base));
                    }
                }

                _requires.addAll(model.getRequires());

                if (env != null) {
                    String toolkit = StringUtil.defaultString(env.getToolkit(), "");
                    String theme = env.getTheme();

                    // Theme and toolkit go to the front of the requires
                    if (!StringUtil.isNullOrEmpty(theme)) {
                        VersionedName themeVN = VersionedName.parse(theme);
                        Version ver = themeVN.getSpecifiedVersion();
                        // The theme name is replaced by its canonical name from the workspace
                        // catalog, and a version given in the original theme string is put back
                        // on.
                        theme = env.getWorkspaceRepository().getCatalog().getCanonicalName(themeVN.getName());
                        if (ver != null) {
                            theme = VersionedName.parse(theme, null, ver.toString()).toString();
                        }

                        _requires.add(0, VersionedName.parse(theme));
                    }
                    if (!StringUtil.isNullOrEmpty(toolkit)) {
                        _requires.add(0, VersionedName.parse(toolkit));
                    }
                }
            }
        }

        return _requires;
    }

    public List<VersionedName> getUses() {
        // Returns null while no model is available, and looks again on the next call.
        if (_uses == null) {
            Model.AppOrPackage model = getModel();
            if (model != null) {
                _uses = model.getUses();
            }
        }
        return _uses;
    }

    public List<VersionedName> getDevPackages() {
        if (_devPacakges == null) {
            _devPacakges = new ArrayList<VersionedName>();

            Configuration config = getConfig();
            // Only the root reads dev.packages; a value such as "pkg-a,pkg-b" yields two names, in
            // that order.
            if (isRoot() && (config != null)) {
                if (_config.has("dev.packages")) {
                    String prop = _config.get("dev.packages", String.class);
                    String[] reqs = StringUtil.split(prop, ",");

                    List<VersionedName> deps = new ArrayList<VersionedName>();
                    for (String req : reqs) {
                        deps.add(VersionedName.parse(req));
                    }

                    _devPacakges.addAll(deps);
                }
            }
        }

        return _devPacakges;
    }

    /**
     * Each call appends to both nodes' lists without checking for an existing edge.
     */
    public void addRequiredRef(PackageDependency dep) {
        _requiredRefs.add(dep);
        dep._requiredByRefs.add(this);
    }

    public void addUsedRef(PackageDependency dep) {
        getUsedRefs().add(dep);
        dep._usedByRefs.add(this);
    }

    private void processState() {
        // All three flags are set before the requirers are visited, so a cycle that leads back
        // here reads these provisional false values instead of recursing again.
        _isRequired = false;
        _isUsed = false;
        _isDirectlyRequried = false;

        // State flows along required-by edges: a node is required if any requirer is required, and
        // directly required if any requirer is directly required, so both spread transitively from
        // the root.
        for (PackageDependency d : _requiredByRefs) {
            if (d.isDirectlyRequired()) {
                _isDirectlyRequried = true;
            }

            if (d.isRequired()) {
                _isRequired = true;
            }
        }

        // Any used-by edge marks the node as used, whether or not the user is itself required or
        // used.
        if (_usedByRefs.size() > 0) {
            _isUsed = true;
        }

        if (isDirectRequire()) {
            _isRequired = true;
            _isDirectlyRequried = true;
        }

        // A dev flag makes the node required but, by itself, not directly required.
        if (isDirectDev()) {
            _isRequired = true;
        }

        if (isDirectUses()) {
            _isUsed = true;
        }
    }

    /**
     * Used to indicate if this dependency is required by another dependency.
     */
    public boolean isRequired() {
        // The first query of any of the three flags computes all of them; later graph changes are
        // not seen.
        if (_isRequired == null) {
            processState();
        }

        return _isRequired;
    }

    /**
     * Used to indicate if this dependency is used by another dependency.
     */
    public boolean isUsed() {
        if (_isUsed == null) {
            processState();
        }

        return _isUsed;
    }

    /**
     * Indicates that this packages was directly required by the root
     * dependency.
     */
    public boolean isDirectlyRequired() {
        if (_isDirectlyRequried == null) {
            processState();
        }

        return _isDirectlyRequried;
    }

    /**
     * Indicates that this package was hoisted by another package, and not a
     * direct requirement.
     */
    public boolean isHoisted() {
        // True for a node that is required only through a chain that never reaches a directRequire
        // flag, such as one reached only through a package flagged as dev.
        return isRequired() && !isDirectlyRequired();
    }

    public Collection<PackageEnvironment> getRequiredPackages(WorkspaceRepository repo) {
        // resolve runs at most once per container, so calling it on every request is cheap after
        // the first.
        getContainer().resolve(repo);

        if (_requiredEnvs == null) {
            // The depth-first walk adds each dependency before its dependent, but the sort by sort
            // id decides the final order.
            List<PackageDependency> deps = getRequiredPackages(new ArrayList<PackageDependency>(), new HashSet<PackageDependency>());
            Collections.sort(deps, _comparator);
            _requiredEnvs = CollectionUtil.wrap(deps).transform(new Func<PackageDependency, PackageEnvironment>() {
                public PackageEnvironment map(PackageDependency packageDependency) {
                    // A cycle can bring this node back into its own list; it maps to null here and
                    // notNull drops it.
                    if (packageDependency != PackageDependency.this) {
                        return (PackageEnvironment) packageDependency.getEnv();
                    }
                    return null;
                }
            }).notNull();
        }

        return _requiredEnvs;
    }

    /**
     * Get the packages that this package requires - a recursive call that stops
     * on circular references
     *
     * @param tracking The list of packages that have been visited - for the
     *                 circular reference.
     */
    private List<PackageDependency> getRequiredPackages(List<PackageDependency> packages, Set<PackageDependency> tracking) {
        for (PackageDependency d : _requiredRefs) {
            // The tracking set is shared by the whole walk, so a package reached along several
            // paths is visited and added once.
            if (!tracking.contains(d)) {
                tracking.add(d);
                d.getRequiredPackages(packages, tracking);
                // Nodes without an environment are left out of the result, though their own
                // requires were still walked.
                if (d.getEnv() != null) {
                    packages.add(d);
                }
            }
        }

        return packages;
    }

    public Collection<PackageEnvironment> getUsedPackages(WorkspaceRepository repo) {
        getContainer().resolve(repo);

        if (_usedEnvs == null) {
            List<PackageDependency> deps = getUsedPackages(new ArrayList<PackageDependency>(), new HashSet<PackageDependency>());
            Collections.sort(deps, _comparator);
            _usedEnvs = CollectionUtil.wrap(deps).transform(new Func<PackageDependency, PackageEnvironment>() {
                public PackageEnvironment map(PackageDependency packageDependency) {
                    if (packageDependency != PackageDependency.this) {
                        return (PackageEnvironment) packageDependency.getEnv();
                    }
                    return null;
                }
            }).notNull();
        }

        return _usedEnvs;
    }

    /**
     * Get the packages that this package uses - a recursive call that stops on
     * circular references
     *
     * @param tracking The list of packages that have been visited - for the
     *                 circular reference.
     */
    private List<PackageDependency> getUsedPackages(List<PackageDependency> packages, Set<PackageDependency> tracking) {
        for (PackageDependency d : _usedRefs) {
            if (!tracking.contains(d)) {
                tracking.add(d);
                // Each used package contributes the packages it requires, not the ones it uses,
                // and then itself, sharing one tracking set across all of them.
                d.getRequiredPackages(packages, tracking);
                if (d.getEnv() != null) {
                    packages.add(d);
                }
            }
        }
        
        return packages;
    }
}
