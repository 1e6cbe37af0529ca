package com.sencha.command.compile;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.tools.compiler.CompilerContext;

/**
 * Command used to restore the current sourcefile set to the most recently
 * pushed set from the stack.
 */
@Doc("Pops the current set back to the most recently pushed set from the stack")
public class PopCommand extends Command{
    public PopCommand(CompilerContext context){
        _context = context;
    }
    
    /**
     * Replaces the current set with the most recently pushed one. Each pop should match an earlier
     * push.
     */
    public void execute(){
        _context.popSaveSet();
    }
    
    private final CompilerContext _context;
}
