package com.sencha.tools.compressors;

import com.sencha.command.environment.BuildEnvironment;

import java.io.Writer;
import java.util.Map;

/**
 * Contract shared by all compressors: language levels, options, the build environment and the two
 * compress forms.
 */
public interface Compressor{

    
    /**
     * The target language output level.  Given an input file that uses ES6 features,
     * if this level is ES5, the result will be ES5 compliant, and constructions not available in
     * ES5 may be polyfilled or shimmed.
     * @return The language level
     */
    public JsLanguageLevel getOutputLanguageLevel();
    public void setOutputLanguageLevel(JsLanguageLevel level);
    
    /**
     * The language level of the _input_ (the source).  
     * This indicates what modern javascript, if any will be in the input.
     * If this value is ES5, then the compressor can assume that the input will never
     * use newer features like default parameter values, etc.
     */
    public JsLanguageLevel getInputLanguageLevel();
    public void setInputLanguageLevel(JsLanguageLevel level);
    
    /**
     * Set compressor-specific options
     */
    public void setOptions(Map<String,Object> options);
    
    /**
     * Returns the live map; implementations may change it during compression.
     */
    public Map<String,Object> getOptions();
    
    
    /**
     * Returns a compressed version of the source supplied
     */
    
    public String compress(String input);
    
    /**
     * Writes the compressed form of input to writer instead of returning it.
     */
    public void compress(String input,Writer writer);
    
    
    /**
     * May overwrite options and language levels already set.
     */
    public void setBuildEnvironment(BuildEnvironment buildEnvironment);

    /**
     * Gets a build environment, if present
     */
    public BuildEnvironment getBuildEnvironment();



}
