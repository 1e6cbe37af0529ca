/*
 * Holds the settings shared by compressors: input and output language levels, an options map, a
 * build environment and an optional transpile override. setBuildEnvironment seeds options, both
 * levels and any "compressor.polyfills" value from the environment. shouldTranspile uses the
 * override when set, otherwise compares the two levels. doJsTranspile hands the source to a
 * transpile-only ClosureCompressor that receives these settings through copySettings.
 */
package com.sencha.tools.compressors;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.tools.compressors.closure.ClosureCompressor;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseCompressor implements Compressor{

        protected JsLanguageLevel _outputLevel = JsLanguageLevel.ES5;
        protected JsLanguageLevel _inputLevel = JsLanguageLevel.NEXT;
        /**
         * setOptions merges into this map, so earlier keys survive unless overwritten; getOptions
         * returns this live map, so callers that remove keys change it.
         */
        protected Map<String,Object> _options =new HashMap<String,Object>(); 
        protected BuildEnvironment _buildEnvironment;
        /**
         * Null means the decision comes from comparing language levels.
         */
        private Boolean _enableTranspile = null;



    public JsLanguageLevel getOutputLanguageLevel(){
        // Only a level explicitly set to null is filled from the environment, since the field
        // starts as ES5.
        if(_outputLevel == null && _buildEnvironment != null){
            _outputLevel = _buildEnvironment.getOutputLanguageLevel();
        }
        return _outputLevel;
    }
    
    public void setOutputLanguageLevel(JsLanguageLevel level){
        _outputLevel = level;
    }
    
    public JsLanguageLevel getInputLanguageLevel(){
        if(_inputLevel == null && _buildEnvironment != null){
            _inputLevel = _buildEnvironment.getInputLanguageLevel();
        }
        return _inputLevel;
    }
    
    public void setInputLanguageLevel(JsLanguageLevel level){
        _inputLevel = level;
    }
    
    public void setOptions(Map<String,Object> options){
        this._options.putAll(options);
    }
    
    public Map<String,Object> getOptions(){
        return this._options;
    }
    
    public BuildEnvironment getBuildEnvironment(){
        return _buildEnvironment;
    }

    public void setBuildEnvironment(BuildEnvironment buildEnvironment){
        _buildEnvironment = buildEnvironment;
        if(_buildEnvironment != null){
            // Any exception is swallowed, so steps after a failing one are skipped while earlier
            // ones stay applied.
            try {
                setOptions(buildEnvironment.getPageModel().getCompressorOptions());
                setInputLanguageLevel(buildEnvironment.getInputLanguageLevel());
                setOutputLanguageLevel(buildEnvironment.getOutputLanguageLevel());
                Object polyfills = _buildEnvironment.getConfigProperty("compressor.polyfills");
                // Put after the page-model options, so this value replaces any "polyfills" key
                // they carried.
                if(polyfills != null){
                    this._options.put("polyfills", polyfills);
                }
            } catch (Exception e) {
            }
        }

    }


    /**
     * Whether the settings require transpiling
     */
    public boolean shouldTranspile(){
        if(_enableTranspile==null){
            JsLanguageLevel out = getOutputLanguageLevel();
            JsLanguageLevel in = getInputLanguageLevel();
            // With the defaults, NEXT input always transpiles; ES6 input to ES5 output gives
            // ordinal 3 > 1, so true.
            return in.shouldTranspile(out);
        }
        return _enableTranspile;
    }


    public void copySettings(BaseCompressor from){
        // Environment settings load first, then the source's options and raw level fields override
        // them; the transpile override is not copied.
        this.setBuildEnvironment(from._buildEnvironment);
        this.setOptions(from.getOptions());
        this.setInputLanguageLevel(from._inputLevel);
        this.setOutputLanguageLevel(from._outputLevel);
    }
    

    public String doJsTranspile(String srcData){
        // When no transpile is needed, the input string is returned unchanged.
        if(shouldTranspile()){
            ClosureCompressor comp = new ClosureCompressor();
            comp.copySettings(this);
            comp.setTranspileOnly(true);
            srcData = comp.compress(srcData);
        }
        return srcData;
    }


    public Boolean getEnableTranspile() {
        return _enableTranspile;
    }


    public void setEnableTranspile(Boolean enableTranspile) {
        this._enableTranspile = enableTranspile;
    }





}
