package com.im.df.api.chem;

import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

/**
 * The value of a structure field: a structure as text (SMILES or molfile), read by the chemistry
 * toolkit when first asked for.
 */
public final class MarvinStructure {

    private final String source;
    /**
     * Read lazily and cached; guarded by the instance lock in getNative.
     */
    private Molecule structure;

    public MarvinStructure(String source) {
        this.source = Preconditions.checkNotNull(source, "source");
    }

    /** The text of the structure, as it is stored. */
    public String getSource() {
        return source;
    }

    /**
     * The toolkit's structure, read once.
     *
     * @throws IllegalArgumentException when the text is no structure
     */
    public synchronized Molecule getNative() {
        // A failed read leaves it null, so the next call tries again and throws again.
        if (structure == null) {
            structure = Molecule.fromString(source);
        }
        return structure;
    }

    @Override
    public String toString() {
        return source;
    }
}
