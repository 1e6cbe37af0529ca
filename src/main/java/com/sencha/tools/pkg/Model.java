/*
 * Models catalogs, packages and applications, each as a live object paired with a plain Data
 * object whose public fields mirror the JSON keys. Loading goes JSON → Data → constructor, often
 * through Data.spawn, and saving goes getData → fresh Data → JSON, so any field added to a model
 * has to be handled on both paths. Catalog groups packages by name into version-sorted series and
 * maps alternate names onto series names. Package holds the descriptor fields and works on .pkg
 * archives: it reads a descriptor, signs entries, checks signatures, seals lockers and extracts
 * archives. Package and Application both get their requires/uses parsing from AppOrPackage.
 */
package com.sencha.tools.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.core.functional.Func;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExVersion;
import com.sencha.logging.SenchaConsoleFormatter;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.Cryptor;
import com.sencha.security.Signature;
import com.sencha.tools.generator.Descriptor;
import com.sencha.tools.pkg.model.ActivationKey;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.tools.pkg.model.Locker;
import com.sencha.tools.pkg.model.Platform;
import com.sencha.tools.pkg.model.Seal;
import com.sencha.util.Ansi;
import com.sencha.util.Converter;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.MathUtil;
import com.sencha.util.Nameable;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.Persist;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;
import com.sencha.util.VersionedName;
import com.sencha.util.ZipUtil;
import com.sencha.util.functional.Action2;
import com.sencha.util.functional.Getter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

/**
 * This class provides the models for catalogs, packages and applications, as read from and written to JSON.
 */
public class Model {
    public static final String PKG_FILE_TYPE    = "pkg";
    public static final String PKG_FILE_EXT     = ".pkg";

    public static final String CATALOG_FILENAME = "catalog.json";
    public static final String PKG_FILENAME     = "package.json";

    /**
     * Archive entry names use forward slashes, as ZIP requires, so these constants compare
     * directly with entry names; cert.json sits under this directory and package.json at the
     * archive root.
     */
    public static final String PKG_SENCHA_PATH      = ".sencha/package/";
    public static final String PKG_PACKAGE_JSON_PATH= "package.json";
    public static final String PKG_CERT_JSON_PATH   = PKG_SENCHA_PATH + "cert.json";
    
    /**
     * Entries under this prefix are encrypted lockers: extract decrypts them with an activation
     * key instead of copying them, and the rest of the entry name is the locker name.
     */
    public static final String LOCKER_PREFIX        = ".locker/";

    /**
     * getPlatformZipName fills {0} with the package name and {1} with the platform, so package
     * "foo" and platform "win" give "foo-win.zip".
     */
    public static final String PLATFORM_ZIP_TPL     = "{0}-{1}.zip";

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * This class provides the model for a Catalog. A catalog is a collection of packages and their version
     * histories, keyed by package name and version.
     */
    public final static class Catalog extends Persist.BasicElement<Catalog> {
        /**
         * Catalog.each calls this once per package, ordered by series name and then by ascending
         * version, because both map levels are TreeMaps.
         */
        public interface EachPackage {
            public void onPackage(Package pkg);
        }

        /**
         * Receives the series name as it is stored as a key in the catalog, never an alternate
         * name.
         */
        public interface EachSeries {
            public void onSeries(String packageName);
        }

        /**
         * JSON shape of catalog.json: a format string and a flat array of package entries. spawn
         * goes through the Catalog(Data) constructor, so the format check always runs.
         */
        public static class Data extends Persist.DataObject<Catalog> {

            public String format;
            public Package.Data[] packages;

            @Override
            public Catalog spawn() {
                return new Catalog(this);
            }
        }

        /**
         * Reads the whole file as text. Building through Data means an unsupported format raises
         * ExVersion here, before any package is added.
         */
        public static Catalog load(File file) {
            String json = FileUtil.readFile(file);
            Data d = JsonUtil.fromJson(json, Data.class);
            return new Catalog(d);
        }

        public Catalog(Collection<Package> pkgs) {
            add(pkgs);
        }

        /**
         * _formats spans 1 to 1, so only format "1" passes. Each entry becomes a Package, whose
         * own constructor checks its format, and goes through add so that its alternate names are
         * registered.
         */
        public Catalog(Data data) {
            if(!_formats.contains(new Version(data.format))) {
                new ExVersion("Catalog format \"{0}\" is not supported", data.format).raise();
            }

            for (Package.Data pd : data.packages) {
                Package pkg = new Package(pd);
                add(pkg);
            }
        }

        public Catalog() {
        }

        /**
         * Looks the series up by canonical name, so a package whose name is an alternate name of
         * an existing series joins that series. Alternate names are recorded only while the series
         * is still empty, which means only the first version added to a series contributes them. A
         * package whose version is already present replaces that entry, because put overwrites.
         */
        public void add(Package pkg) {
            String packageName = pkg.getName();
            Map<Version, Package> series = getSeries(packageName, true);
            if(series.isEmpty() && pkg.getAlternateName() != null) {
                for (String alternateName: pkg.getAlternateName()) {
                    // On a conflict the existing mapping is kept and the new alternate name is
                    // only logged, so the first package to claim a name keeps it.
                    if(_alternateNames.containsKey(alternateName)) {
                        _logger.error("Package {} contains alternateName conflict {}", pkg.getName(), alternateName);
                    }
                    else {
                        _alternateNames.put(alternateName, packageName);
                    }
                }
            }
            series.put(pkg.getVersion(), pkg);
        }

        public void add(Collection<Package> pkgs) {
            for (Package pkg : pkgs) {
                add(pkg);
            }
        }

        /**
         * Null is tolerated, so callers, including the varargs overload below, may pass an absent
         * array.
         */
        public void add(Package[] pkgs) {
            if (pkgs != null) {
                for (Package pkg : pkgs) {
                    add(pkg);
                }
            }
        }

        /**
         * Adds the packages in argument order, so when two arguments share a name and version the
         * later one is the one kept.
         */
        public void add(Package pkg0, Package pkg1, Package... pkgs) {
            add(pkg0);
            add(pkg1);
            add(pkgs);
        }

        /**
         * Visits every package in every series, sorted by series name and then by ascending
         * version.
         */
        public void each(EachPackage each) {
            for (Map<Version, Package> series : _packages.values()) {
                for (Package pkg : series.values()) {
                    each.onPackage(pkg);
                }
            }
        }

        /**
         * The name may be an alternate name, since getSeries resolves it; an unknown name visits
         * nothing.
         */
        public void each(String packageName, EachPackage each) {
            Map<Version, Package> series = getSeries(packageName, false);
            if (series != null) {
                for (Package pkg : series.values()) {
                    each.onPackage(pkg);
                }
            }
        }

        public void each(EachSeries each) {
            for (String packageName : _packages.keySet()) {
                each.onSeries(packageName);
            }
        }

