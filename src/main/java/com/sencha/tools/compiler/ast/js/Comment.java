package com.sencha.tools.compiler.ast.js;

import com.sencha.tools.compiler.meta.Note;

/**
 * The base class for all types of comments supported by Ecmascript.
 * 
 */
public abstract class Comment extends ValueLiteral {

    private Note _note;

    /**
     * The Note is created lazily and cached on first access, so getNote never returns null unless
     * setNote stores null.
     */
    public Note getNote() {
        if(_note==null) {
            this._note = new Note(this);
        }
        return _note;
    }


    public void setNote(Note _note) {
        this._note = _note;
    }

}
