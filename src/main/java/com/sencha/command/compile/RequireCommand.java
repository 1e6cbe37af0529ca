package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

@Doc("Adds external file to file reference information to the js compile context")
public class RequireCommand extends BaseCompileCommand{
    public RequireCommand(CompileCommands parent) {
        super(parent);
    }
    
    /**
     * The set of files (class, @tag, or file) on which to add the requirement.
     */
    @Required
    @Doc("The set of files (class, @tag, or file) on which to add the requirement.")
    public void setSourceName(String name) {
        this._srcName = name;
    }

    /**
     * The name being required by the files denoted by the -source argument.
     */
    @Required
    @Doc("The name being required by the files denoted by the -source argument.")
    public void setRequires(String req) {
        this._ref = req;
    }
    
    /**
     * Indicates that this require is only a 'uses' level requirement.
     */
    @Doc("Indicates that this reference is a 'uses' level reference.")
    public void setUses(boolean enable){
        _uses = enable;
    }

    /**
     * Indicates that the name of the selected file is not a class to be cross
     * referenced, but instead a file path to be read as a regular resource.
     *
     * @param enable boolean
     */
    @Doc("Indicates that the name specified by the -source argument is a single file path.")
    public void setFileName(boolean enable) {
        _isFileName = enable;
    }
    
    /**
     * Allows this requirement to produce no resulting file-to-file dependencies 
     */
    @Doc("Allows this requirement to produce no resulting file-to-file dependencies")
    public void setAllowUnmetDependencies(boolean enable){
        _allowUnmetDependencies = enable;
    }

    public void setScopeName(String scopeName){
        _scopeName = scopeName;
    }

    /**
     * Adds a reference from the source files to the required name, in the named scope if one is
     * given, otherwise in the current scope.
     */
    public void execute() {
        CompilerContext context = getCompileCommands().getContext();
        ClassPathScope scope = context.getCurrentScope();
        if(!StringUtil.isNullOrEmpty(_scopeName)){
            scope = context.findScope(_scopeName);
        }
        String fullName = _srcName;
        // When the file-name flag was never set, a name ending in ".js" is treated as a file path.
        boolean isFile = _isFileName == null ? _srcName.endsWith(".js") : _isFileName;
        if(isFile){
            // File paths are canonicalized so they match source files by absolute path.
            fullName = PathUtil.getCanonicalPath(_srcName);
        }
        ClassPathScope.ExternalReferenceSpec ref = new ClassPathScope.ExternalReferenceSpec();

        ref.setSrcName(fullName);
        ref.setRefName(_ref);
        ref.setUses(_uses);
        ref.setFile(isFile);
        ref.setAllowNoMatchingFiles(_allowUnmetDependencies);
        _logger.debug("Adding external reference : {} => {}",ref.getSrcName(),ref.getRefName());
        _logger.debug("adding external reference to scope {}", scope.getIdentifier());
        scope.addExternalReference(ref);
        // References are reprocessed on the scope that received the reference.
        scope.reProcessReferences();
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _ref;
    private String _srcName;
    private boolean _uses, _allowUnmetDependencies;
    /**
     * Null means "not specified", which lets execute fall back to the ".js" suffix check.
     */
    private Boolean _isFileName = null;
    private String _scopeName;
}