        /**
         * Always writes the highest supported format. Packages from all series are gathered and
         * then sorted with Package.Data.compareTo (name, then version), so the order of the JSON
         * array is fixed by the data and not by map layout.
         */
        @Override
        public Data getData() {
            Data d = new Data();
            d.format = _formats.getMaxVer().toString();

            List<Package.Data> list = new ArrayList<Package.Data>();

            for (Map<Version, Package> series : _packages.values()) {
                for (Package pkg : series.values()) {
                    list.add(pkg.getData());
                }
            }

            d.packages = list.toArray(new Package.Data[list.size()]);
            Arrays.sort(d.packages);

            return d;
        }

        /**
         * Among the named series, keeps the package with the highest version whose compatibility
         * range VersionedName.match accepts. Matching is done against each package's whole range
         * (compatVersion up to version), not its version alone. Returns null when the series is
         * unknown or no version matches.
         */
        public Package getPackage(VersionedName nameVer) {
            Map<Version, Package> series = getSeries(nameVer.getName(), false);
            if (series == null) {
                return null;
            }

            Package newest = null;
            for (Package pkg : series.values()) {
                Version ver = pkg.getVersion();
                if (nameVer.match(pkg.getVersionRange())) {
                    // Strict less-than keeps the first of two equal versions, although versions
                    // are unique keys within a series.
                    if ((newest == null) || (newest.getVersion().compareTo(ver) < 0)) {
                        newest = pkg;
                    }
                }
            }
            return newest;
        }

        public Package getPackage(String nameVer) {
            return getPackage(VersionedName.parse(nameVer));
        } 
    
        /**
         * Appends to the caller's list rather than a new one, so the results of several requests
         * can be collected in one list; within a series, matches are appended in ascending version
         * order.
         */
        public List<Package> getPackages(List<Package> packages, VersionedName nameVer) {
            Map<Version, Package> series = getSeries(nameVer.getName(), false);

            if (series != null) {
                for (Package pkg : series.values()) {
                    if (nameVer.match(pkg.getVersionRange())) {
                        packages.add(pkg);
                    }
                }
            }

            return packages;
        }

        public List<Package> getPackages(VersionedName nameVer) {
            List<Package> packages = new ArrayList<>();
            return getPackages(packages, nameVer);
        }

        /**
         * The new catalog holds the same Package objects as this one, not copies, so changes made
         * to them through either catalog show in both.
         */
        public Catalog getPackageCatalog(String name) {
            Catalog cat = new Catalog();
            Map<Version, Package> series = getSeries(name, false);

            if (series != null) {
                cat.add(series.values());
            }
            return cat;
        }

        public int getPackageSeriesSize(String name) {
            Map<Version, Package> series = getSeries(name, false);
            if (series == null) {
                return 0;
            }
            return series.size();
        }

        /**
         * Returns a new list, so adding to or removing from it leaves the catalog unchanged; the
         * Package objects in it are still shared.
         */
        public List<Package> getPackageSeries(String name) {
            Map<Version, Package> series = getSeries(name, false);
            List<Package> list = new ArrayList<Package>();
            if (series != null) {
                list.addAll(series.values());
            }
            return list;
        }

        /**
         * Counts package versions across all series, not the number of series.
         */
        public int getSize() {
            int count = 0;

            for (Map<Version, Package> series : _packages.values()) {
                count += series.size();
            }

            return count;
        }

        /**
         * Copies in from the given catalog the packages this one lacks. For each series name in
         * the other catalog, the local series is fetched or created. If the lowest-version entry
         * of the local series is marked local, the whole series is skipped. Otherwise each
         * incoming version that is not already present is added, so existing entries win on
         * version clashes.
         */
        public void merge(Catalog catalog) {
            catalog.each(new EachSeries() {
                // Set at the start of each onSeries call and read by eachPkg below, so the version
                // check always looks at the series currently being merged.
                Map<Version, Package> series;

                @Override
                public void onSeries(String packageName) {
                    series = getSeries(packageName, true);
                    Iterator<Package> iterator = series.values().iterator();
                    if (iterator.hasNext()) {
                        // a series whose first entry is local takes precedence, so the
                        // packages from the given catalog are not added to it
                        Package p = iterator.next();
                        if (p.isLocal()) {
                            return;
                        }
                    }
                    // Walks the other catalog's versions of this name. eachPkg reads the series
                    // field assigned at the top of this method.
                    catalog.each(packageName, eachPkg);
                }

                // Although declared after onSeries, this field is initialized when the anonymous
                // object is constructed, which is before any callback runs, so it is never null
                // when onSeries uses it.
                final EachPackage eachPkg = new EachPackage() {
                    @Override
                    public void onPackage(Package pkg) {
                        if (!series.containsKey(pkg.getVersion())) {
                            // Goes through add rather than putting into series directly, so
                            // alternate names are registered when this merge has just created the
                            // series empty.
                            add(pkg);
                        }
                    }
                };
            });
        }

        /**
         * Removes one version. When that empties the series, the series is dropped and the removed
         * package's alternate names are unregistered. Returns null for an unknown series,
         * otherwise whatever the series held at that version.
         */
        public Package removePackage(String packageName, Version version) {
            Map<Version, Package> series = getSeries(packageName, false);

            if (series == null) {
                return null;
            }
            Package removed = series.remove(version);
            if (series.isEmpty()) {
                _packages.remove(packageName);
                if (removed.getAlternateName() != null) {
                    for (String alternateName: removed.getAlternateName()) {
                        _alternateNames.remove(alternateName);
                    }
                }
            }
            return removed;
        }

        public Package removePackage(String packageName, String version) {
            return removePackage(packageName, new Version(version));
        }

        /**
         * The lookup resolves alternate names first, but a series created by autoCreate is keyed
         * by the name exactly as passed. Returns null when the series is absent and autoCreate is
         * false.
         */
        private Map<Version, Package> getSeries(String packageName, boolean autoCreate) {
            Map<Version, Package> series = _packages.get(getCanonicalName(packageName));

            if ((series == null) && autoCreate) {
                _packages.put(packageName, series = new TreeMap<Version, Package>());
            }
            return series;
        }

        /**
         * With "b" registered as an alternate of "a", the name "b" gives "a", while "c",
         * registered or not, comes back unchanged through the StringUtil.defaultString fallback.
         */
        public String getCanonicalName(String packageName) {
            if(packageName == null) {
                return null;
            }
            return StringUtil.defaultString(_alternateNames.get(packageName), packageName);
        }

        private static final VersionRange _formats = new VersionRange("1", "1");
        /**
         * Outer key is the series name and inner key is the version. Both are TreeMaps, which
         * gives every each method and getData its sorted iteration.
         */
        private final Map<String, Map<Version, Package>> _packages = new TreeMap<>();
        // for resolving alternate names into the actual package series name
        private final Map<String, String> _alternateNames = new TreeMap<>();
    }

    /**
     * Common base of applications and packages, holding their "requires" and "uses" lists.
     */
    public static abstract class AppOrPackage<T extends AppOrPackage<T>> extends Persist.NamedElement<T> {
        /**
         * Appends without checking for duplicates. getRequires returns this same live list, so
         * changes callers make to it change this object.
         */
        public void addRequires(VersionedName req) {
            _requires.add(req);
        }

