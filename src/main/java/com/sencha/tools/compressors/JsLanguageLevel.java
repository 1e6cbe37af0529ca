package com.sencha.tools.compressors;

import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.parsing.parser.Parser;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.logging.SenchaLogManager;

import org.slf4j.Logger;

/**
 * JavaScript language levels. The declaration order is significant: shouldTranspile compares
 * ordinals, so new levels must be inserted in ascending age order.
 */
public enum JsLanguageLevel {
    
    @Doc("ECMAScript 3 language level")
    ES3,
    @Doc("ECMAScript 5 language level")
    ES5,
    @Private
    ES5_STRICT,
    @Doc("ECMAScript 6 language level (2015)")
    ES6,
    @Private
    ES6_STRICT,
    
    @Doc("ECMAScript 7 language level (2016)")
    ES7,
    @Doc("ECMAScript 8 language level (2017)")
    ES8,
    @Doc("ECMAScript Next (or ES.Next) language level")
    NEXT,
    @Doc("An output language level that matches the input level (disable transpiler)")
    ANY
    ;
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    private Parser.Config _closureParserConfig;
    
    /**
     * Maps to the Closure language mode. Strict variants map to their base mode; ANY maps to
     * NO_TRANSPILE.
     */
    public CompilerOptions.LanguageMode getClosureLanguageMode(){

        
        switch(this){
        case ES3:
            return CompilerOptions.LanguageMode.ECMASCRIPT3;
        case ES5:
        case ES5_STRICT:
            return CompilerOptions.LanguageMode.ECMASCRIPT5;
        case ES6:
        case ES6_STRICT:
            return CompilerOptions.LanguageMode.ECMASCRIPT_2015;
        case ES7:
            return CompilerOptions.LanguageMode.ECMASCRIPT_2016;
        case ES8:
            return CompilerOptions.LanguageMode.ECMASCRIPT_2017;
        case NEXT:
            return CompilerOptions.LanguageMode.ECMASCRIPT_NEXT;
            
        default:
            return CompilerOptions.LanguageMode.NO_TRANSPILE;
        }
        
    }

    /**
     * WRT to closure compiler, is this language level need to be transpiled or can it be over-ridden by the transpiler
     * for a newer target?
     */
    public boolean needsTranspile(){
        //Transpiler may take over lower version transpile like ES3 or ES5 when the 
        //desired output is ES6 or greater
        return this == ES3 || this == ES5;
    }
    
    
    /**
     * Determines if a language construct annotated at this language level
     * needs to be transpiled to the output level.
     */
    public boolean shouldTranspile(JsLanguageLevel output){
        
        // Strict variants are reduced first so that ES5_STRICT compares equal to ES5. For example,
        // ES6 input with ES5 output gives ordinal 3 > 1, so it transpiles.
        output = output.reduce();
        
        JsLanguageLevel reduced = this.reduce();
        
        switch(reduced){
        // NEXT input always transpiles, even when the output level is NEXT or ANY.
        case NEXT:
            return true;
        }
        
        return reduced.ordinal() > output.ordinal();

        
    }
    
    
    /**
     * The parser has no ES8 mode of its own; ES8, NEXT and ANY all fall to ES8_OR_GREATER.
     */
    public Parser.Config.Mode getClosureParserConfigMode(){
        switch(this){
            case ES3:
                return Parser.Config.Mode.ES3;
            case ES5:
            case ES5_STRICT:
                return Parser.Config.Mode.ES5;
            case ES6:
            case ES6_STRICT:
                return Parser.Config.Mode.ES6_OR_ES7;
            case ES7:
                return Parser.Config.Mode.ES6_OR_ES7;
            default:
                return Parser.Config.Mode.ES8_OR_GREATER;
        }
        
    }
    
    public boolean isStrict(){
        return false;
    }
    
    /**
     * The parser config is created lazily and cached per constant. It is synchronized because enum
     * constants are shared across threads.
     */
    public synchronized Parser.Config getClosureParserConfig(){

        if(_closureParserConfig == null){
            _closureParserConfig = new Parser.Config(getClosureParserConfigMode(),this.isStrict());
        }
        return _closureParserConfig;
    }

    
    /**
     * Every level other than ES3, ES5 and ES5_STRICT counts as ES6 or greater, including ANY.
     */
    public boolean isES6orGreater(){
        switch(this){
        case ES3:
        case ES5:
        case ES5_STRICT:
            return false;
        }
        return true;
    }
    
    /**
     * Some language levels have strict mode.  If you need to simply know the base level, use this to normalize
     */
    
    public JsLanguageLevel reduce(){
        if(this == ES5_STRICT){
            return JsLanguageLevel.ES5;
        }
        
        if(this == ES6_STRICT){
            return JsLanguageLevel.ES6;
        }
        return this;
    }
    

}
