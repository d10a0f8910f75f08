// Stand-in for MPAndroidChart's Description: only its enabled flag.
package com.github.mikephil.charting.components;

public class Description {

    /**
     * Never read; the library draws an enabled description, but this stub's chart never does.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