        public List<VersionedName> getRequires() {
            return _requires;
        }

        public void addUses(VersionedName req) {
            _uses.add(req);
        }

        public List<VersionedName> getUses() {
            return _uses;
        }

        protected AppOrPackage(String name) {
            super(name);
        }

        /**
         * Adapts addRequires to the Func callback; addRequiresOrUsesData ignores the returned
         * true.
         */
        protected void addRequiresData(Object data) {
            addRequiresOrUsesData(data, new Func<Object, VersionedName>() {
                @Override
                public Object call(VersionedName param) {
                    addRequires(param);
                    return true;
                }
            });
        }

        protected void addUsesData(Object data) {
            addRequiresOrUsesData(data, new Func<Object, VersionedName>() {
                @Override
                public Object call(VersionedName param) {
                    addUses(param);
                    return true;
                }
            });
        }

        /**
         * Accepts three JSON shapes: an object mapping names to a version value or a spec object,
         * an array of strings or spec objects, or a single scalar. Each parsed VersionedName goes
         * to fn in input order, and null data adds nothing.
         */
        protected void addRequiresOrUsesData(Object data, Func<Object, VersionedName> fn) {
            if (data != null) {
                VersionedName req;

                if (data instanceof Map) {
                    Map<String, Object> requiresMap = (Map<String, Object>) data;
                    for (Map.Entry<String, Object> ent : requiresMap.entrySet()) {
                        Object reqData = ent.getValue();
                        String s = ent.getKey();

                        if (reqData instanceof Map) {
                            req = VersionedName.parse(s, (Map<String, Object>) reqData);
                        } else {
                            s += "@" + reqData;
                            req = VersionedName.parse(s);
                        }

                        fn.call(req);
                    }
                } else if (data instanceof List) {
                    for (Object spec : (List<Object>) data) {
                        if (spec instanceof Map) {
                            req = VersionedName.parse((Map<String, Object>) spec);
                        } else {
                            // Entries that are not objects are turned into text with
                            // ObjectUtil.toString before parsing, so numbers and strings are
                            // handled alike.
                            req = VersionedName.parse(ObjectUtil.toString(spec));
                        }
                        fn.call(req);
                    }
                } else {
                    req = VersionedName.parse(ObjectUtil.toString(data));
                    fn.call(req);
                }
            }
        }

        protected Object getRequiresData() {
            return getRequiresOrUsesData(_requires);
        }
        
        protected Object getUsesData() {
            return getRequiresOrUsesData(_uses);
        }
        
        /**
         * Returns null rather than an empty list when there are no entries. Otherwise it returns
         * each name's toString form in order, so whichever input shape was read, the value is
         * written back as a flat list of strings.
         */
        protected Object getRequiresOrUsesData(List<VersionedName> collection) {
            List<String> data;

            if (collection.isEmpty()) {
                data = null;
            } else {
                data = new ArrayList<String>();
                for (VersionedName pkg : collection) {
                    data.add(pkg.toString());
                }
            }

            return data;
        }

        private final List<VersionedName> _requires = new ArrayList<>();
        private final List<VersionedName> _uses = new ArrayList<>();
    }

    /**
     * This class defines the model elements of a package descriptor that appear both in a "catalog.json" file and in a
     * "package.pkg" file.
     */
    public final static class Package extends AppOrPackage<Package> {
        
        public Map<String, Object> getSlicer() {
            return _slicer;
        }

        public void setSlicer(Map<String, Object> slicer) {
            this._slicer = slicer;
        }
        
        public Map<String, Object> getBuilds() {
            return _builds;
        }

        public void setBuilds(Map<String, Object> builds) {
            this._builds = builds;
        }
        
        public String[] getThemes() {
            return _themes;
        }

        public void setThemes(String[] themes) {
            this._themes = themes;
        }
        
        public String[] getLocales() {
            return _locales;
        }

        public void setLocales(String[] locales) {
            this._locales = locales;
        }
        
        public Object getOutputDir() {
            return _outputDir;
        }

        public void setOutputDir(Object outputDir) {
            this._outputDir = outputDir;
        }
        
        public Object[] getJs() {
            return _js;
        }

        public void setJs(Object[] js) {
            this._js = js;
        }
        
        public Object[] getCss() {
            return _css;
        }

        public void setCss(Object[] css) {
            this._css = css;
        }

        public Object[] getResources() {
            return _resources;
        }

        public void setResources(Object[] resources) {
            this._resources = resources;
        }
        
        public Object[] getExtras() {
            return _extras;
        }

        public void setExtras(Object[] extras) {
            this._extras = extras;
        }
        
        public String[] getIgnore() {
            return _ignore;
        }

        public void setIgnore(String[] ignore) {
            this._ignore = ignore;
        }
        
        public void setNamespace(String namespace) {
            this._namespace = namespace;
        }
        
        public String getNamespace() {
            return this._namespace;
        }
        
        /**
         * The type is stored as a lowercase string (see setType) and getType converts it back,
         * falling back to OTHER for strings it cannot convert.
         */
        public enum Type {
            @Doc("A library of code")
            CODE,

            @Doc("An extension to Sencha Cmd")
            EXTENSION,

            @Private
            @Doc("A framework")
            FRAMEWORK,

            @Doc("A user interface theme or skin")
            THEME,

            @Doc("A library of one or more templates")
            TEMPLATE,

            @Doc("A library of components / widgets")
            TOOLKIT,

            @Doc("Localization overrides / styling")
            LOCALE,

            @Doc("Unspecified type")
            OTHER;

            public boolean isExtension() {
                return this == EXTENSION;
            }

            public boolean isFramework() {
                return this == FRAMEWORK;
            }

            public boolean isLocale() {
                return this == LOCALE;
            }

            public boolean isTemplate() {
                return this == TEMPLATE;
            }

            public boolean isTheme() {
                return this == THEME;
            }
        }

        /**
         * Field names mirror the descriptor's JSON keys. Package.load passes the raw JSON to
         * loadExtra, the constructor keeps what getExtra returns, and getData hands that back
         * through setExtra.
         */
        public static class Data extends Persist.DataObject<Package> implements Comparable<Data> {
            public String name;
            public String[] alternateName;
            public String namespace;
            public String format;
            public String version;
            public String compatVersion;
            public String creator;
            public String summary;
            public String detailedDescription;
            public String type;
            public String extend;
            public Object requires;
            public Object uses;
            public Signature.Data[] signatures;
            public Boolean local;
            public String locale;
            public Map<String, Locker> locker;
            public Map<String, Platform> platform;
            public Map<String, Seal.Data> seal;
            public Object templates;
            public Map<String, Object> architect;
            public Object[] js;
            public Object[] css;
            public Object[] resources;
            public Object[] extras;
            public String[] ignore;
            public Map<String, Object> slicer;
            public Map<String, Object> builds;
            public String[] themes;
            public String[] locales;
            public Object outputDir;

