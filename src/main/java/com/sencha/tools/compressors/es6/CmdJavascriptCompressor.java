/*
 * Minifies JavaScript: transpiles the source if the levels require it, parses it into a tree,
 * applies each transform in list order, then prints compact source without comments. A
 * "renameFunctions" option controls whether the renamer keeps function names.
 */
package com.sencha.tools.compressors.es6;

import com.sencha.exceptions.BasicException;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.SourceBuilder;
import com.sencha.tools.compiler.ast.js.RootNode;
import com.sencha.tools.compressors.BaseCompressor;
import com.sencha.util.Converter;
import com.sencha.util.StringBuilderWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CmdJavascriptCompressor extends BaseCompressor{

    private VariableRenamer _renamer = new VariableRenamer();
    private BooleanCompressor _booleanCompressor = new BooleanCompressor();
    /**
     * Fields initialize in textual order, so both transforms exist when this list is filled;
     * renaming runs before boolean rewriting.
     */
    private List<CompressorTransform> _transforms = new ArrayList<CompressorTransform>(){
        {
            add(_renamer);
            add(_booleanCompressor);
        }
    }; 
    
    
    
    
    
    @Override
    public String compress(String data) {
        StringBuilderWriter writer = new StringBuilderWriter();
        this.compress(data, writer);
        
        return writer.getBuilder().toString();
    }

    @Override
    public void compress(String data, Writer writer) {
  String renameFnKey = "renameFunctions";
  
        Map<String, Object> options = getOptions();
        
        if(options.containsKey(renameFnKey)){
            // A value of false keeps function names; the key is removed from the live options map,
            // so later calls keep this renamer setting.
            boolean preserve = !Converter.convert(options.get(renameFnKey),Boolean.class);
            _renamer.setKeepFunctionNames(preserve);
            options.remove(renameFnKey);
        }
        
        // Transpiling happens first, so the tree is parsed at the output level.
        data = doJsTranspile(data);
        
        

        
      RootNode node = AstUtil.parse(data, null, AstUtil.getDefaultEnvirons(), getOutputLanguageLevel());

      for(CompressorTransform transform : _transforms){
          transform.compress(node);
      }
      
      SourceBuilder sb = new SourceBuilder();
      sb.setPretty(false);
      sb.setStripComments(true);
      if(options.containsKey("wrapLines")){
          // The option value is converted to an Integer before being passed on.
          sb.setWrapLines(Converter.convert(options.get("wrapLines"), Integer.class));
      }
      
      if(_buildEnvironment != null){
          sb.setUnicodeEscapes(_buildEnvironment.getUnicodeEscapes());
      }
      
      
      try {
        writer.write(sb.print(node));
      } catch (IOException e) {
        // IOException from the writer is rethrown through BasicException.raise.
        throw BasicException.raise(e);
      }
    }

    
}
