/*
 * Finds the extension directories under one root directory and gives one CommandProvider
 * ServiceLoader per extension. The extension list is scanned on first access and then kept. add
 * and remove make sure that scan has happened first, so their change is made to the scanned list.
 * The command providers are built from the list on their first request and are not rebuilt after a
 * later add or remove.
 */
package com.sencha.command.extensions;

import com.sencha.cli.CommandProvider;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.functional.Filter;
import com.sencha.util.functional.Func;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;

public class ExtensionLoader {

    public ExtensionLoader(File dir) {
        _directory = dir;
    }

    /**
     * Forcing the scan first keeps a later lazy scan from replacing the list and dropping this
     * addition.
     */
    public void add(Extension ext) {
        getExtensions();
        _extensions.add(ext);
    }

    /**
     * Also forces the scan first, so the removal applies to the scanned list.
     */
    public void remove(Extension ext) {
        getExtensions();
        _extensions.remove(ext);
    }

    public List<Extension> getExtensions() {
        if (_extensions == null) {
            _extensions = scan(_directory);
        }
        return _extensions;
    }

    /**
     * Accepts only immediate subdirectories that contain one of these markers, checked in order:
     * sencha.cfg, extension.json, package.json, or .sencha/package/sencha.cfg. Checking stops at
     * the first marker found. If the root is not a directory, the result is an empty list.
     */
    public static List<Extension> scan(File extensionDir) {
        _logger.debug("Scanning for extensions in {}", extensionDir);
        return CollectionUtil.wrap(extensionDir.isDirectory() ? extensionDir.listFiles() : new File[0])
                .filter(new Filter<File>() {
                    @Override
                    public boolean test(File input) {
                        File abs = input.getAbsoluteFile();
                        _logger.trace("Checking extension at {}", abs);

                        // ignore non directories
                        if (!input.isDirectory()) {
                            return false;
                        }

                        // does it have a sencha.cfg in its root?
                        File f = new File(abs, "sencha.cfg");
                        if (f.exists()) {
                            return true;
                        }

                        // does it have a extension.json in its root?
                        f = new File(abs, Extension.JSON_FILENAME);
                        if (f.exists()) {
                            return true;
                        }

                        // move on to package.json
                        f = new File(abs, "package.json");
                        if (f.exists()) {
                            return true;
                        }

                        // Maybe it's in .sencha/package/sencha.cfg.
                        f = new File(abs, ".sencha/package/sencha.cfg");
                        if (f.exists()) {
                            return true;
                        }

                        return false;
                    }
                })
                .transform(new Func<File, Extension>() {
                    @Override
                    public Extension map(File dir) {
                        return new Extension(dir);
                    }
                });
    }

    /**
     * Each ServiceLoader uses its extension's cached class loader; ServiceLoader instantiates
     * providers only when it is iterated.
     */
    public Collection<ServiceLoader<CommandProvider>> getCommandProviders() {
        if (_commandProviders == null) {
            _logger.debug("Loading CommandProviders");

            _commandProviders = CollectionUtil.wrap(getExtensions())
                    .transform(new Func<Extension, ServiceLoader<CommandProvider>>() {
                        @Override
                        public ServiceLoader<CommandProvider> map(Extension i) {
                            return ServiceLoader.load(CommandProvider.class, i.getExtensionClassLoader());
                        }
                    });
        }
        return _commandProviders;
    }

    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * Root directory scanned lazily by getExtensions.
     */
    private File _directory;
    /**
     * Built once from the extension list on the first getCommandProviders call.
     */
    private Collection<ServiceLoader<CommandProvider>> _commandProviders;
    /**
     * Null until first scanned; add and remove trigger the scan.
     */
    private List<Extension> _extensions;

}
