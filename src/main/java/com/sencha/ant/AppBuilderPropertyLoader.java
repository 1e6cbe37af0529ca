/*
 * An Ant task that reads application loader settings from a compiler found by reference and
 * publishes them as Ant properties: split mode, page mode, and flags for framework JS entries,
 * framework CSS entries and app.uses. It then reads the split-mode property back and turns split
 * mode on in the loader when that property is true. If the context has no app builder, nothing is
 * set.
 */
package com.sencha.ant;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.util.Converter;
import com.sencha.util.StringUtil;

import org.apache.tools.ant.Project;

public class AppBuilderPropertyLoader
    extends BaseAntTask
{
    public void setRefId(String id)
    {
        _compilerRefId = id;
    }

    public void setSplitModePropName(String propName)
    {
        _splitModePropName = propName;
    }

    public void setPageModePropName(String propName)
    {
        _pageModePropName = propName;
    }

    public void setHasJsSdkPropName(String name)
    {
        _hasJsSdkPropName = name;
    }

    public void setHasCssSdkPropName(String name)
    {
        _hasCssSdkPropName = name;
    }

    public void setHasUsesPackagesPropName(String name)
    {
        _hasUsesPackagesPropName = name;
    }

    protected void doExecute()
    {
        // The refid must name a CompileTask.CompileToken. It is initialized before its compiler is
        // read.
        CompileTask.CompileToken compiler = (CompileTask.CompileToken)getProject().getReference(_compilerRefId);
        compiler.initialize();
        CompilerContext context = compiler.getCompiler().getContext();
        AppJsonBuilder builder = context.getAppJsonBuilder();

        if (builder != null)
        {
            boolean splitMode = builder.getLoader().isSplitMode();
            Project proj = getProject();

            // The property app.output.framework.enable can force split mode on when the loader
            // itself is not split.
            if (!splitMode)
            {
                String current = proj.getProperty("app.output.framework.enable");
                splitMode = StringUtil.isTrue(current);
            }

            // Gives "true" or "false".
            String splitProp = StringUtil.formatString("%s", splitMode);

            // setNewProperty leaves an existing property alone, so a value set earlier in the
            // build takes the place of the computed one.
            proj.setNewProperty(_splitModePropName, splitProp);
            // The page mode's string form is lowercased.
            proj.setNewProperty(_pageModePropName, builder.getLoader().getPageMode().toString().toLowerCase());

            // Each flag is set only to "true" and only when its property name was given; it is
            // never set to "false".
            if (!StringUtil.isNullOrEmpty(_hasJsSdkPropName) && builder.getLoader().hasFrameworkJsBuildEntry())
            {
                proj.setNewProperty(_hasJsSdkPropName, "true");
            }

            if (!StringUtil.isNullOrEmpty(_hasCssSdkPropName) && builder.getLoader().hasFrameworkCssBuildEntry())
            {
                proj.setNewProperty(_hasCssSdkPropName, "true");
            }

            if (!StringUtil.isNullOrEmpty(_hasUsesPackagesPropName) && context.getConfiguration().has("app.uses"))
            {
                proj.setNewProperty(_hasUsesPackagesPropName, "true");
            }

            // finally check the property value as it may require mutation...
            splitMode = Converter.convert(proj.getProperty(_splitModePropName), Boolean.class);

            if (splitMode)
            {
                builder.getLoader().setSplitMode(true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // fields

    private String _compilerRefId;
    private String _splitModePropName;
    private String _pageModePropName;
    private String _hasJsSdkPropName;
    private String _hasCssSdkPropName;
    private String _hasUsesPackagesPropName;
}
