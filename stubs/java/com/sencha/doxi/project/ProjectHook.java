// STAND-IN for the documentation library's project hook.
package com.sencha.doxi.project;

import com.sencha.doxi.Builder;

/**
 * STAND-IN: told of each builder the project creates and of each output before it is written.
 */
public interface ProjectHook {

    void builderCreated(Builder builder);

    void beforeOutput(Output output);

    /** STAND-IN: a hook that does nothing. */
    class Default implements ProjectHook {
        @Override
        public void builderCreated(Builder builder) {
        }

        @Override
        public void beforeOutput(Output output) {
        }
    }
}