            /**
             * Orders by name, then compares versions through Version rather than as text, which
             * gives Catalog.getData its output order.
             */
            @Override
            public int compareTo(Data o) {
                int c = name.compareTo(o.name);
                if (c == 0) {
                    c = new Version(version).compareTo(new Version(o.version));
                }
                return c;
            }

            /**
             * Mutates this Data and returns it. The local flag is cleared. For type "template",
             * templates is replaced by a map from each listed sub-template path to its descriptor
             * summary, with null where no descriptor loads; with no list, the package directory
             * itself is summarized under an empty-string key. A file argument is first turned into
             * its parent directory.
             */
            public Data export(File src) {
                // the local flag is not exported
                this.local = null;
                // sub-templates support
                if (src != null && "template".equals(this.type)) {
                    if (src.isFile()) {
                        src = src.getAbsoluteFile().getParentFile();
                    }
                    Map<String, Object> templateMap = new LinkedHashMap<>();
                    // The "template" test is an exact match on the stored string, which setType
                    // always writes in lowercase.
                    if (templates instanceof List && !((List) templates).isEmpty()) {
                        for (String path : (List<String>) templates) {
                            File file = new File(src, path);
                            Descriptor descriptor = Descriptor.loadFrom(file);
                            if (descriptor == null) {
                                templateMap.put(path, null);
                            } else {
                                templateMap.put(path, descriptor.summarize());
                            }
                        }
                    } else {
                        Descriptor descriptor = Descriptor.loadFrom(src);
                        if (descriptor == null) {
                            templateMap.put("", null);
                        } else {
                            templateMap.put("", descriptor.summarize());
                        }
                    }
                    if (templateMap.isEmpty()) {
                        this.templates = null;
                    } else {
                        this.templates = templateMap;
                    }
                }

                return this;
            }

            /**
             * Signatures, local and locker are nulled while the text is produced, so adding a
             * signature or toggling local or lockers does not change what a signature covers; the
             * three fields are then put back on this Data.
             */
            @Override
            public String signable() {
                Signature.Data[] keep = signatures;
                Boolean remoteWas = local;
                Map<String, Locker> lockerWas = locker;
                signatures = null;
                local = null;
                locker = null;

                String ret = super.signable();

                signatures = keep;
                local = remoteWas;
                locker = lockerWas;
                return ret;
            }

            @Override
            public Package spawn() {
                return new Package(this);
            }
        }

        /**
         * A directory stands for its package.json. A .json file is read directly, while a .pkg
         * archive yields package.json from its root and, if present, a certificate from cert.json.
         * Any other file name raises ExArg, and so does a missing or empty descriptor.
         */
        public static Package load(File file) {
            Certificate cert = null;

            if (file.isDirectory()) {
                file = new File(file, PKG_PACKAGE_JSON_PATH);
            }

            String json;

            if (file.getName().endsWith(".json")) {
                json = FileUtil.readFile(file);
            } else if (file.getName().endsWith(PKG_FILE_EXT)) {
                json = ZipUtil.readEntry(file, PKG_CERT_JSON_PATH);
                if (!StringUtil.isNullOrEmpty(json)) {
                    cert = new Certificate(JsonUtil.fromJson(json, Certificate.Data.class));
                }
                json = ZipUtil.readEntry(file, PKG_PACKAGE_JSON_PATH);
            } else {
                throw new ExArg("File \"{0}\" is not a recognized package descriptor", file).raise();
            }

            if (StringUtil.isNullOrEmpty(json)) {
                new ExArg("File does not have a package descriptor ({0})", file).raise();
            }

            return load(json, cert);
        }

        public static Package load(String json) {
            return load(json, null);
        }

        /**
         * When the JSON has a "sencha" object, that object becomes the descriptor and takes the
         * top-level name if it has none; {"name":"x","sencha":{"version":"1.0"}} is read as
         * {"version":"1.0","name":"x"}. The certificate, possibly null, is attached after
         * construction and is not part of the JSON.
         */
        public static Package load(String json, Certificate cert) {
            Map<String, Object> obj = JsonUtil.fromJson(json, Map.class);
            if (obj.containsKey("sencha")) {
                Map<String, Object> senchaObj = (Map<String, Object>)obj.get("sencha");
                if (!senchaObj.containsKey("name") && obj.containsKey("name")) {
                    senchaObj.put("name", obj.get("name"));
                }
                json = JsonUtil.toJson(senchaObj);
            }

            Data data = JsonUtil.fromJson(json, Data.class);
            // Extra fields come from the same, possibly unwrapped, text, so after unwrapping only
            // the keys of the "sencha" object are seen.
            data.loadExtra(json);

            Package pkg = new Package(data);
            pkg.setCertificate(cert);

            return pkg;
        }

        /**
         * Unlike the catalog check, format is optional here and is only checked when present.
         * setVersion runs before setVersionRange, so the range chosen below replaces the
         * single-version range that setVersion seeds.
         */
        public Package(Data data) {
            this(data.name);

            if (data.format != null) {
                if (!_formats.contains(new Version(data.format))) {
                    new ExVersion("Package format \"{0}\" is not supported on package \"{1}\"", data.format, data.name).raise();
                }
            }

            Version ver = new Version(data.version);
            setAlternateName(data.alternateName);
            setNamespace(data.namespace);
            setActualType(data.type);
            setCreator(data.creator);
            setDetailedDescription(data.detailedDescription);
            setExtend(data.extend);
            setSummary(data.summary);
            setVersion(ver);
            // An absent local flag means the package is not local.
            setLocal(data.local == null ? false : data.local.booleanValue());
            setLocale(data.locale);
            setLocker(data.locker);
            setPlatform(data.platform);

            // templates keeps the JSON shape it came in: an array becomes _templateList, an object
            // becomes _templateMap, and any other value is dropped.
            if (data.templates instanceof List) {
                this._templateList = (List<String>) data.templates;
            } else if (data.templates instanceof Map) {
                this._templateMap = (Map<String, Object>) data.templates;
            }

            if (data.seal != null) {
                for (String sealName : data.seal.keySet()) {
                    // Each seal is rebuilt from its data, then addSeal gives it its name and links
                    // it back to this package.
                    addSeal(sealName, data.seal.get(sealName).spawn());
                }
            }

            // compatVersion "1.0" with version "2.0" gives the range 1.0–2.0; a missing or empty
            // compatVersion gives 2.0–2.0.
            if (StringUtil.isNullOrEmpty(data.compatVersion)) {
                setVersionRange(new VersionRange(ver, ver));
            } else {
                setVersionRange(new VersionRange(new Version(data.compatVersion), ver));
            }

            addRequiresData(data.requires);
            addUsesData(data.uses);

            // Signature order is kept as read, which matters because index 0 is treated as the
            // primary signature.
            if (data.signatures != null) {
                for (Signature.Data sig : data.signatures) {
                    addSignature(new Signature(sig));
                }
            }

            setArchitect(data.architect);
            setJs(data.js);
            setCss(data.css);
            setResources(data.resources);
            setExtras(data.extras);
            setIgnore(data.ignore);
            setSlicer(data.slicer);
            setBuilds(data.builds);
            setThemes(data.themes);
            setLocales(data.locales);
            setOutputDir(data.outputDir);
            this._extra = data.getExtra();
        }

