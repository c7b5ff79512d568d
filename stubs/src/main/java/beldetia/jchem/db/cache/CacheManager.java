/*
 * Stand-in for the chemistry toolkit's structure cache, which is not available here: structures
 * read from a structure table, kept by their stored text so that searches do not parse a
 * structure twice. It keeps at most 10000 structures, dropping the least used.
 */
package beldetia.jchem.db.cache;

import beldetia.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.Map;

public enum CacheManager {
    INSTANCE;

    private static final int MAX_SIZE = 10000;

    private final Map<String, Molecule> structures = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Molecule> eldest) {
            return size() > MAX_SIZE;
        }
    };

    /** The structure of the text, read once. */
    public synchronized Molecule getStructure(String text) {
        return structures.computeIfAbsent(text, Molecule::fromString);
    }

    public synchronized void clearCache() {
        structures.clear();
    }
}
