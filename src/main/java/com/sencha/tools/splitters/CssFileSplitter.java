/*
 * Splits a CSS file on disk into several files when its selector count passes a limit. It writes
 * the parts plus a main file that imports them. The constructors fill in defaults: a limit of
 * 4095, the name template "{0}_{1}.css" and an output directory beside the input. split reads the
 * file and hands the text to CssSplitter. It then writes either the parts and an import file or a
 * single copy of the input, and returns the written paths.
 */
package com.sencha.tools.splitters;

import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CssFileSplitter
{
    private File _inputFile;
    private String _inputFileName;
    private String _outputPath;
    private String _fileNameTemplate;
    private int _selectorCount;

    public CssFileSplitter(File inFile, String outpath, String tpl, int selCount)
    {
        _inputFile = inFile;
        _outputPath = PathUtil.getCanonicalPath(outpath);
        // Every ".css" occurrence is removed, so "theme.css" becomes "theme", the base for both
        // the part names and the main file.
        _inputFileName = inFile.getName().replace(".css", "");
        _fileNameTemplate = tpl;
        _selectorCount = selCount;
    }

    public CssFileSplitter(File inFile, String outpath, String tpl)
    {
        this(inFile, outpath, tpl, 4095);
    }

    public CssFileSplitter(File inFile, String outpath)
    {
        this(inFile, outpath, "{0}_{1}.css");
    }

    public CssFileSplitter(String path, String outpath)
    {
        this(PathUtil.getCanonicalFile(path), outpath);
    }

    public CssFileSplitter(String path)
    {
        this(PathUtil.getCanonicalFile(path), PathUtil.getCanonicalFile(path).getParentFile().getAbsolutePath());
    }

    public List<String> split()
    {
        String cssContent = FileUtil.readUnicodeFile(_inputFile);
        CssSplitter splitter = new CssSplitter(_selectorCount);
        List<String> files = splitter.split(cssContent);
        List<String> fileNames = new ArrayList<String>();
        // CssSplitter returns an empty list when no split is needed, so zero or one part falls to
        // the else branch, which writes the original content unchanged.
        if (files.size() > 1)
        {
            StringBuilder newCssFile = new StringBuilder();
            for (int i = 0; i < files.size(); i++)
            {
                // With the default template, the third part of "theme.css" is named
                // "theme_03.css", since the index is zero-padded to two digits.
                String outFileName = StringUtil.formatTemplate(_fileNameTemplate, _inputFileName, StringUtil.formatString("%02d", (i + 1)));
                String outFilePath = PathUtil.join(_outputPath, outFileName);
                FileUtil.writeFile(outFilePath, files.get(i));
                fileNames.add(outFilePath);
                newCssFile.append(StringUtil.formatTemplate("@import ''{0}'';", outFileName)).append(StringUtil.NewLine);
            }

            String outMainFile = _inputFileName + ".css";
            String outMainPath = PathUtil.join(_outputPath, outMainFile);
            FileUtil.writeFile(outMainPath, newCssFile.toString());
            // The main file goes first in the returned list, ahead of the part paths.
            fileNames.add(0, outMainPath);
        }
        else
        {
            String outFileName = PathUtil.join(_outputPath, _inputFileName + ".css");
            FileUtil.writeFile(outFileName, cssContent);
            fileNames.add(outFileName);
        }
        return fileNames;
    }
}