        /**
         * New packages default to the CODE type, stored as the string "code".
         */
        public Package(String name) {
            super(name);
            setType(Type.CODE);
        }

        public Package() {
            this((String) null);
        }

        /**
         * Returns one entry per signature plus a final overall flag. The first signature is
         * checked against this package's certificate, and later ones against certificates looked
         * up by id in certStore. An entry stays null when no certificate is found, except that a
         * missing primary certificate sets entry 0 and the overall flag to false. With two
         * signatures where the secondary certificate is unknown and the primary verifies, the
         * result is {TRUE, null, TRUE}.
         */
        public Boolean[] checkSignatures(File pkgFile, final Certificate.Store certStore) {
            int count = _signatures.size();
            final Boolean[] results = new Boolean[count + 1];
            final Signature.Verifier[] verifiers = new Signature.Verifier[count];

            int index = 0;

            // With no signatures the array is just {FALSE}: an unsigned package never passes.
            results[count] = (count == 0) ? Boolean.FALSE : Boolean.TRUE;

            for (Signature sig : _signatures) {
                Certificate cert;

                if (index > 0) {
                    cert = certStore.getById(sig.getId());
                    if (cert == null) {
                        _logger.debug("Cannot check secondary signature by {}", sig.getName());
                    }
                } else {
                    if ((cert = getCertificate()) == null) {
                        _logger.warn("Package has no certificate");

                        results[count] = results[0] = Boolean.FALSE;
                    }
                }

                if (cert != null) {
                    _logger.debug("Check signature {} by {}", index, cert.getName());
                    verifiers[index] = cert.verify(sig);
                }

                ++index;
            }

            ZipUtil.read(pkgFile, new ZipUtil.Reader() {
                @Override
                public boolean onEntry(ZipInputStream zipIn, ZipEntry entry) {
                    String name = entry.getName();
                    // The two descriptor entries are left out because signWith rewrites them;
                    // package.json is covered instead by the signable text fed in finish. Names
                    // and bytes go in archive order, the same way signWith feeds its signer.
                    if (!name.equals(PKG_CERT_JSON_PATH) && !name.equals(PKG_PACKAGE_JSON_PATH)) {
                        byte[] data = StreamUtil.readAllData(zipIn);
                        _logger.debug("Verifying {} ({} bytes)", entry.getName(), data.length);

                        for (Signature.Verifier verifier : verifiers) {
                            if (verifier != null) {
                                verifier.update(name);
                                verifier.update(data);
                            }
                        }
                    }

                    return true;
                }

                @Override
                public void finish() {
                    // index keeps results aligned with signatures, and a null verifier leaves its
                    // entry as it was.
                    int index = 0;
                    String signable = Package.this.signable();
                    for (Signature.Verifier verifier : verifiers) {
                        if (verifier != null) {
                            boolean chk = verifier.finish(signable);

                            results[index] = chk ? Boolean.TRUE : Boolean.FALSE;

                            if (!chk) {
                                results[count] = Boolean.FALSE;
                            }
                        }
                        ++index;
                    }
                }
            });

            return results;
        }

        /**
         * Equal names fall back to comparing versions, but only when the other object is also a
         * Package.
         */
        @Override
        public int compareTo(Nameable o) {
            int comp = super.compareTo(o);
            if (comp == 0 && o instanceof Package) {
                Package p = (Package) o;
                comp = getVersion().compareTo(p.getVersion());
            }
            return comp;
        }

        /**
         * Works on a fresh Data from getData and spawns a new Package from it, so the result lacks
         * the certificate, extract path, remote name and auto-sign flag, none of which Data
         * carries. When no source is given, the extract directory is used for template lookup.
         */
        public Package export(File src) {
            Data data = getData();
            if (src == null) {
                src = getExtractDir();
            }
            data.export(src);
            return data.spawn();
        }

        /**
         * Unpacks the archive into toDir, then unzips the declared platform's zip found next to
         * the archive, then unzips and deletes each decrypted locker. A locker entry is decrypted
         * only when a key store exists and holds an activation key for it; otherwise nothing is
         * written for it. Dots are printed as progress, and the canonical toDir is recorded as the
         * extract path at the end.
         */
        public void extract(File pkgFile, final File toDir, final Certificate localSigningCert, final String platform, final Getter<ActivationKeyStore> keyStoreFactory) {
            toDir.mkdirs();

            final File absDir = PathUtil.getCanonicalFile(toDir);

            _logger.debug("Extracting {} to {}", pkgFile, absDir);

            final int total = ZipUtil.getNumEntries(pkgFile);
            List<File> lockersToExtract = new ArrayList<File>();

            Ansi.print(SenchaConsoleFormatter.formatMessage(Level.INFO, "Extracting  : "));
            Ansi.flush();

            ZipUtil.read(pkgFile, new ZipUtil.Reader() {
                private int _complete = 0;
                private int _steps = 0;
                private int _stepsWas = 0;

                @Override
                public void finish() {
                }

                @Override
                public boolean onEntry(ZipInputStream zipIn, ZipEntry entry) {
                    String name = entry.getName();
                    // Each entry name is resolved and normalized against the canonical target, so
                    // a name such as "../x" that would land outside it raises ExArg before
                    // anything is written.
                    File file = new File(absDir, name).getAbsoluteFile().toPath().normalize().toFile();
                    if (!file.toPath().startsWith(absDir.toPath())) {
                        throw new ExArg("Package entry \"{0}\" is outside of \"{1}\"", name, absDir).raise();
                    }
                    ++_complete;
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        if (name.startsWith(LOCKER_PREFIX)) {
                            // The factory is asked for the key store on each locker entry; the
                            // store is not cached between entries.
                            ActivationKeyStore keyStore = keyStoreFactory == null ? null : keyStoreFactory.get();
                            String lockerName = name.substring(LOCKER_PREFIX.length());
                            if (keyStore != null) {
                                ActivationKey key = keyStore.getActivationKey(Package.this, lockerName);
                                if (key != null) {
                                    Cryptor cryptor = key.getCryptor();
                                    byte[] data = StreamUtil.readAllData(zipIn);

                                    data = cryptor.decrypt(data);

                                    FileUtil.writeFileData(file, data);

                                    // decrypted lockers are unzipped once the package stream is done
                                    lockersToExtract.add(file);
                                }
                            } else {
                                _logger.debug("No activation - skipping \"{}\"", lockerName);
                            }
                        } else {
                            _logger.trace("Extracting {} to {}", name, file);
                            // Parent directories are created here because a ZIP archive need not
                            // contain directory entries.
                            file.getParentFile().mkdirs();
                            StreamUtil.copyAll(zipIn, file);
                        }
                    }

                    _steps = MathUtil.getPercentageSteps(total, _complete, 5);
                    // Prints one dot for each step gained, so an entry that moves the count up by
                    // two steps prints two dots.
                    if (_steps > _stepsWas) {
                        for (int x=0; x < _steps-_stepsWas; x++) {
                            Ansi.print(".");
                            Ansi.flush();
                        }
                        _stepsWas = _steps;
                    }

                    return true;
                }
            });

