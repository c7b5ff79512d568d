package com.im.commons.progress;

import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Shows short status texts to the user: the one registered in the lookup, else one that logs them.
 */
public abstract class DFStatusDisplayer {

    private static final Logger LOG = Logger.getLogger(DFStatusDisplayer.class.getName());

    public static DFStatusDisplayer getDefault() {
        DFStatusDisplayer displayer = Lookup.getDefault().lookup(DFStatusDisplayer.class);
        // With no displayer registered, a new logging one is made on each call, so texts go to the
        // log at info level.
        return displayer != null ? displayer : new DFStatusDisplayer() {
            @Override
            public void setStatusText(String text) {
                LOG.info(text);
            }
        };
    }

    public abstract void setStatusText(String text);
}
