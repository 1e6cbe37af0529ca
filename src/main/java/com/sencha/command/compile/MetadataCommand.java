/*
 * Turns one chosen kind of metadata about the compile context's source files into text and writes
 * it out. Each data-type option stores an InfoType, and the format options store a template, a
 * text flag and a separator. execute asks getConcatenator for a fresh generator that matches the
 * InfoType and passes it only the settings that were given. The generator writes into an in-memory
 * buffer, and the whole result then goes to writeData. Options can come in any order before
 * execute, and when several data types are chosen the last one set wins.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.DocGroup;
import com.sencha.cli.annotations.DocGroupDescription;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExState;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.builder.metadata.AliasesGenerator;
import com.sencha.tools.compiler.builder.metadata.AlternateNamesGenerator;
import com.sencha.tools.compiler.builder.metadata.AppManifestGenerator;
import com.sencha.tools.compiler.builder.metadata.BaseMetadataGenerator;
import com.sencha.tools.compiler.builder.metadata.DefinitionsGenerator;
import com.sencha.tools.compiler.builder.metadata.FileDependencyGenerator;
import com.sencha.tools.compiler.builder.metadata.FileNamesGenerator;
import com.sencha.tools.compiler.builder.metadata.LoadOrderGenerator;
import com.sencha.tools.compiler.builder.metadata.LoaderPathsGenerator;
import com.sencha.tools.compiler.builder.metadata.ManifestGenerator;
import com.sencha.tools.compiler.builder.metadata.PackagesGenerator;
import com.sencha.tools.compiler.builder.metadata.RequiredFileGenerator;
import com.sencha.util.StringBuilderWriter;

import java.io.File;

/**
 * An output Command that emits certain metadata (symbol) information about all
 * the selected source files on the classpath
 */
@Doc("Generates information about the classes and files in the classpath")
public class MetadataCommand extends BaseOutputCommand{
    MetadataCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    /**
     * Each data-type option only records its InfoType and does not read the boolean argument, so
     * giving the option is what selects the type.
     */
    @Doc("Generate dynamic loader path information")
    @DocGroup("Data Type")
    @DocGroupDescription("Choose one of the following options")
    public void setLoaderPaths(boolean enable) {
        setInfoType(InfoType.LoaderPaths);
    }

    @Doc("Generate class name to alias information")
    @DocGroup("Data Type")
    public void setAlias(boolean enable) {
        setInfoType(InfoType.Alias);
    }

    @Doc("Generate class alternate name information")
    @DocGroup("Data Type")
    public void setAlternates(boolean enable) {
        setInfoType(InfoType.Alternates);
    }

    @Doc("Generate source file name information")
    @DocGroup("Data Type")
    public void setFilenames(boolean enable) {
        setInfoType(InfoType.Filenames);
    }

    @Doc("Generate symbol information")
    @DocGroup("Data Type")
    public void setDefinitions(boolean enable) {
        setInfoType(InfoType.Definitions);
    }

    /**
     * Choosing the manifest also switches to JSON, which sets the template to "{0}" and clears the
     * text flag. A later setTpl or setJsonp call still replaces that template.
     */
    @Doc("Generate a class definition manifest file")
    @DocGroup("Data Type")
    public void setManifest(boolean enable) {
        setInfoType(InfoType.Manifest);
        setJson(true);
    }

    @Doc("Generate the list of required packages")
    @DocGroup("Data Type")
    public void setPackages(boolean enable) {
        setInfoType(InfoType.Packages);
    }

    @Doc("Set the base path for relative path references")
    public void setBasePath(String path) {
        this._basePath = path;
    }

    /**
     * The boolean is not read. JSON mode clears the text flag and uses "{0}" as the template,
     * which places the generated data with nothing around it.
     */
    @Doc("Generate data in JSON format")
    @DocGroup("Format")
    @DocGroupDescription("Choose one of the following options")
    public void setJson(boolean v) {
        this._isText = false;
        this._template = "{0}";
    }

    /**
     * Wraps the data in a call to the given function. For example, a wrapper of "onMeta" gives the
     * template "onMeta({0});".
     */
    @Doc("Generate data in JSONP format using the given function")
    @DocGroup("Format")
    public void setJsonp(String wrapper) {
        this._isText = false;
        this._template = wrapper + "({0});";
    }

    /**
     * Changes only the template and leaves the text flag alone, so the output stays in text mode
     * unless setJson, setJsonp or setManifest ran earlier.
     */
    @Doc("The line template for generating filenames as text (e.g. <script src=\"{0}\"></script>)")
    @DocGroup("Format")
    public void setTpl(String tpl) {
        this._template = tpl;
    }

    @Doc("The delimiter character used to separate multiple templates")
    public void setSeparator(String sep) {
        _separator = sep;
    }

