/*
 * Compiles markup pages: each page is parsed by a MarkupDirectiveProcessor, its resources are
 * moved to a temp directory, and the rewritten markup is written out. Scripts, stylesheets and the
 * classes file must be registered before compile, because each compile copies them into a fresh
 * processor. Every call to compile records a CompiledPage, reachable through getPages.
 * extractResources writes inline content to files and can also write a generated entry script of
 * @tag and @require lines that points at every local resource.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.MarkupDirectiveProcessor;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class MarkupProcessor {
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * Static, so numbering of generated entry scripts is shared by all instances and threads.
     */
    private static final AtomicInteger _scriptCounter = new AtomicInteger();
    
    /**
     * Per-page record filled in by compile. outputPath is set only after the markup file has been
     * written.
     */
    public class CompiledPage {

        public String name;
        public UUID uuid;
        public String originalPath;
        public String outputPath;
        public String tempDir;
        public String tagName;
        public List<MarkupDirectiveProcessor.PageResource> resources = new ArrayList<>();
        public String classesFileName;
        public boolean requiresBootstrap = false;
    }
    
    private List<CompiledPage> _pages = new ArrayList<CompiledPage>();
    private List<String> _scriptsToAdd = new ArrayList<String>();
    private List<String> _stylesheetsToAdd = new ArrayList<String>();
    private String _classesFile;
   
    public List<CompiledPage> getPages() {
        return _pages;
    }
    
    public void setAllClassesFile(String file) {
        this._classesFile = file;
    }
    
    public void addScript(String scriptPath) {
        _scriptsToAdd.add (scriptPath);
    }
    
    public void addStylesheet(String stylesheet) {
        _stylesheetsToAdd.add(stylesheet);
    }
    
    /**
     * With no tag name, the canonical input path is used, so the page tag becomes "page-" followed
     * by that path. With "index" it is "page-index".
     */
    public void compile(String inputMarkupFile, String outputMarkupFile, String tempPath, String tagName) {
        MarkupDirectiveProcessor proc = new MarkupDirectiveProcessor();
            
        if (!StringUtil.isNullOrEmpty(_classesFile)) {
            proc.setClassesFileName(_classesFile);
        }
        for (String script: _scriptsToAdd) {
            proc.addScript(script);
        }
        for (String stylesheet: _stylesheetsToAdd) {
            proc.addStylesheet(stylesheet);
        }
        if (StringUtil.isNullOrEmpty(tagName)) {
            tagName = PathUtil.getCanonicalPath(inputMarkupFile);
        }
        
        UUID pageId = UUID.randomUUID();
        CompiledPage page = new CompiledPage();
        page.uuid = pageId;
        page.originalPath = PathUtil.getCanonicalPath(inputMarkupFile);
        page.tempDir = tempPath;
        page.tagName = "page-" + tagName;
        _pages.add(page);
        
        String data = FileUtil.readFile(inputMarkupFile);
        String parsedContent = proc.parse(data);
        File inFile = PathUtil.getCanonicalFile(inputMarkupFile);
        File inDir = inFile.getParentFile();
        
        File outFile = new File(outputMarkupFile);
        
        page.classesFileName = proc.getClassesFileName();
        page.requiresBootstrap = proc.getBoostrapDetected();
            
        String inputPath = PathUtil.getCanonicalPath(inDir);
        // Resource paths are resolved against the input file's directory. The entry script is
        // always generated here, and it is also the last resource added to the page.
        List<MarkupDirectiveProcessor.PageResource> resources = extractResources(inputPath, proc.getResources(), tempPath, page.tagName, true);
        
        for (MarkupDirectiveProcessor.PageResource res: resources) {
            page.resources.add(res);
        }
            
        _logger.info("writing html file output to {}", outFile.getAbsolutePath());
        FileUtil.writeFile (outFile, parsedContent);
        page.outputPath = outFile.getAbsolutePath();
    }
    
    /**
     * Uses the same steps but writes no entry script. It still takes a counter value.
     */
    public static List<MarkupDirectiveProcessor.PageResource> extractResources(String inputPath, List<MarkupDirectiveProcessor.PageResource> resources, String outputPath, String tagName) {
        return extractResources(inputPath, resources, outputPath, tagName, false);
    }
    
    /**
     * Inline resources (non-empty data) are written to outputPath as name plus ".js" or ".css",
     * and their path becomes relative to inputPath. Other resources keep their name as the path
     * and, unless remote, are resolved under inputPath. The returned list is a copy, but it holds
     * the same resource objects, which are updated in place.
     */
    public static List<MarkupDirectiveProcessor.PageResource> extractResources(String inputPath, List<MarkupDirectiveProcessor.PageResource> resources, String outputPath, String tagName, boolean generateMasterEntry) {
        List<MarkupDirectiveProcessor.PageResource> outResources = CollectionUtil.copy(resources);
        // getAndIncrement followed by the pre-increment below means the first call names its
        // script "script-file-1.js", the next "script-file-2.js", and so on.
        int scriptCount = _scriptCounter.getAndIncrement();
        StringBuilder newContent = new StringBuilder();
        // add the @tag directive to our new entry
        newContent.append(StringUtil.formatString("// @tag %s", tagName)).append(StringUtil.NewLine);
        
        for (MarkupDirectiveProcessor.PageResource res: outResources) {
            if (!StringUtil.isNullOrEmpty (res.data)) {
                String extension = res.isJavascript() ? ".js" : ".css";
                String fileNameTemplate = "%s%s";
                String newFileName = StringUtil.formatString(fileNameTemplate, res.name, extension);
                File newFile = new File(outputPath, newFileName);
                FileUtil.writeFile(newFile, res.data);
                
                res.path = PathUtil.getRelativePath(inputPath, PathUtil.getCanonicalPath(newFile));
                res.absolutePath = PathUtil.getCanonicalPath(newFile);
            } else {
                File newFile = new File(inputPath, res.name);
                res.path = res.name;
                if (PathUtil.isRemote(res.path)) {
                    res.absolutePath = res.path;
                } else {
                    res.absolutePath = PathUtil.getCanonicalPath(newFile);
                }
            }
            
            // lets make things consistent
            if (res.path.endsWith(File.separator)) {
                // Trims a trailing separator, so "lib/" becomes "lib".
                res.path = res.path.substring(0, res.path.length() - File.separator.length());
            }
            // skip remote library files.
            if (!PathUtil.isRemote(res.path)) {
                // Each @require path is relative to outputPath, where the entry script is written,
                // and uses Unix separators so it reads the same on every platform.
                String masterRelPath = PathUtil.getRelativePath(outputPath, res.absolutePath);
                masterRelPath = PathUtil.convertPathCharsToUnix(masterRelPath);
                newContent.append(StringUtil.formatString("// @require %s", masterRelPath)).append(StringUtil.NewLine);
            }
        }
        
        // should be false by default
        if (generateMasterEntry) {
            // now write out the "compiled page entry" file.
            File scriptFile = new File(outputPath, "script-file-" + ++scriptCount + ".js");
            // The entry script is added to the returned list as a resource whose path is absolute,
            // unlike the relative paths of the resources above.
            MarkupDirectiveProcessor.PageResource pageRes = new MarkupDirectiveProcessor.PageResource();
            pageRes.name = scriptFile.getName();
            pageRes.path = scriptFile.getAbsolutePath();
            pageRes.absolutePath = scriptFile.getAbsolutePath();
            pageRes.data = newContent.toString();
            outResources.add(pageRes);

            _logger.debug("writing script output to {}", pageRes.absolutePath);
            FileUtil.writeFile(pageRes.absolutePath, pageRes.data);
        }
        return outResources;
    }
}
