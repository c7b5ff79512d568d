/*
 * A Map whose data lives in an H2 MVStore file in a cache directory, with one shared instance per
 * DFItem handle. getMap hands out that instance, creating it with a unique file prefix and
 * registering an invalidation callback that calls deleteMap to close the store and delete its
 * files. The store and its "data" map open lazily on the first map call, and every map operation
 * goes to that inner map. The static registry is guarded by DB_LOCK. The first getMap call in a
 * JVM deletes every file in the directory whose name starts with the common prefix.
 */
package com.beldetia.dif.pivot.impl.entity;

import com.beldetia.dif.pivot.spi.CacheDirectoryProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.im.commons.Callback;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFItems;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import org.h2.mvstore.MVStore;
import org.openide.util.Lookup;

final class FileMap<K, V> implements Map<K, V> {

    private static final Object DB_LOCK = new Object();
    @GuardedBy("DB_LOCK")
    private static final Map<DFItem.Handle<? extends DFItem>, FileMap> DB_MAP = Maps.newHashMap();
    private static final String DB_FILE = "mvstore_";
    /**
     * filesDeleted is read and written only while holding DB_LOCK.
     */
    private static boolean filesDeleted = false;

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> getMap(DFItem item) {
        synchronized (DB_LOCK) {
            // This runs before any FileMap is constructed in this JVM, so it only removes files
            // left in the directory from earlier runs.
            if (!filesDeleted) {
                deleteFiles(getDirectory(), DB_FILE);
                filesDeleted = true;
            }
            FileMap map = DB_MAP.get(item.getHandle());
            if (map == null) {
                final String prefix = getFilePrefix();
                final String dbFile = getFile(prefix);
                map = new FileMap(prefix, dbFile);
                DB_MAP.put(item.getHandle(), map);
                // The callback is registered only when the map is first created, so each item gets
                // one callback per map.
                DFItems.onInvalidate(item, new Callback<DFItem>() {

                    @Override
                    public void apply(DFItem input) {
                        deleteMap(input);
                    }
                });
            }
            return map;
        }
    }

    @SuppressWarnings("unchecked")
    static boolean deleteMap(DFItem item) {
        synchronized (DB_LOCK) {
            final FileMap map = DB_MAP.remove(item.getHandle());
            if (map == null) {
                return false;
            }
            // getStore opens the store if it was never opened, so deleting a map that was never
            // used still opens its file before closing it.
            map.getStore().close();
            deleteFiles(getDirectory(), map.getPrefix());
            return true;
        }
    }

    private static void deleteFiles(File directory, String prefix) {
        // Every file whose name starts with the prefix is deleted, and the result of each delete
        // is ignored.
        for (File file : directory.listFiles()) {
            if (file.getName().startsWith(prefix)) {
                file.delete();
            }
        }
    }

    @VisibleForTesting
    static File getDirectory() {
        // A CacheDirectoryProvider found in the default Lookup takes precedence. Otherwise a
        // "pivot-table-cache" folder under the temporary directory is created if missing and used.
        final CacheDirectoryProvider cdp = Lookup.getDefault().lookup(CacheDirectoryProvider.class);
        if (cdp != null) {
            return cdp.getDirectory();
        }
        final File dir = new File(System.getProperty("java.io.tmpdir"), "pivot-table-cache");
        dir.mkdirs();
        return dir;
    }

    @VisibleForTesting
    static String getDBFilePrefix() {
        return DB_FILE;
    }

    private static String getFilePrefix() {
        // The fixed prefix plus a GUID makes each map's file name unique, while the fixed prefix
        // alone still matches all of them for the startup cleanup.
        return getDBFilePrefix() + Utils.createGuid();
    }

    private static String getFile(String prefix) {
        // The store file's name is exactly the prefix, which is why deleteMap can remove it by
        // prefix.
        return getDirectory().getAbsolutePath() + File.separator + prefix;
    }
    private final String prefix;
    private final String dbFile;
    private final AtomicBoolean storeOpened = new AtomicBoolean(false);
    private MVStore store;
    private final AtomicBoolean mapOpened = new AtomicBoolean(false);
    private Map<K, V> original;

    private FileMap(String prefix, String dbFile) {
        this.prefix = prefix;
        this.dbFile = dbFile;
    }

    private String getPrefix() {
        return prefix;
    }

    private synchronized MVStore getStore() {
        // Only one caller opens the store; a thread that comes later waits for it to be set.
        if (storeOpened.compareAndSet(false, true)) {
            store = MVStore.open(dbFile);
        }
        return store;
    }

    private synchronized Map<K, V> getOriginal() {
        if (mapOpened.compareAndSet(false, true)) {
            // Opening the inner map goes through getStore, so the first map call of any kind opens
            // both the store and the map named "data".
            original = getStore().openMap("data");
        }
        return original;
    }

    @Override
    public int size() {
        return getOriginal().size();
    }

    @Override
    public boolean isEmpty() {
        return getOriginal().isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return getOriginal().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return getOriginal().containsValue(value);
    }

    @Override
    public V get(Object key) {
        return getOriginal().get(key);
    }

    @Override
    public V put(K key, V value) {
        // Writes go to the inner map without a commit here; of the methods below, only clear calls
        // commit.
        return getOriginal().put(key, value);
    }

    @Override
    public V remove(Object key) {
        return getOriginal().remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Entries are copied one put at a time into the inner map.
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        getOriginal().clear();
        getStore().commit();
    }

    @Override
    public Set<K> keySet() {
        return getOriginal().keySet();
    }

    @Override
    public Collection<V> values() {
        return getOriginal().values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // The key, value and entry views returned here are those of the inner store map.
        return getOriginal().entrySet();
    }

}