            // Only a platform that the descriptor declares is unpacked, from the zip beside the
            // .pkg file named by getPlatformZipName.
            if ((platform != null) && (getPlatforms() != null) && !getPlatforms().isEmpty() && hasPlatform(platform)) {
                File platformZip = new File(pkgFile.getParent(), getPlatformZipName(platform));
                ZipUtil.unzip(platformZip, absDir);
            }

            // Each decrypted locker is itself a zip. It is deleted after unpacking, so no
            // decrypted archive is left in the extracted tree.
            for (File locker : lockersToExtract) {
                ZipUtil.unzip(locker, toDir);
                FileUtil.delete(locker);
            }

            Ansi.print(StringUtil.NewLine);
            Ansi.flush();

            // The recorded path is what getExtractDir, export and eachTemplate use to find the
            // extracted files.
            setExtractPath(PathUtil.getCanonicalPath(toDir));
        }

        public String getPlatformZipName(String platformStr) {
            return StringUtil.formatTemplate(PLATFORM_ZIP_TPL, getName(), platformStr);
        }

        /**
         * A request with no version range accepts any version; otherwise the answer is whether
         * this package's compatibility range intersects the requested range.
         */
        public boolean isCompatible(VersionedName packageName) {
            VersionRange required = packageName.getVersionRange();
            if (required == null) {
                return true;
            }
            VersionRange supported = getVersionRange();
            return supported.intersects(required);
        }

        /**
         * Exports the descriptor with pkgFile as the template source. Each declared platform's zip
         * next to pkgFile is signed with the owner certificate and its content is cleared, and
         * each locker becomes a Seal for owner and trustees. A declared platform without its zip
         * throws ExNotFound. The result is spawned from the exported data.
         */
        public Package seal(File pkgFile, Certificate owner, Certificate.Store trustees) {
            Data data = getData().export(pkgFile);

            if (data.platform != null) {
                for (Map.Entry<String, Platform> entry : data.platform.entrySet()) {
                    String platformStr = entry.getKey();
                    Platform platform = entry.getValue();
                    String platformZipName = getPlatformZipName(platformStr);
                    File platformFile = new File(pkgFile.getParentFile(), platformZipName);
                    if (platformFile.exists()) {
                        Signature.Signer signer = owner.sign();
                        platform.signatures = new Signature.Data[]{signer.update(platformFile).finish().getData()};
                        platform.content = null;
                    }
                    else {
                        throw new ExNotFound("Platform zip not found: {0}", platformZipName);
                    }
                }
            }

            if (data.locker != null) {
                data.seal = new HashMap<>();

                for (String name : data.locker.keySet()) {
                    Locker locker = data.locker.get(name);
                    Seal seal = new Seal(name, locker, owner, trustees);
                    data.seal.put(name, seal.getData());
                }

                // Lockers are removed from the sealed descriptor, so only their seals are written.
                data.locker = null;
            }

            return data.spawn();
        }

        /**
         * Rewrites the archive in one pass. Every entry except the two descriptor files is fed to
         * the signer as its name and then its bytes and written back unchanged. An existing
         * cert.json is kept and, when this package has no certificate, adopted. At finish, any
         * signature with the same id is replaced and package.json is appended last with the
         * updated signature list.
         */
        public void signWith(File pkgFile, final Certificate cert) {
            final Signature.Signer signer = cert.sign();

            _logger.debug("Signing with {} at {}", cert.getName(), pkgFile);

            ZipUtil.update(pkgFile, new ZipUtil.Updater() {
                boolean hasCertificate;

                @Override
                public void onEntry(ZipUtil.EntryWriter writer) {
                    String name = writer.getName();
                    if (name.equals(PKG_CERT_JSON_PATH)) {
                        hasCertificate = true;
                        byte[] data = StreamUtil.readAllData(writer.getEntityStream());
                        // use the certificate already stored in the package when none is set
                        if (getCertificate() == null) {
                            setCertificate(new Certificate(JsonUtil.fromJson(data, Certificate.Data.class)));
                        }

                        writer.replace(data);
                    } else if (!name.equals(PKG_PACKAGE_JSON_PATH)) {
                        // we are going to replace the package.json file when we get to the finish
                        byte[] data = StreamUtil.readAllData(writer.getEntityStream());

                        _logger.debug("Signing {} ({} bytes)", writer.getName(), data.length);

                        signer.update(name);
                        signer.update(data);

                        writer.replace(data);
                    }
                }

                @Override
                public void finish(ZipUtil.EntryWriter writer) {
                    Certificate pkgCert = getCertificate();

                    // Without a cert.json, the signing certificate is written into the archive. It
                    // must share the identity of any certificate already set on the package,
                    // otherwise ExArg is raised.
                    if (!hasCertificate) {
                        if ((pkgCert != null) && !cert.isSameIdentity(pkgCert)) {
                            new ExArg("Signing cert ({0}) it not package's certificate ({1})", cert.getName(), pkgCert.getName()).raise();
                        }

                        writer.append(PKG_CERT_JSON_PATH, cert.stringify());

                        if (pkgCert == null) {
                            setCertificate(pkgCert = cert);
                        }
                    }

                    // The descriptor text is fed after all entries, the same order checkSignatures
                    // uses when it finishes its verifiers.
                    String signable = signable();
                    signer.update(signable);

                    Signature sig = signer.finish();
                    boolean found = (removeSignatureById(sig.getId()) != null);

                    // A signature whose id matches the package certificate goes to index 0, where
                    // checkSignatures looks for the primary; any other signature goes to the end.
                    if (sig.getId().equals(pkgCert.getId())) {
                        // the primary signature (by definition)
                        _signatures.add(0, sig);
                        _logger.debug("{} primary signature", found ? "Replacing" : "Adding");
                    } else {
                        // one of the secondary signatures
                        _signatures.add(sig);
                        _logger.debug("{} secondary signature", found ? "Replacing" : "Adding");
                    }

                    writer.append(PKG_PACKAGE_JSON_PATH, stringify());
                }
            });
        }

