/*
 * Stand-in for the chemistry toolkit's in-memory search targets, which are not available here:
 * structures that a search runs on instead of a structure table; the first has id 1.
 */
package beldetia.jchem.base.storage.impl;

import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class MemoryTargetCollection {

    private final List<Molecule> structures = new ArrayList<>();

    MemoryTargetCollection(StructureCollectionType type) {
        Preconditions.checkArgument(type == StructureCollectionType.MOLECULES, "Not a kind of collection: %s", type);
    }

    /** @return the id of the structure */
    public synchronized int insertStructure(Molecule mol) {
        structures.add(Preconditions.checkNotNull(mol, "mol"));
        return structures.size();
    }

    public synchronized List<Molecule> getStructures() {
        return ImmutableList.copyOf(structures);
    }
}
