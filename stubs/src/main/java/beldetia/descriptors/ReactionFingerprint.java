/*
 * Stand-in for the chemistry toolkit's reaction fingerprint, which is not available here: the
 * hashed path fingerprint of the reactants in the first half of the bits, of the products in the
 * second.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.BitSet;

import org.openscience.cdk.interfaces.IAtomContainer;

public class ReactionFingerprint extends MolecularDescriptor {

    private final RFParameters parameters;

    public ReactionFingerprint(RFParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void generate(Molecule mol) throws MDGeneratorException {
        if (mol == null || mol.getReaction() == null) {
            throw new MDGeneratorException("Not a reaction: " + mol);
        }
        int half = parameters.getLength() / 2;
        BitSet bits = new BitSet(parameters.getLength());
        for (IAtomContainer reactant : mol.getReaction().getReactants().atomContainers()) {
            addPaths(reactant, bits, 0, half, parameters.getBondCount(), parameters.getBitCount());
        }
        for (IAtomContainer product : mol.getReaction().getProducts().atomContainers()) {
            addPaths(product, bits, half, parameters.getLength() - half, parameters.getBondCount(),
                    parameters.getBitCount());
        }
        fingerprint = toInts(bits, parameters.getLength());
    }
}
