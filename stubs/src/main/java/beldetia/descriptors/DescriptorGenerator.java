/*
 * Stand-in for the chemistry toolkit's descriptor generator, which is not available here. It
 * makes the chemical hashed fingerprint (type "CF") with the parameters Length (bits), BondCount
 * (longest path) and BitCount (bits a path sets).
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.util.BitSet;

public class DescriptorGenerator extends MolecularDescriptor {

    private int length = 512;
    private int bondCount = 5;
    private int bitCount = 2;

    public DescriptorGenerator(String type) {
        Preconditions.checkArgument("CF".equals(type), "Unknown descriptor type %s", type);
    }

    public void setParameter(String name, String value) {
        int number = Integer.parseInt(value.trim());
        Preconditions.checkArgument(number > 0, "%s must be positive", name);
        switch (name) {
            case "Length" -> length = number;
            case "BondCount" -> bondCount = number;
            case "BitCount" -> bitCount = number;
            default -> throw new IllegalArgumentException("Unknown parameter " + name);
        }
    }

    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null) {
            throw new MDGeneratorException("No structure");
        }
        BitSet bits = new BitSet(length);
        addPaths(mol.getContainer(), bits, 0, length, bondCount, bitCount);
        fingerprint = toInts(bits, length);
    }
}
