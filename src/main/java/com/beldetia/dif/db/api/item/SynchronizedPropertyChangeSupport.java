/*
 * Keeps a listener list guarded by its own monitor. Firing copies the list under the lock and
 * calls the listeners outside it, so a listener may add or remove listeners during dispatch
 * without affecting the event in progress. When FINE logging is on, each added listener is also
 * recorded under the text of the call stack that added it. A message is logged once more than ten
 * listeners come from the same stack. The constructor's source argument is not used; events are
 * passed on as given.
 */
package com.beldetia.dif.db.api.item;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SynchronizedPropertyChangeSupport {

    private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

    private static final Logger LOGGER = Logger.getLogger(SynchronizedPropertyChangeSupport.class.getName());

    /**
     * Created on first use and only accessed while holding the listeners lock.
     */
    private Map<String, List<PropertyChangeListener>> stackTraces;

    public SynchronizedPropertyChangeSupport(Object source) {

    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        synchronized (listeners) {
            if (LOGGER.isLoggable(Level.FINE)) {
                String stackTrace = getStackTrace();
                List<PropertyChangeListener> list = getStackTraces().get(stackTrace);
                if (list == null) {
                    list = new ArrayList<PropertyChangeListener>();
                    getStackTraces().put(stackTrace, list);
                }
                list.add(l);
                // Example: the eleventh listener added from an identical stack logs the message,
                // and so does every later one.
                if (list.size() > 10) {
                    LOGGER.log(Level.FINE, "MemoryLeak: {0}", stackTrace);
                }
            }

            listeners.add(l);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        synchronized (listeners) {
            // Removes only the first equal entry, so a listener added twice must be removed twice.
            listeners.remove(l);
            if (LOGGER.isLoggable(Level.FINE)) {
                // Listeners added while FINE was off were never recorded, so there is nothing to
                // clear for them.
                for (List<PropertyChangeListener> list : getStackTraces().values()) {
                    list.remove(l);
                }
            }

        }
    }

    public void firePropertyChange(PropertyChangeEvent evt) {
        List<PropertyChangeListener> copy;
        synchronized (listeners) {
            copy = new ArrayList(listeners);
        }
        // A listener that throws stops delivery to the listeners after it, and the exception
        // reaches the caller.
        for (PropertyChangeListener l : copy) {
            l.propertyChange(evt);
        }
    }

    private String getStackTrace() {
        try {
            // Throwing and catching captures the current call stack as text, which is used as the
            // key that groups registrations.
            throw new Exception("Stacktrace");
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
    }

    private Map<String, List<PropertyChangeListener>> getStackTraces() {
        if (stackTraces == null) {
            stackTraces = new HashMap<String, List<PropertyChangeListener>>();
        }
        return stackTraces;

    }
}
