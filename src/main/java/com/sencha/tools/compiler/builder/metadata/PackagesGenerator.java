/*
 * Produces package metadata for the build from the current app or package environment's required
 * packages, plus that environment itself when it is a package. In text mode, doConcat writes one
 * line per package by filling the template's {0} with the name, {1} with the version string and
 * {2} with the directory. Otherwise the collection returned by getData is handed to the base
 * generator's own output.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collection;

public class PackagesGenerator extends BaseMetadataGenerator implements CompileCommands.TextFormatting {


    

    public boolean isText() {
      return _isText;
    }
    public void setText(boolean isText) {
      _isText = isText;
    }
    
    /**
     * The default template uses only {0} and {1}, so a package named core at version 1.2 yields
     * Ext.setVersion("core", "1.2"); and its directory is ignored.
     */
    public PackagesGenerator() {
        setTpl("Ext.setVersion(\"{0}\", \"{1}\");");
    }
    

    
    @Override
    public void doConcat(CompilerContext context, Writer writer) {
        
        if (isText()) {
            Collection<PackageEnvironment> packages = getPackages(context);
            String tpl = getTpl();
            
            try {
                for (PackageEnvironment pkg : packages) {
                    String line = MessageFormat.format(tpl, pkg.getEnvironmentName(), pkg.getVersion().toString(), pkg.getDirectory());
                    writer.append(line).append(StringUtil.NewLine);
                }
            } catch (Exception ex) {
                // Any formatting or writer failure is wrapped in ExBuild and rethrown, which stops
                // output part way through the list.
                throw new ExBuild(ex).raise();
            }
            
        } else {
            super.doConcat(context, writer);
        }
    }

    
    @Override
    protected Object getData(CompilerContext context) {
        return getPackages(context);
    }

    
    private Collection<PackageEnvironment> getPackages(CompilerContext context) {
        AppOrPackageEnvironment current = context.getBuildEnvironment().mustGetAppOrPackageEnvironment();
        Collection<PackageEnvironment> requires = current.getRequiredPackages();
        // The current environment is added to the collection returned by getRequiredPackages, so a
        // package build lists itself after its requirements, while an app build lists only its
        // requirements.
        if (current instanceof PackageEnvironment) {
            requires.add((PackageEnvironment)current);
        }
        return requires;
    }

    /**
     * Defaults to false, so the base generator's output is used unless setText(true) is called.
     */
    private boolean _isText = false;
}
