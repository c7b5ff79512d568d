/*
 * Stand-in for the chemistry toolkit's molecular descriptor, which is not available here: a
 * hashed path fingerprint, built on CDK's structures. Every path of atoms up to a number of bonds
 * (the same path read from either end counts once) sets a few bits chosen by its text.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

public abstract class MolecularDescriptor {

    /** The fingerprint as int words, null before generate. */
    protected int[] fingerprint;

    public abstract void generate(Molecule mol) throws MDGeneratorException;

    /** The index of the metric, to pass to getDissimilarity. */
    public int getMetricIndex(String metric) {
        int index = SimilarityCalculatorFactory.METRICS.indexOf(metric);
        Preconditions.checkArgument(index >= 0, "Unknown metric %s", metric);
        return index;
    }

    public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
        Preconditions.checkState(fingerprint != null && other.fingerprint != null, "Not generated");
        return SimilarityCalculatorFactory.dissimilarity(metricIndex, fingerprint, other.fingerprint);
    }

    public int[] getAsIntArray() {
        Preconditions.checkState(fingerprint != null, "Not generated");
        return fingerprint.clone();
    }

    /** Sets the bits of the paths of mol in bits, between from and from + size. */
    protected static void addPaths(IAtomContainer mol, BitSet bits, int from, int size, int bondCount, int bitCount) {
        for (IAtom start : mol.atoms()) {
            List<IAtom> atoms = new ArrayList<>();
            atoms.add(start);
            walk(mol, atoms, new ArrayList<>(), bondCount, bits, from, size, bitCount);
        }
    }

    private static void walk(IAtomContainer mol, List<IAtom> atoms, List<IBond> bonds, int bondsLeft, BitSet bits,
            int from, int size, int bitCount) {
        String forward = path(atoms, bonds, false);
        String backward = path(atoms, bonds, true);
        Random random = new Random((forward.compareTo(backward) <= 0 ? forward : backward).hashCode());
        for (int i = 0; i < bitCount; i++) {
            bits.set(from + random.nextInt(size));
        }
        if (bondsLeft == 0) {
            return;
        }
        IAtom last = atoms.get(atoms.size() - 1);
        for (IBond bond : mol.getConnectedBondsList(last)) {
            IAtom next = bond.getOther(last);
            if (!atoms.contains(next)) {
                atoms.add(next);
                bonds.add(bond);
                walk(mol, atoms, bonds, bondsLeft - 1, bits, from, size, bitCount);
                atoms.remove(atoms.size() - 1);
                bonds.remove(bonds.size() - 1);
            }
        }
    }

    private static String path(List<IAtom> atoms, List<IBond> bonds, boolean backward) {
        StringBuilder sb = new StringBuilder();
        int n = atoms.size();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                IBond bond = bonds.get(backward ? n - 1 - i : i - 1);
                sb.append(bond.isAromatic() ? ':' : String.valueOf(bond.getOrder()).charAt(0));
            }
            sb.append(atoms.get(backward ? n - 1 - i : i).getSymbol());
        }
        return sb.toString();
    }

    /** The bits as int words, size bits in all. */
    protected static int[] toInts(BitSet bits, int size) {
        int[] words = new int[(size + Integer.SIZE - 1) / Integer.SIZE];
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            words[i / Integer.SIZE] |= 1 << (i % Integer.SIZE);
        }
        return words;
    }
}
