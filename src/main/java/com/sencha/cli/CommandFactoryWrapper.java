/*
 * Factory that instantiates a command class through its no-argument constructor and attaches it
 * under the factory's own name.
 */
package com.sencha.cli;

import com.sencha.exceptions.ExArg;
import com.sencha.util.NamedObject;

public class CommandFactoryWrapper extends NamedObject implements CommandFactory {
//<editor-fold defaultstate="collapsed" desc="Public Methods">
    public <T extends AbstractCommand> CommandFactoryWrapper(final String name,final Class<T> cls) {
        super(name);
        _class = cls;
    } // <init>()

    /**
     * Any construction or attach failure becomes ExArg naming the class; the original exception is
     * not passed on.
     */
    @Override public AbstractCommand create(final Commands parent) {
        try {
            var ret = (AbstractCommand)_class.newInstance();
            ret.attach(parent,getName());
            return ret;
        } catch(Exception ex) {
            throw new ExArg("Cannot create instance of {0}", _class.getName());
        } // try
    } // create()

    /**
     * Documentation is built anew from the class on each call.
     */
    @Override public Documentation getDocs() { return new Documentation(this,_class); }

    /**
     * True for Commands and any subclass, which tells group classes apart from leaf commands.
     */
    @Override public boolean isCommands() {
        return Commands.class.isAssignableFrom(_class);
    } // isCommands()
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Private Variables">
    private final Class _class;
//</editor-fold>
}
