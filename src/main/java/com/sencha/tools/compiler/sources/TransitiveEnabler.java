/*
 * Walks the dependency graph outward from a starting source file and sets every reached file's
 * enabled flag to one fixed value, following transitive requirements and, when asked, transitive
 * uses. A processed set shared across the recursion stops any file from being visited twice. An
 * exclude set, resolved from defined names, cuts off whole branches. A pending map parks overrides
 * whose target has not been visited yet, and they are walked once that target is reached.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class TransitiveEnabler {
    private final Logger _logger = SenchaLogManager.getLogger();

    private Set<SourceFile> _processed = new HashSet<SourceFile>();
    private ClassPathScope _scope;
    private Map<SourceFile, List<SourceFile>> _pending = new HashMap<SourceFile, List<SourceFile>>();
    private boolean _enable;
    private boolean _traverseUses = true;

    private Collection<String> _excludes;
    private Set<SourceFile> _excludeFiles;

    public TransitiveEnabler(ClassPathScope scope, boolean enable, boolean traverseUses) {
        _scope = scope;
        _enable = enable;
        _traverseUses = traverseUses;
    }

    void enableTransitiveDependencies(SourceFile file) {
        if (!_processed.contains(file)) {
            _logger.debug("Enabling transitive dependencies for {}", file.getCanonicalPath());

            // The file is marked processed before the exclusion check, so an excluded file is
            // never revisited and no dependency is ever reached through it.
            _processed.add(file);
            if (_excludes != null && _excludes.size() > 0) {
                // Exclude names are resolved to files lazily, on the first visit after
                // setExcludes, and the set is reused after that; setExcludes clears it so it is
                // rebuilt.
                if (_excludeFiles == null) {
                    _excludeFiles = new HashSet<SourceFile>();
                    for (String exclude : _excludes) {
                        for (SourceFile ef : _scope.getScopeSymbols().getFilesForDefinedName(exclude)) {
                            _excludeFiles.add(ef);
                        }
                    }
                }

                if (_excludeFiles.contains(file)) {
                    return;
                }
            }

            // Every visited file that is not excluded gets the same value, so one walk either
            // enables or disables the whole reachable set.
            file.setEnabled(_enable);

            List<SourceFile> requirements = new ArrayList<SourceFile>();

            ClassPathScopeSymbols scopeSymbols = _scope.getScopeSymbols();
            for (Dependency d : scopeSymbols.getRequirements(file)) {
                if (d.isTransitive()) {
                    requirements.add(d.getTarget());
                }
            }

            if (_traverseUses) {
                for (Dependency d : scopeSymbols.getUses(file)) {
                    if (d.isTransitive()) {
                        requirements.add(d.getTarget());
                    }
                }
            }

            // Overrides deferred while this file was unprocessed are appended here, so they are
            // walked after this file's own flag has been set.
            if (_pending.containsKey(file)) {
                requirements.addAll(_pending.get(file));
            }

            for (SourceFile sf : requirements) {
                SourceFileSymbols reqSymbols = sf.getSymbols();
                SourceFile overrideTarget = reqSymbols.getOverrideTargetFile();

                boolean isComponentWidgetOverride = false;

                // A Component.js file that overrides a Widget.js file and is the file defining
                // Ext.Component is not deferred; it is walked immediately like an ordinary
                // requirement.
                if (overrideTarget != null && sf.getName().endsWith("Component.js") && overrideTarget.getName().endsWith("Widget.js") && scopeSymbols.getClassForName("Ext.Component").getSourceFile() == sf) {
                    isComponentWidgetOverride = true;
                }

                if (overrideTarget != null && !isComponentWidgetOverride) {
                    SourceFile target = reqSymbols.getOverrideTargetFile();
                    // A processed target's pending list has already been read or was never
                    // created, so the override is walked now instead of being parked where nothing
                    // would read it.
                    if (!_processed.contains(target)) {
                        if (!_pending.containsKey(target)) {
                            _pending.put(target, new ArrayList<SourceFile>());
                        }
                        _pending.get(target).add(sf);
                    } else {
                        enableTransitiveDependencies(sf);
                    }
                } else {
                    enableTransitiveDependencies(sf);
                }
            }
        }
    }

    public Collection<String> getExcludes() {
        return _excludes;
    }

    public void setExcludes(Collection<String> excludes) {
        this._excludes = excludes;
        this._excludeFiles = null;
    }
}
