/*
 * Ant task that runs one JavaScript source through the jsb statement Parser and writes the result.
 * doPreprocess gets the option map and both paths, configures a new Parser with those options and
 * the directive-tag flag, then reads the whole source, parses it and writes it out in one pass.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;

import java.util.Map;

import org.slf4j.Logger;

public class JsPreprocessorTask extends BasePreprocessorTask
{
    public void setIncludeDirectiveTags(boolean enable) {
        _includeDirectiveTags = enable;
    }

    public boolean getIncludeDirectiveTags() {
        return _includeDirectiveTags;
    }

    @Override
    protected void doPreprocess(Map<String,Object> options, String fromFile, String toFile)
    {
        fromFile = PathUtil.normalizePathCharacters(fromFile);
        toFile = PathUtil.normalizePathCharacters(toFile);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Preprocessing js file {} to {}", fromFile, toFile);
        }

        Parser p = new Parser();

        p.setIncludeDirectiveTags( _includeDirectiveTags );
        p.setParams(options);

        String data = FileUtil.readUnicodeFile(fromFile);

        data = p.parse(data);

        FileUtil.writeFile(toFile, data);

    }

    /**
     * Defaults to true, so the Parser includes directive tags unless the build sets this attribute
     * to false.
     */
    protected boolean _includeDirectiveTags = true;
    private static final Logger _logger = SenchaLogManager.getLogger();
}
