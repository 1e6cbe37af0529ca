/*
 * Base for formatters that turn resolved dynamic dependencies into text. Callers set a template
 * and a readable flag, then call the public formatDependencies, which allocates a builder, hands
 * it to the subclass's append step and returns the builder's text.
 */
package com.sencha.tools.compiler.resolver;

import com.sencha.logging.SenchaLogManager;

import java.util.Collection;

import org.slf4j.Logger;

public abstract class DynamicDependencyFormatter {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public String getTpl() {
        return _tpl;
    }

    public void setTpl(String tpl) {
        this._tpl = tpl;
    }
    private String _tpl;
    private boolean _readable;

    public void setReadable(boolean readable) {
        this._readable = readable;
    }

    /**
     * Subclasses that emit JSON pass this flag to the serializer to choose pretty-printed output.
     */
    public boolean getReadable() {
        return _readable;
    }

    public String formatDependencies(Collection<DynamicDependency> dependencies) {
        StringBuilder builder = new StringBuilder();
        formatDependencies(dependencies, builder);
        return builder.toString();
    }

    /**
     * Appends the formatted dependencies to the given builder.
     *
     * @param dependencies
     * @param builder
     */
    protected abstract void formatDependencies(Collection<DynamicDependency> dependencies, StringBuilder builder);
}
