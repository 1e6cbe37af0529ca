/*
 * Feeds the base generator the metadata that RequiredFileMetadata loads for the compiler context
 * and this generator's base path.
 */
package com.sencha.tools.compiler.builder.metadata;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.app.RequiredFileMetadata;

public class RequiredFileGenerator extends BaseMetadataGenerator {    
    
    @Override
    protected Object getData(CompilerContext context) {
        return RequiredFileMetadata.load(context, getBasePath());
    }
    
}