    @Required
    @Doc("Selects the info type to operate on for this metadata command.")
    public void setInfoType(InfoType type) {
        _infoType = type;
    }
    public InfoType getInfoType() {
        return _infoType;
    }

    @Doc("Indicates paths are relative to the bootstrap file")
    public void setBootRelative(boolean enable) {
        _bootRelative = enable;
    }
    public boolean getBootRealtive() {
        return _bootRelative;
    }

    /**
     * Only the AppManifest generator reads this flag, and it defaults to true.
     */
    @Doc("Indicates only enabled js source files should be processed")
    public void setExcludeDisabled(boolean enable) {
        _excludeDisabled = enable;
    }
    public boolean getExcludeDisabled() {
        return _excludeDisabled;
    }

    public void execute() {
        StringBuilderWriter writer = new StringBuilderWriter();
        CompilerContext context = getCompileCommands().getContext();
        BaseMetadataGenerator concatenator = getConcatenator();
        // With no base path given, it defaults to the absolute directory that holds the output
        // file. For example, an output file "build/meta.js" resolved from "/proj" gives
        // "/proj/build".
        if(_basePath == null) {
            _basePath = new File(getOutputFile()).getAbsoluteFile().getParent();
        }
        
        // The template and separator are passed on only when they were set, so otherwise the
        // generator keeps its own defaults.
        if(_template != null) {
            concatenator.setTpl(_template);
        }
        // Only generators that implement CompileCommands.TextFormatting receive the text flag.
        // Other generators never see the text or JSON choice.
        if(concatenator instanceof CompileCommands.TextFormatting) {
            ((CompileCommands.TextFormatting)concatenator).setText(_isText);
        }
        if(_separator != null) {
            concatenator.setSeparator(_separator);
        }
        // setBasePath returns the generator, so the call chains into doConcat. doConcat fills the
        // buffer completely before anything reaches writeData.
        concatenator.setBasePath(_basePath).doConcat(context, writer);
        writeData(writer.getBuilder().toString());
    }

    /**
     * Builds a new generator on every call, chosen by the current InfoType. A null InfoType cannot
     * be switched on.
     */
    public BaseMetadataGenerator getConcatenator() {
        InfoType type = getInfoType();
        switch(type) {
            case Alias:
                return new AliasesGenerator();
            case Alternates:
                return new AlternateNamesGenerator();
            case Filenames:
                return new FileNamesGenerator();
            case LoaderPaths:
                return new LoaderPathsGenerator();
            case Manifest:
                return new ManifestGenerator();
            case Definitions:
                return new DefinitionsGenerator();
            case Packages:
                return new PackagesGenerator();
            case LoadOrder:
                return new LoadOrderGenerator();
            // This is the only generator configured here. The exclude-disabled flag governs both
            // its load order and its class metadata, and the boot-relative flag is passed on as
            // well.
            case AppManifest: 
                AppManifestGenerator generator = new AppManifestGenerator();
                generator.setExcludeDisabledFromLoadOrder(getExcludeDisabled());
                generator.setExcludeDisabledFromClassMetadata(getExcludeDisabled());
                generator.setBootRelative(getBootRealtive());
                return generator;
            case Dependencies: 
                return new FileDependencyGenerator();
            case RequiredFiles: 
                return new RequiredFileGenerator();
            // Any InfoType without a case above, such as PackageManifest, reaches this branch and
            // raises ExState naming the type.
            default:
                throw new ExState("Invalid DataType selected {0}",type).raise();
        }
    }

    /**
     * A null template or separator means the generator's own default is left in place.
     */
    private String _template = null;
    private String _separator = null;
    /**
     * Output is text by default until setJson, setJsonp or setManifest clears this flag.
     */
    private boolean _isText = true;
    private String _basePath = null;
    private boolean _bootRelative = false;
    private boolean _excludeDisabled = true;
    
    private InfoType _infoType;
    public static enum InfoType{
        @Doc("Class name to alias information")
        Alias,
        @Doc("Alternate class name information")
        Alternates,
        @Doc("File name information for currently selected source files")
        Filenames,
        @Doc("Path configurations for the dynamic loader (Ext.Loader)")
        LoaderPaths,
        @Doc("Class definition manifest information")
        Manifest,
        @Doc("Symbol information")
        Definitions,
        @Doc("Required packages and produces package name / version info")
        Packages,
        @Doc("Load order metadata for the class Loader")
        LoadOrder,
        @Doc("Manifest of all package requirements")
        PackageManifest,
        @Doc("App manifest to be consumed by the v5 microloader")
        AppManifest,
        @Doc("File to file dependency data")
        Dependencies,
        @Doc("List immediate requirements of the selected files")
        RequiredFiles
    }
}
