/*
 * Compiles one markup page and prepares the page's JavaScript for concatenation. MarkupProcessor
 * compiles the input page to the output page, using a fresh temporary folder as its work area. A
 * class path scope is then created over that folder, and the page's script resources are chained
 * as external references so that each one depends on the one before it. If a name was given, the
 * result is stored on CompileCommands for later use. Otherwise, the inherited
 * ConcatenateCommand.execute concatenates the page's dependencies right away into a classes file
 * next to the output page.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.MarkupProcessor;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.MarkupDirectiveProcessor;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.util.FileUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

@Doc("Compiles the content of a page of markup (html, jsp, php, etc)")
public class PageCommand extends ConcatenateCommand {
    /**
     * Configures a markup page action.
     *
     * @param compileCommands the owning compile commands
     */
    public PageCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    /**
     * Sets the name that will be used for the cached page data
     * @param name the name to use for the cached page data
     */
    @Doc("sets a reference name for the page")
    public void setName(String name) {
        this._name = name;
    }

    /**
     * The original source page to process
     *
     * @param filename String: a path to the html page
     */
    @Doc("the html page to process")
    public void setInputFile(String filename) {
        this._inputFile = filename;
    }

    /**
     * Set the name of the processed page
     *
     * @param filename
     *            String: path and file name to store the result
     */
    @Required
    @Doc("the output html page")
    public void setOutputPage(String filename) {
        _outputPage = filename;
    }

    public String getOutputPage() {
        return _outputPage;
    }

    /**
     * Set the name of the processed output file
     *
     * @param filename
     *            String: name of the new js file containing the concatenated
     *            output
     */
    @Doc("the name of the js file containing the concatenated output")
    public void setClassesFile(String filename) {
        this._allClassesFile = filename;
    }

    /**
     * Alias setOutputFile as all-classes-file
     *
     * @param file
     *            the path to the output file
     */
    @Override
    @Alias("all-classes-file")
    public void setOutputFile(String file) {
        super.setOutputFile(file);
    }

    /**
     * Add a script path to inject into the generated markup
     *
     * @param scriptName
     *            String: path to a script.
     */
    @Doc("inject the given script path into the generated markup ahead of the all classes file")
    public void setScripts(String scriptName) {
        // Each call appends, so scripts are injected in the order the options were given.
        // setStylesheets collects stylesheets the same way.
        this._scriptsToAdd.add(scriptName);
    }

    public void setStylesheets(String stylesheets) {
        this._stylesheetsToAdd.add(stylesheets);
    }

    public void execute(@Configures("output-page") String name) {
        try {
            // A non-empty argument overrides any output page set earlier through setOutputPage.
            if (!StringUtil.isNullOrEmpty(name)) {
                setOutputPage(name);
            }
            CompileCommands cmds = getCompileCommands();
            final File baseTemp = cmds.initTempDir();
            // Each run gets its own folder under the shared temp directory, named by a random
            // UUID, so separate page compilations do not share a work area.
            final File temp = new File(baseTemp, UUID.randomUUID().toString());
            // Without a name, the input file's name is used instead. For example, "web/index.html"
            // gives "index.html".
            String pageName = StringUtil.defaultString(_name,(new File(_inputFile)).getName());

            // An existing folder with that name is deleted first, so compilation always starts
            // from an empty folder.
            if (temp.exists()) {
                FileUtil.delete(temp);
            }
            temp.mkdir();

            MarkupProcessor compiler = new MarkupProcessor();
            if (!StringUtil.isNullOrEmpty(_allClassesFile)) {
                compiler.setAllClassesFile(_allClassesFile);
            }

            for (String script : _scriptsToAdd) {
                compiler.addScript(script);
            }
            for (String stylesheet : _stylesheetsToAdd) {
                compiler.addStylesheet(stylesheet);
            }

            _logger.info("Compiling page {}",pageName);
            compiler.compile(_inputFile, getOutputPage(), temp.getAbsolutePath(), pageName);
            CompilerContext context = getCompileCommands().getContext();
            ClassPathScope curr = context.getCurrentScope();

            // Only the first compiled page is used.
            MarkupProcessor.CompiledPage page = compiler.getPages().get(0);
            // Builds a chain of references in which the first script requires "@core" and each
            // later script requires the one before it. For scripts a.js then b.js, the references
            // are a.js => @core and b.js => a.js, which keeps the page's script order.
            String refName = "@core";
            List<ClassPathScope.ExternalReferenceSpec> specs = new ArrayList<ClassPathScope.ExternalReferenceSpec>();
            ClassPathScope pageScope = context.createClassPathScope(temp.getAbsolutePath());
            pageScope.addTagDuringLoad(page.tagName);
            for(MarkupDirectiveProcessor.PageResource res : page.resources){
                // Resources that are not JavaScript add no reference and do not move the chain
                // forward.
                if(res.isJavascript()){
                    ClassPathScope.ExternalReferenceSpec spec = new ClassPathScope.ExternalReferenceSpec();
                    spec.setRefName(refName);
                    spec.setFile(true);
                    // isFile was just set to true, so this always disallows a reference with no
                    // matching files.
                    spec.setAllowNoMatchingFiles(!spec.isFile());
                    spec.setSrcName(res.absolutePath);
                    pageScope.getSourceFile(new File(res.absolutePath));
                    specs.add(spec);
                    refName = spec.getSrcName();
                }
            }
            // All references are added to the page scope in one call after the loop has finished.
            pageScope.addExternalReference(specs.toArray(new ClassPathScope.ExternalReferenceSpec[specs.size()]));

            // A named page is only stored here, and nothing is written for it until it is used
            // later.
            if(!StringUtil.isNullOrEmpty(_name)) {
                CompiledPage compPage = new CompiledPage(_name,pageScope,page);
                getCompileCommands().addNamedPage(_name,compPage);
            }else{
                _logger.debug("no name specified, compiling page immediately");
                // The classes file sits beside the output page. For example, output
                // "build/index.html" and classesFileName "all-classes.js" give
                // "build/all-classes.js".
                File classesFile = new File(new File(getOutputPage()).getParentFile(), page.classesFileName);

                // The page scope is made current so the inherited concatenation works on it.
                // Everything is excluded first, and then the files matching the page's tag,
                // together with their transitive dependencies, are enabled.
                getCompileCommands().getContext().setCurrentScope(pageScope);
                pageScope.excludeAll();
                _logger.debug("enabling all dependencies for tag '{}'", page.tagName);
                pageScope.enableTransitiveDependencies(new TagFilter(page.tagName));

                super.execute(classesFile.getAbsolutePath());
                // The previously current scope is restored after the concatenation returns.
                getCompileCommands().getContext().setCurrentScope(curr);
            }
        } catch (Exception e) {
            // Any failure is logged with its message and rethrown wrapped in ExBuild.
            _logger.error("Error executing page compilation {}",e.getMessage());
            throw new ExBuild(e).raise();
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _inputFile;
    private String _allClassesFile;
    private String _name;
    private List<String> _scriptsToAdd = new ArrayList<String>();
    private List<String> _stylesheetsToAdd = new ArrayList<String>();
    private String _outputPage;
}