        /**
         * Builds a new Data on each call. local is written only when true, and compatVersion only
         * when the range is wider than one version: 1.0–2.0 writes "1.0", 2.0–2.0 writes nothing.
         * Signatures are written only when present, seals take the place of lockers when any
         * exist, and the template map is used in preference to the list.
         */
        @Override
        public Data getData() {
            Data d = new Data();
            d.format = _formats.getMaxVer().toString();
            d.name = getName();
            d.alternateName = getAlternateName();
            d.namespace = getNamespace();
            d.creator = getCreator();
            d.version = getVersion().toString();
            d.extend = getExtend();
            d.detailedDescription = getDetailedDescription();
            d.summary = getSummary();
            d.type = getActualType();
            d.local = isLocal() ? true : null;
            d.locale = getLocale();
            d.requires = getRequiresData();
            d.uses = getUsesData();
            d.templates = ObjectUtil.defaultObject(_templateMap, _templateList);
            
            Map<String, Seal> seals = getSeals();
            if (seals != null && !seals.isEmpty()) {
                d.seal = new HashMap<String, Seal.Data>();
                for (String sealName : _seals.keySet()) {
                    d.seal.put(sealName, _seals.get(sealName).getData());
                }
            } else {
                d.locker = getLocker();
            }
            d.platform = getPlatforms();

            if (!_versionRange.getMaxVer().equals(_versionRange.getMinVer())) {
                d.compatVersion = _versionRange.getMinVer().toString();
            }

            d.signatures = new Signature.Data[_signatures.size()];

            int index = 0;
            for (Signature sig : _signatures) {
                d.signatures[index++] = sig.getData();
            }
            if (index == 0) {
                d.signatures = null;
            }

            d.architect = getArchitect();
            d.js = getJs();
            d.css = getCss();
            d.resources = getResources();
            d.extras = getExtras();
            d.ignore = getIgnore();
            d.slicer = getSlicer();
            d.builds = getBuilds();
            d.themes = getThemes();
            d.locales = getLocales();
            d.outputDir = getOutputDir();
            d.setExtra(getExtra());
            return d;
        }

        /**
         * The raw type string as stored, which can be a value getType does not recognize.
         */
        public String getActualType() {
            return _type;
        }

        public void setActualType(String type) {
            _type = type;
        }

        public Certificate getCertificate() {
            return _cert;
        }

        public void setCertificate(Certificate cert) {
            _cert = cert;
        }

        public Version getCompatVersion() {
            return _versionRange.getMinVer();
        }

        /**
         * The range's upper end is taken from the current version, so setVersion should already
         * have been called.
         */
        public void setCompatVersion(Version v) {
            _versionRange = new VersionRange(v, _version);
        }

        public String getCreator() {
            return _creator;
        }

        public void setCreator(String str) {
            _creator = str;
        }

        public String getDetailedDescription() {
            return _detailedDescription;
        }

        public void setDetailedDescription(String detailedDescription) {
            _detailedDescription = detailedDescription;
        }

        public String getExtend() {
            return _extend;
        }

        public void setExtend(String extend) {
            _extend = extend;
        }

        public String[] getAlternateName() {
            return _alternateName;
        }

        public void setAlternateName(String[] alternateName) {
            this._alternateName = alternateName;
        }

        public Map<String, Object> getExtra() {
            return this._extra;
        }

        /**
         * Names failing _nameRegex raise ExArg: "my-pkg" passes, while "1pkg" and "x" are
         * rejected.
         */
        @Override
        public void setName(String name) {
            if (!_nameRegex.matcher(name).matches()) {
                new ExArg("Invalid package name: \"{0}\"", name).raise();
            }
            super.setName(name);
        }

        /**
         * Appends to the end; index 0 must hold the primary signature for checkSignatures to check
         * it against the package certificate.
         */
        public void addSignature(Signature sig) {
            _signatures.add(sig);
        }

        public List<Signature> getSignatures() {
            return _signatures;
        }

        /**
         * Removes the first signature with the given id. Removing inside the for-each loop works
         * only because the method returns straight after, before the iterator advances again.
         */
        public Signature removeSignatureById(String id) {
            for (Signature old : _signatures) {
                if (old.getId().equals(id)) {
                    _signatures.remove(old);
                    return old;
                }
            }

            return null;
        }

        /**
         * Returns the package name combined with its version.
         */
        public VersionedName getCanonicalName() {
            Version ver = getVersion();

            return VersionedName.parse(getName() + "@" + ver);
        }

        public String getSummary() {
            return _summary;
        }

        public void setSummary(String summary) {
            _summary = summary;
        }

        public boolean isTheme() {
            return getType() == Type.THEME;
        }

        /**
         * Converts the stored string with Converter.tryConvert. When that fails it logs a warning
         * and returns OTHER, and the warning recurs on every call, including calls through
         * isTheme, getTemplateCount and eachTemplate.
         */
        public Type getType() {
            Type[] out = new Type[1];
            if (Converter.tryConvert(_type, out)) {
                return out[0];
            }
            _logger.warn("Package {} has unrecognized type {}", getName(), _type);
            return Type.OTHER;
        }

        /**
         * Stores the lowercase name, so THEME becomes "theme"; Data.export compares against this
         * form.
         */
        public void setType(Type type) {
            this._type = type.toString().toLowerCase();
        }

        public Version getVersion() {
            return _version;
        }

        /**
         * setVersion and setVersionRange each fill in the other only while it is still null, so
         * whichever is called first seeds both. After that, setVersion leaves an existing range
         * alone.
         */
        public void setVersion(Version v) {
            _version = v;
            if (_versionRange == null) {
                _versionRange = new VersionRange(v, v);
            }
        }

        public VersionRange getVersionRange() {
            return _versionRange;
        }

        /**
         * On a fresh package, a range of 1.0–2.0 sets the version to 2.0.
         */
        public void setVersionRange(VersionRange v) {
            _versionRange = v;
            if (_version == null) {
                _version = v.getMaxVer();
            }
        }

        public boolean isAutoSignable() {
            return _autoSign;
        }

        public void setAutoSignable(boolean b) {
            _autoSign = b;
        }

        public String getRemoteName() {
            return _remoteName;
        }

        public void setRemoteName(String name) {
            _remoteName = name;
        }

        public File getExtractDir() {
            return _extractPath == null ? null : new File(_extractPath);
        }

        public String getExtractPath() {
            return _extractPath;
        }

        public void setExtractPath(String path) {
            _extractPath = path;
        }

        public boolean isLocal() {
            return _local;
        }

        public void setLocal(boolean local) {
            this._local = local;
        }

        public String getLocale() {
            return this._locale;
        }

        public void setLocale(String locale) {
            this._locale = locale;
        }

        /**
         * The map is created on the first locker added, so getLocker stays null until then.
         */
        public Package addLocker(String name, Locker locker) {
            if (_locker == null) {
                _locker = new HashMap<>();
            }
            _locker.put(name, locker);
            return this;
        }

        public Package addPlatform(String name, Platform platform) {
            if (_platform == null) {
                _platform = new HashMap<>();
            }
            _platform.put(name, platform);
            return this;
        }

        public Map<String, Locker> getLocker() {
            return _locker;
        }

        public Map<String, Platform> getPlatforms() {
            return _platform;
        }

        /**
         * "*" means every declared platform; any other value is split by StringUtil.split into
         * names. Unknown names are warned about and skipped, and nothing is visited when the
         * package declares no platforms.
         */
        public void each(File pkgFile, String platforms, Platform.Each each) {
            if ((getPlatforms() != null) && !getPlatforms().isEmpty()) {
                Collection<String> values = "*".equals(platforms) ? getPlatforms().keySet() : Arrays.asList(StringUtil.split(platforms));
                for (String platformName : values) {
                    Platform platform = getPlatform(platformName);
                    if (platform == null) {
                        _logger.warn("No such platform to export: {}", platformName);
                    } else {
                        each.onPlatform(platform, getPlatformZipName(platformName));
                    }
                }
            }
        }

