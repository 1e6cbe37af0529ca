/*
 * Splits one CSS file into several output files, each capped at a selector count. When a compiler
 * reference is given and more than one file results, the first file is replaced in the compiler's
 * page model by bundle resources for the remaining files. The attributes set the input file,
 * output directory, file name template and limit, as in the example element.
 */
package com.sencha.ant;

import com.sencha.tools.page.AppJsonBuilder;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.tools.page.Resource;
import com.sencha.tools.splitters.CssFileSplitter;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// <sencha:split-css file="c:/temp/out.css" outdir="c:/temp/css" tpl="bundle-{0}_{1}.css" limit="3000"/>

public class SplitCssTask extends BaseAntTask
{
    public void setFile(String file)
    {
        _inputFile = file;
    }

    public void setOutDir(String dir)
    {
        _outDir = dir;
    }

    public void setTpl(String tpl)
    {
        _outTpl = tpl;
    }

    public void setLimit(int lim)
    {
        _selectorLimit = lim;
    }

    public void setCompilerRefId(String id) {
        _compilerRefId = id;
    }

    @Override
    protected void doExecute()
    {
        CssFileSplitter splitter = new CssFileSplitter(
                new File(_inputFile),
                _outDir,
                _outTpl,
                _selectorLimit);

        // The returned list gives the output files in order, and the first one is treated as the
        // file already present in the page model.
        List<String> files = splitter.split();

        // Without a compiler reference, or with a single output file, the split files are written
        // and nothing else changes.
        if(!StringUtil.isNullOrEmpty(_compilerRefId) && files.size() > 1) {
            CompileTask.CompileToken token = (CompileTask.CompileToken) getProject().getReference(_compilerRefId);
            AppJsonBuilder builder = token.getCompiler().getContext().getAppJsonBuilder();
            PageModelBuilder pageBuilder = builder.getBuilder();
            String target = files.get(0);
            List<Resource> resources = new ArrayList<Resource>();

            // Starting at index 1 skips the target file, so three output files yield two
            // resources.
            for(int x = 1; x < files.size(); x++) {
                Resource r = new Resource();
                r.setPath(files.get(x));
                r.setCanonicalPath(files.get(x));
                r.setRemote(false);
                r.isCss(true);
                r.isBundle(true);
                resources.add(r);
            }

            // The CSS bundle name is cleared only when replaceCss reports that it replaced the
            // target.
            if(pageBuilder.replaceCss(target, resources)) {
                pageBuilder.setCssBundleName(null);
            }
        }
    }

    /**
     * By default each output file holds at most 4095 selectors.
     */
    private int _selectorLimit = 4095;
    private String _inputFile;
    private String _outDir;
    /**
     * Default file name template; CssFileSplitter fills in its two placeholders.
     */
    private String _outTpl =  "{0}_{1}.css";
    private String _compilerRefId;
}
