/*
 * Tracks a validity flag and an error message for new-type options and reports changes to either
 * as property change events. Subclasses change the values through setValid and setErrorMessage.
 * Each setter updates its field under a shared lock only when the value really differs. It then
 * hands the event to an AWTHandler found in the default Lookup, or fires it on the calling thread
 * when no handler is registered.
 */
package com.beldetia.dif.db.api.item.newtype;

import com.beldetia.dif.db.util.AWTHandler;
import com.im.df.api.support.DFNewTypeOptions;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.openide.util.Lookup;

/**
 * This class handles the property changes - it send them in AWT - and isValid - but it does nothing with those. Call
 * {@link #setValid(boolean)} and {@link #setErrorMessage(String)} to change the values.
 */
public class AbstractNTOImpl implements DFNewTypeOptions {
    private boolean valid;

    private String errorMsg;
    private final PropertyChangeSupport pcs;

    /**
     * Guards valid and errorMsg so that the getters see values written by setters on other
     * threads.
     */
    private final Object lock = new Object();

    public AbstractNTOImpl() {
        // New options start out valid and with no error message.
        valid = true;
        errorMsg = null;
        pcs = new PropertyChangeSupport(this);
    }

    @Override
    public final boolean isValid() {
        synchronized (lock) {
            return valid;
        }
    }

    @Override
    public final String getErrorMessage() {
        synchronized (lock) {
            return errorMsg;
        }
    }

    protected final void setValid(final boolean valid) {
        synchronized (lock) {
            if (this.valid != valid) {
                this.valid = valid;

                // The flag has just flipped, so the old value is passed as !valid; for example,
                // going from true to false fires old true and new false.
                invokeInAWT(new Runnable() {
                    @Override
                    public void run() {
                        firePropertyChange("valid", !valid, valid);
                    }
                });
            }
        }
    }

    private void invokeInAWT(final Runnable r){
        // The handler is looked up on every change rather than cached.
        final AWTHandler handler = Lookup.getDefault().lookup(AWTHandler.class);
        if (handler != null) {
            handler.invokeInAwtOrLater(r);
        } else {
            r.run();
        }
    }

    protected final void setErrorMessage(final String msg) {
        synchronized (lock) {
            final String oldMsg = this.errorMsg;
            // Null-safe inequality test: null to null fires nothing, null to "x" fires, and "x" to
            // null fires.
            if (((oldMsg != null) ?
               (! oldMsg.equals(msg)) :
               (msg != null))) {

                this.errorMsg = msg;

                // oldMsg was captured before the assignment, so the event carries the message that
                // was replaced.
                invokeInAWT(new Runnable() {
                    @Override
                    public void run() {
                        firePropertyChange("errorMessage", oldMsg, msg);
                    }
                });
            }
        }
    }

    public final void addPropertyChangeListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    public final void removePropertyChangeListener(PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(pcl);
    }

    protected final void firePropertyChange(String propName, Object oldValue, Object newValue) {
        pcs.firePropertyChange(propName, oldValue, newValue);
    }
}
