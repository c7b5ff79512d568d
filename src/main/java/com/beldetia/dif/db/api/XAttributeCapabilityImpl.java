/*
 * Holds an item's extended attributes as string pairs in a map guarded by a read-write lock.
 * setXAttributes replaces the whole map directly, while putXAttribute and clearXAttribute require
 * a valid environment lock and, only when the stored value would change, hand the change to an
 * updater from DBItemAccessor after a DDL lock check. Reads return one value or an immutable
 * snapshot.
 */
package com.beldetia.dif.db.api;

import com.beldetia.dif.db.accessor.DBItemAccessor;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.XAttributeCapability;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;

public final class XAttributeCapabilityImpl implements XAttributeCapability {

    @GuardedBy("rwl") private final Map<String, String> xAttributes;
    @GuardedBy("rwl") private final DBItemAbstractImpl item;

    public XAttributeCapabilityImpl(final DBItemAbstractImpl item) {
        this.xAttributes = new HashMap<String, String>();
        this.item = item;
    }

    private final ReentrantReadWriteLock rwl =  new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock rl = rwl.readLock();
    private final ReentrantReadWriteLock.WriteLock wl = rwl.writeLock();

    public boolean setXAttributes(final Map<String, String> attrs) {
        Preconditions.checkNotNull(attrs, "attrs");
        wl.lock();
        try {
            // Null keys or values are dropped before comparing, so {a=1, b=null} against a current
            // {a=1} is unchanged and returns false.
            final Map<String, String> filteredAttrs = Maps.filterEntries(attrs, notNull());
            final boolean theSame = xAttributes.equals(filteredAttrs);
            if (!theSame) {
                xAttributes.clear();
                xAttributes.putAll(filteredAttrs);
            }
            return !theSame;
        } finally {
            wl.unlock();
        }
    }

     public Map<String, String> getXAttributes() {
        rl.lock();
        try {
            // Copied under the read lock, so callers iterate a snapshot unaffected by later
            // writes.
            return ImmutableMap.copyOf(xAttributes);
        } finally {
            rl.unlock();
        }
    }

    public void putXAttribute(final String key, final String value, final DFEnvironmentRW env) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(value, "value");
        Preconditions.checkNotNull(env, "env");
        Preconditions.checkArgument(env.getLock().isValid(), "Invalid environment lock: %s", env.getLock());

        putOrClear(key, value, env);
    }

    @Override
    public String getXAttribute(final String key) {
        Preconditions.checkNotNull(key, "key");
        rl.lock();
        try {
            return xAttributes.get(key);
        } finally {
            rl.unlock();
        }
    }

    public void clearXAttribute(final String key, final DFEnvironmentRW env) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(env, "env");
        Preconditions.checkArgument(env.getLock().isValid(), "Invalid environment lock: %s", env.getLock());

        putOrClear(key, null, env);
    }

    public void dump(final StringBuilder sb) {
        // Appends from a snapshot without holding the lock, giving e.g. xAttrs[a=1,b=2] in the
        // map's iteration order.
        final Map<String, String> attrs = getXAttributes();
        sb.append("xAttrs[");
        final Iterator<Map.Entry<String, String>> it = attrs.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, String> entry = it.next();
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            if (it.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("]");
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        dump(buf);
        return buf.toString();
    }

    // A null value removes the attribute; the read lock is upgraded to the write lock only when a change is needed
    private void putOrClear(final String key, final String value, final DFEnvironmentRW env) {
        rl.lock();
        try {
            final boolean modify;
            if (value != null) {
                // With {a=1}, putting a=1 needs no write and returns with only the read lock,
                // while a=2 or b=1 does.
                modify = !xAttributes.containsKey(key) || !value.equals(xAttributes.get(key));
            } else {
                modify = xAttributes.containsKey(key);
            }
            if (modify) {
                // A held read lock cannot be upgraded, so it is released first; another thread may
                // change the map in between, hence the repeated test below.
                rl.unlock();
                wl.lock();
                try {
                    if (value != null) {
                        if (!xAttributes.containsKey(key) || !value.equals(xAttributes.get(key))) {
                            storeXAttribute(key, value, env);
                        }
                    } else if (xAttributes.containsKey(key)) {
                        deleteXAttribute(key, env);
                    }
                } finally {
                    // Taking the read lock before releasing the write lock is a permitted
                    // downgrade and leaves it held for the outer finally.
                    rl.lock();
                    wl.unlock();
                }
            }
        } finally {
            rl.unlock();
        }
    }

    private void storeXAttribute(final String key, final String value, final DFEnvironmentRW env) {
        // The updater, not this method, applies the put when executed with env.
        DBLockingUtilities.testDDLLock(item, env);
        final DBItemAbstractImpl.AbstractUpdater updater = DBItemAccessor.getDefault().createUpdater(item);
        updater.putXAttribute(key, value);
        updater.execute(env);
    }

    private void deleteXAttribute(final String key, final DFEnvironmentRW env) {
        DBLockingUtilities.testDDLLock(item, env);
        final DBItemAbstractImpl.AbstractUpdater updater = DBItemAccessor.getDefault().createUpdater(item);
        updater.deleteXAttribute(key);
        updater.execute(env);
    }

    private static Predicate<? super Map.Entry<String, String>> notNull() {
        return new Predicate<Map.Entry<String, String>>() {

            @Override
            public boolean apply(final Map.Entry<String, String> input) {
                return input.getKey() != null && input.getValue() != null;
            }
        };
    }
}
