/*
 * Runs the bundled vcdiff executable using the base runner's platform lookup and spawn logic.
 */
package com.sencha.tools.external;

public class VcDiffRunner extends BaseExternalCommandRunner{
    @Override
    protected String getCommandName() { return "vcdiff"; }
}
