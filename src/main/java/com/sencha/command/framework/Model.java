/*
 * Loads a workspace's JSON description into objects and can turn those objects back into data for
 * saving. The JSON text is parsed into Workspace.Data, and the Workspace constructor then copies
 * the apps, build and packages sections and converts each entry of the frameworks section into a
 * LocalFrameworkDescriptor keyed by its framework name. A framework entry may be either an object
 * with path, package, source and version fields or a single string, and setFrameworksData handles
 * both forms. getData rebuilds a Data object from the current state, and getMinimalSerializedData
 * writes one descriptor in its shortest form.
 */
package com.sencha.command.framework;

import com.google.gson.annotations.SerializedName;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.Persist;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Model
{
    public static final class Workspace extends Persist.BasicElement<Workspace>
    {
        public class Data extends Persist.DataObject<Workspace>
        {
            public List<String> apps;
            public Map<String, String> build;
            public Map<String, ?> frameworks;
            public Map<String, String> packages;
            /**
             * Being transient, this flag is never read from or written to JSON; load sets it after
             * parsing so that the constructor knows whether to keep framework entries that have
             * neither a path nor a package.
             */
            transient boolean includeIncompleteFws = false;

            public Data()
            {
            }


            @Override
            public Workspace spawn()
            {
                return new Workspace(this);
            }
        }

        public static Workspace load(File f)
        {
            return load(f, false);
        }

        public static Workspace load(File f, boolean addIncomplete)
        {
            return load(FileUtil.readFile(f), addIncomplete);
        }

        public static Workspace load(String data)
        {
            return load(data, false);
        }

        /**
         * JsonUtil fills only the JSON-backed fields, so the addIncomplete flag has to be copied
         * onto Data here before the Workspace is built. The other load overloads pass false for
         * it, and the File overloads read the whole file into a string first.
         */
        public static Workspace load(String data, boolean addIncomplete)
        {
            Data d = JsonUtil.fromJson(data, Data.class);
            d.includeIncompleteFws = addIncomplete;
            return new Workspace(d);
        }

        public Workspace(Data d)
        {
            setApps(d.apps);
            setBuild(d.build);

            // The frameworks map is created even when the JSON has no frameworks section, so in
            // that case getFrameworks returns an empty map rather than null.
            frameworks = new HashMap<String, LocalFrameworkDescriptor>();
            if (d.frameworks != null)
            {
                setFrameworksData(d.frameworks, d.includeIncompleteFws);
            }

            // Unlike frameworks, packages stays null when the section is absent; apps and build
            // are likewise taken as they are and may be null.
            if (d.packages != null)
            {
                setPackages(d.packages);
            }
        }

        @Override
        public Data getData()
        {
            Data d = new Data();
            d.apps = getApps();
            d.build = getBuild();
            // The descriptor map itself is placed in Data, so the frameworks that get written back
            // are the converted descriptors, not the raw input values.
            d.frameworks = getFrameworks();
            d.packages = getPackages();
            return d;
        }

        private List<String> apps;

        public List<String> getApps()
        {
            return apps;
        }

        public void setApps(List<String> apps)
        {
            this.apps = apps;
        }

        private Map<String, String> build;

        public Map<String, String> getBuild()
        {
            return build;
        }

        public void setBuild(Map<String, String> build)
        {
            this.build = build;
        }

        private Map<String, LocalFrameworkDescriptor> frameworks;

        public Map<String, LocalFrameworkDescriptor> getFrameworks()
        {
            return frameworks;
        }

        /**
         * A map value is kept if addEmpties is set or it has a "path" or "package" key. For
         * example, {"ext": {"path": "ext"}} is kept, while {"ext": {"version": "6.0"}} is dropped
         * unless addEmpties is set. A non-empty string goes through the string constructor, and
         * any other value is skipped. Entries are added to the existing map, so a repeated key
         * replaces the earlier descriptor, and earlier entries are not cleared.
         */
        public void setFrameworksData(Map<String, ?> inputData, boolean addEmpties)
        {
            LocalFrameworkDescriptor localFrameworkDescriptor = null;

            for (Map.Entry<String, ?> entry : inputData.entrySet())
            {
                Object data = entry.getValue();
                String key = entry.getKey();
                if ((data instanceof Map) && (addEmpties || ((Map)data).containsKey("path") || ((Map)data).containsKey("package")))
                {
                    localFrameworkDescriptor = new LocalFrameworkDescriptor((Map)data);
                }
                else if (data instanceof String && !StringUtil.isNullOrEmpty((String)data))
                {
                    localFrameworkDescriptor = new LocalFrameworkDescriptor((String)data);
                }

                if (localFrameworkDescriptor != null)
                {
                    localFrameworkDescriptor.setKey(key);
                    addLocalFrameworkDescriptor(key, localFrameworkDescriptor);
                    // The variable is reset so that the next entry, if it is skipped, does not
                    // store this descriptor again under its own key.
                    localFrameworkDescriptor = null;
                }
            }
        }

        private void addLocalFrameworkDescriptor(String key, LocalFrameworkDescriptor localFrameworkDescriptor)
        {
            frameworks.put(key, localFrameworkDescriptor);
        }

        private Map<String, String> packages;

        public Map<String, String> getPackages()
        {
            return packages;
        }

        public void setPackages(Map<String, String> packages)
        {
            this.packages = packages;
        }

        // Attempts to find a framework matching the provided version. If no frameworks match,
        // returns null.
        public Model.LocalFrameworkDescriptor findFrameworkByVersion(Version v)
        {
            if (getFrameworks() == null || v == null)
            {
                return null;
            }

            for (Map.Entry<String, Model.LocalFrameworkDescriptor> entry : getFrameworks().entrySet())
            {
                // The first match in HashMap iteration order is returned, so if two descriptors
                // share a version, which one comes back is not fixed. A descriptor whose version
                // is null never matches.
                if (v.equals(entry.getValue().getVersion()))
                {
                    return entry.getValue();
                }
            }

            return null;
        }
    }

    /**
     * Describes one framework entry: its key in the workspace, a source or a versioned package
     * name, a path, a version and a url. Only path, package and version go into the JSON through
     * Data; key and url are not part of Data at all.
     */
    public static final class LocalFrameworkDescriptor extends Persist.BasicElement<LocalFrameworkDescriptor>
    {
        public class Data extends Persist.DataObject<LocalFrameworkDescriptor>
        {
            public String path;
            @SerializedName("package")
            public String pkg;
            /**
             * Being transient, the source is skipped by JSON serialization, so the Map constructor
             * reads "source" from the raw map itself.
             */
            public transient String source;
            public String version;

            @Override
            public LocalFrameworkDescriptor spawn()
            {
                return new LocalFrameworkDescriptor(this);
            }
        }

        public LocalFrameworkDescriptor(String key, String source, VersionedName pkg, String path, Version version)
        {
            this.key = key;
            this.source = source;
            this.pkg = pkg;
            this.path = path;
            this.version = version;
        }

        public LocalFrameworkDescriptor(Data d)
        {
            this.source = d.source;
            if (d.pkg != null)
            {
                this.pkg = VersionedName.parse(d.pkg);
            }
            this.path = d.path;
            if (d.version != null)
            {
                this.version = Version.parse(d.version);
            }
        }

        /**
         * Builds a descriptor from the raw parsed JSON object. The package and version are parsed
         * only when their keys are present, so pkg and version stay null otherwise.
         */
        public LocalFrameworkDescriptor(Map d)
        {
            this.source = ObjectUtil.toStringNotEmpty(d.get("source"));
            if (d.containsKey("package"))
            {
                this.pkg = VersionedName.parse(ObjectUtil.toStringNotEmpty(d.get("package")));
            }
            this.path = ObjectUtil.toStringNotEmpty(d.get("path"));
            if (d.containsKey("version"))
            {
                this.version = Version.parse(ObjectUtil.toStringNotEmpty(d.get("version")));
            }
        }

        public LocalFrameworkDescriptor(String pkgOrSrc)
        {
            if (!pkgOrSrc.matches(".+@\\d+(\\.\\d+)*$") && !"ext".equals(pkgOrSrc) && !"touch".equals(pkgOrSrc))
            {
                this.source = pkgOrSrc;
                return;
            }
            this.pkg = VersionedName.parse(pkgOrSrc);
            this.version = getPkg().getSpecifiedVersion();
        }

        public LocalFrameworkDescriptor(String key, VersionedName packageName, String path)
        {
            this(key, null, packageName, path, null);
        }

        public LocalFrameworkDescriptor(String key, VersionedName packageName)
        {
            this(key, null, packageName, null, null);
        }

        public LocalFrameworkDescriptor(String key, String source)
        {
            this(key, source, null, null, null);
        }

        public LocalFrameworkDescriptor(String key, String source, String path)
        {
            this(key, source, null, path, null);
        }

        public LocalFrameworkDescriptor()
        {
        }

        @Override
        public Persist.DataObject<LocalFrameworkDescriptor> getData()
        {
            Data d = new Data();
            d.path = getPath();
            if (getPkg() != null)
            {
                d.pkg = getPkg().toString();
            }
            d.source = getSource();
            if (getVersion() != null)
            {
                d.version = getVersion().toString();
            }
            return d;
        }

        public String getMinimalSerializedData()
        {
            int properties = 0;
            if (getPath() != null) properties++;
            if (getPkg() != null) properties++;
            if (getVersion() != null) properties++;

            if (properties == 1)
            {
                if (getPkg() != null)
                    return "\"" + getPkg().toString() + "\"";
                if (getPath() != null)
                    return "\"" + getPath() + "\"";
                return "{}";
            }
            else
            {
                return toJson();
            }
        }

        private VersionedName pkg;

        public VersionedName getPkg()
        {
            return pkg;
        }

        public void setPkg(VersionedName pkg)
        {
            this.pkg = pkg;
        }

        private Version version;

        public Version getVersion()
        {
            return version;
        }

        public void setVersion(Version version)
        {
            this.version = version;
        }

        private String key;

        public String getKey()
        {
            return key;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        private String path;

        public String getPath()
        {
            return path;
        }

        public void setPath(String path)
        {
            this.path = path;
        }

        private String source;

        public String getSource()
        {
            return source;
        }

        public void setSource(String source)
        {
            this.source = source;
        }

        private String url;

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        public String getSourceOrPackage()
        {
            return StringUtil.defaultString(this.source, (this.pkg != null) ? this.pkg.toString() : null);
        }

    }
}
