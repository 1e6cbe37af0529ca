// STAND-IN for the documentation library's base recognizer.
package com.sencha.doxi.processor;

import com.sencha.doxi.Builder;

import java.io.File;

/**
 * STAND-IN: a recognizer that does nothing; it knows the builder of the file it is shown.
 */
public class DefaultRecognizer implements Recognizer {

    public Builder getBuilder() {
        return _builder;
    }

    @Override
    public void setBuilder(Builder builder) {
        _builder = builder;
    }

    @Override
    public void beforeFile(File file, String content, String[] lines) {
    }

    private Builder _builder;
}
