package com.sencha.command.compile.app;

import com.sencha.command.compile.BaseCompileCommand;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.page.AppJsonBuilder;

import org.slf4j.Logger;

/**
 * Base for app commands that share one AppJsonBuilder stored on the compiler context.
 */
public abstract class BaseAppCompileCommand extends BaseCompileCommand {
    private final static Logger _logger = SenchaLogManager.getLogger();

    public BaseAppCompileCommand(CompileCommands commands) {
        super(commands);
    }

    protected AppJsonBuilder getAppJsonBuilder() {
        // A null split mode is passed on to setSplitMode as well.
        return getAppJsonBuilder((Boolean)null);
    }

    protected AppJsonBuilder getAppJsonBuilder(Boolean splitMode) {
        CompileCommands compileCommands = getCompileCommands();
        CompilerContext context = compileCommands.getContext();
        AppJsonBuilder builder = context.getAppJsonBuilder();

        // The builder is created once and stored on the context; later calls reuse it.
        if (builder == null) {
            builder = new AppJsonBuilder(getBuildEnvironment(), splitMode);
            context.setAppPage(builder);
        }

        // Runs on every call; the loader keeps a split mode once set, so a later null leaves it
        // and a later false does not clear an earlier true.
        builder.setSplitMode(splitMode);

        return builder;
    }
}
