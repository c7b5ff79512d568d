/*
 * Stand-in for the chemistry toolkit's factory of in-memory search targets, which is not
 * available here.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.StructureCollectionType;

public enum MemoryTargetCollectionFactory {
    INSTANCE;

    public MemoryTargetCollection createMemoryTargetCollection(StructureCollectionType type) {
        return new MemoryTargetCollection(type);
    }
}
