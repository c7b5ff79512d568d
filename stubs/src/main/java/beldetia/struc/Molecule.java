/*
 * Stand-in for the chemistry toolkit's structure class, which is not available here. The
 * chemistry is CDK's: a structure is read from SMILES (a reaction from "reactants>>products"
 * SMILES) or from molfile text, its hydrogens made implicit and its aromaticity perceived.
 */
package beldetia.struc;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.StringReader;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

public final class Molecule {

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(),
            Cycles.or(Cycles.all(), Cycles.all(6)));

    private final String source;
    private final IAtomContainer container;
    private final IReaction reaction;

    private Molecule(String source, IAtomContainer container, IReaction reaction) {
        this.source = source;
        this.container = container;
        this.reaction = reaction;
    }

    /**
     * Reads a structure: molfile text (it has line breaks) or SMILES.
     *
     * @throws IllegalArgumentException when the text is no structure
     */
    public static Molecule fromString(String text) {
        Preconditions.checkArgument(text != null && !text.isBlank(), "No structure text");
        try {
            if (text.trim().contains("\n")) {
                try (MDLV2000Reader reader = new MDLV2000Reader(new StringReader(text))) {
                    IAtomContainer mol = reader.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
                    return new Molecule(text, prepare(mol), null);
                }
            }
            SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
            if (text.contains(">")) {
                IReaction reaction = parser.parseReactionSmiles(text.trim());
                for (IAtomContainer part : ReactionManipulator.getAllAtomContainers(reaction)) {
                    AROMATICITY.apply(part);
                }
                return new Molecule(text, ReactionManipulator.toMolecule(reaction), reaction);
            }
            return new Molecule(text, prepare(parser.parseSmiles(text.trim())), null);
        } catch (CDKException | IOException | RuntimeException ex) {
            throw new IllegalArgumentException("Not a structure: " + text, ex);
        }
    }

    private static IAtomContainer prepare(IAtomContainer mol) throws CDKException {
        IAtomContainer heavy = AtomContainerManipulator.suppressHydrogens(mol);
        AROMATICITY.apply(heavy);
        return heavy;
    }

    /** The text the structure was read from. */
    public String getSource() {
        return source;
    }

    /** The structure as CDK holds it; a reaction's reactants, agents and products in one. */
    public IAtomContainer getContainer() {
        return container;
    }

    /** The reaction, or null for a molecule. */
    public IReaction getReaction() {
        return reaction;
    }

    /** Unique SMILES of the structure, or its source text when it has none. */
    @Override
    public String toString() {
        try {
            return reaction != null ? new SmilesGenerator(SmiFlavor.Unique).create(reaction)
                    : new SmilesGenerator(SmiFlavor.Unique).create(container);
        } catch (CDKException ex) {
            return source;
        }
    }
}