        public Platform getPlatform(String platformName) {
            return _platform != null ? _platform.get(platformName) : null;
        }

        public boolean hasPlatform(String platform) {
            return (getPlatform(platform) != null);
        }

        public void setLocker(Map<String, Locker> locker) {
            this._locker = locker;
        }

        public void setPlatform(Map<String, Platform> platform) {
            this._platform = platform;
        }

        /**
         * Sets the seal's name and back reference to this package, replacing any seal with the
         * same name.
         */
        public Package addSeal(String name, Seal seal) {
            if (_seals == null) {
                _seals = new HashMap<>();
            }
            seal.setName(name);
            seal.setPackage(this);
            _seals.put(name, seal);
            return this;
        }

        public Seal getSeal(String lockerName) {
            return _seals == null ? null : _seals.get(lockerName);
        }

        /**
         * A list of 3 paths gives 3. With no list, a map such as {"": d} gives 1. With neither, a
         * template-type package still counts as 1, and any other package gives 0.
         */
        public int getTemplateCount() {
            if ((_templateList != null) && (_templateList.size() > 0)) {
                return _templateList.size();
            } else if ((_templateMap != null) && (_templateMap.size() > 0)) {
                return _templateMap.size();
            } else if (getType().isTemplate()) {
                return 1;
            }

            return 0;
        }

        /**
         * Unlike getTemplateCount, a map holding only the empty-string root key counts as no
         * sub-templates: {"": d} gives 0, {"a": d, "b": d} gives 2, and {"": d, "a": d} gives 2.
         */
        public int getSubTemplateCount() {
            if ((_templateList != null) && (_templateList.size() > 0)) {
                return _templateList.size();
            } else if (_templateMap != null && (_templateMap.size() > 1 || !_templateMap.containsKey(""))) {
                return _templateMap.size();
            }

            return 0;
        }

        public List<String> getTemplateList() {
            return _templateList;
        }

        public void setTemplateList(List<String> value) {
            this._templateList = value;
        }

        public Map<String, Object> getTemplateMap() {
            return _templateMap;
        }

        public void setTemplateMap(Map<String, Object> value) {
            this._templateMap = value;
        }

        /**
         * Prefers the template map, where only object values are parsed into descriptors and null
         * summaries are skipped. Otherwise it loads each listed path from the extract directory,
         * skipping everything when the package was never extracted and skipping paths where no
         * descriptor loads. Failing both, a template-type package reports one descriptor built
         * from its summary and detailed description under the empty-string path.
         */
        public void eachTemplate(Action2<String, Descriptor> each) {
            File dir = getExtractDir();

            if (_templateMap != null) {
                for (String path : _templateMap.keySet()) {
                    Object value = _templateMap.get(path);
                    if (value instanceof Map) {
                        Descriptor descr = Descriptor.parse(JsonUtil.toJson(value));
                        each.process(path, descr);
                    }
                }
            } else if (_templateList != null) {
                if (dir != null) {
                    for (String path : _templateList) {
                        Descriptor desc = Descriptor.loadFrom(new File(dir, path));
                        if (desc != null) {
                            each.process(path, desc);
                        }
                    }
                }
            } else {
                if (getType().isTemplate()) {
                    Descriptor desc = new Descriptor();
                    desc.setTitle(getSummary());
                    desc.setDoc(getDetailedDescription());
                    each.process("", desc);
                }
            }
        }

        public void setArchitect(Map<String, Object> data) {
            this._architect = data;
        }

        public Map<String, Object> getArchitect() {
            return _architect;
        }

        public Map<String, Seal> getSeals() {
            return _seals;
        }

        public void setSeals(Map<String, Seal> _seals) {
            this._seals = _seals;
        }

        private static final VersionRange _formats = new VersionRange("1", "1");
        /**
         * Names start with a letter followed by at least one letter, digit, underscore or hyphen.
         * This means one-character names are rejected.
         */
        private static final Pattern _nameRegex = Pattern.compile("^[a-z]([a-z0-9_-])+$", Pattern.CASE_INSENSITIVE);

        private boolean _autoSign;
        private Certificate _cert;
        private String _creator;
        private String _extend;
        private String[] _alternateName;
        private String _namespace;
        private String _summary;
        private String _detailedDescription;
        private String _type;
        private String _remoteName;
        /**
         * Ordered list: index 0 is the primary signature, made with the package's own certificate.
         */
        private List<Signature> _signatures = new ArrayList<Signature>();
        private Version _version;
        private VersionRange _versionRange;
        private String _extractPath;
        private boolean _local;
        private String _locale;
        private Map<String, Locker> _locker;
        private Map<String, Platform> _platform;
        /**
         * Starts as an empty map, so getData writes lockers rather than seals until at least one
         * seal is added.
         */
        private Map<String, Seal> _seals = new HashMap<String, Seal>();
        private List<String> _templateList;
        private Map<String, Object> _templateMap;
        private Map<String, Object> _architect; // package architect node
        /**
         * Whatever Data.getExtra returned at construction, handed back by getData; it stays null
         * for packages not built from Data.
         */
        private Map<String, Object> _extra;
        
        private Object[] _js;
        private Object[] _css;
        private Object[] _resources;
        private Object[] _extras;
        private String[] _ignore;
        private Map<String, Object> _slicer;
        private Map<String, Object> _builds;
        private String[] _themes;
        private String[] _locales;
        private Object _outputDir;
        
    }

    /**
     * Holds an application's name, id, framework and dependency lists, read from and written to
     * JSON through Data; unlike Package it does no format or version checks.
     */
    public final static class Application extends AppOrPackage<Application> {

        /**
         * JSON shape of an application descriptor; requires and uses accept the same shapes as
         * they do in packages.
         */
        public class Data extends Persist.DataObject<Application> {
            public String name;
            public String id;
            public Object requires;
            public Object uses;
            public String framework;

            @Override
            public Application spawn() {
                return new Application(this);
            }
        }

        public Application(Data data) {
            super(data.name);

            setId(data.id);
            addRequiresData(data.requires);
            addUsesData(data.uses);
            setFramework(data.framework);
        }

        public static Application load(File file) {
            return load(FileUtil.readFile(file));
        }

        /**
         * Goes through Data and the constructor so that requires and uses are parsed into
         * VersionedName lists.
         */
        public static Application load(String json) {
            Data d = JsonUtil.fromJson(json, Data.class);
            return new Application(d);
        }

        public String getId() {
            return _id;
        }

        public void setId(String id) {
            _id = id;
        }
        
        public String getFramework() {
            return _framework;
        }

        public void setFramework(String framework) {
            _framework = framework;
        }

        /**
         * requires and uses are written back as flat string lists, or null when empty, whatever
         * shape they were read in.
         */
        @Override
        public Data getData() {
            Data d = new Data();
            d.name = getName();
            d.id = getId();
            d.requires = getRequiresData();
            d.uses = getUsesData();
            d.framework = getFramework();
            return d;
        }

        private String _id;
        private String _framework;
    }
}
