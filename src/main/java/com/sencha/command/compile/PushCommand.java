package com.sencha.command.compile;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.tools.compiler.CompilerContext;

/**
 * Command used to push the current sourcefile set to a stack. Useful to backup
 * the current state before a significant transformation of the set.  
 */
@Doc("Pushes the current set on to a stack for later pop to restore the current set")
public class PushCommand extends Command{
    public PushCommand(CompilerContext context){
        _context = context;
    }
    
    /**
     * Saves a snapshot of the current set so a later pop command can restore it.
     */
    public void execute(){
        _context.pushSaveSet();
    }
    
    private final CompilerContext _context;
}
