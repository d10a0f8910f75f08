/*
 * Lists the foreign key actions; each constant holds its SQL wording, with a space in place of any
 * underscore, and toString returns that wording.
 */
package com.norvevan.orm.annotations;

import proguard.annotation.Keep;

@Keep
public enum ForeignKeyAction {
    //SQL labels for actions
    @Keep NO_ACTION("NO ACTION"),
    @Keep RESTRICT("RESTRICT"),
    @Keep SET_NULL ("SET NULL"),
    @Keep SET_DEFAULT("SET DEFAULT"),
    @Keep CASCADE("CASCADE") ;

    public final String label ;
    ForeignKeyAction (String lbl) {
        label = lbl ;
    }

    @Override
    public String toString() {
        return label;
    }
}
