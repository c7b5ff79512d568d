package com.im.df.api.dml;

import java.beans.ConstructorProperties;

/**
 * What a python script item stores: the script and the id of the view it belongs to.
 */
public final class DFPythonScriptContent {

    private final String viewId;
    /**
     * Not final: the script text can be edited, while the view it belongs to stays fixed.
     */
    private String script;

    @ConstructorProperties({"viewId", "script"})
    public DFPythonScriptContent(String viewId, String script) {
        this.viewId = viewId;
        this.script = script;
    }

    public String getViewId() {
        return viewId;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
