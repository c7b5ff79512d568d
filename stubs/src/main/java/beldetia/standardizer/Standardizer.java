/*
 * Stand-in for the chemistry toolkit's standardizer, which is not available here. Its
 * configuration names the actions to run, in order, separated by blanks: "aromatize",
 * "dearomatize" (Kekulé form), "clearCharges" and "clearIsotopes". CDK does the work.
 */
package beldetia.standardizer;

import beldetia.struc.Molecule;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

public class Standardizer {

    private static final List<String> ACTIONS = ImmutableList.of("aromatize", "dearomatize", "clearCharges",
            "clearIsotopes");

    private final List<String> actions;

    /** @throws IllegalArgumentException for an unknown action */
    public Standardizer(String configuration) {
        actions = Splitter.on(' ').omitEmptyStrings().splitToList(configuration);
        for (String action : actions) {
            if (!ACTIONS.contains(action)) {
                throw new IllegalArgumentException("Unknown standardizer action " + action);
            }
        }
    }

    /**
     * Runs the actions on the structure, which changes in place.
     *
     * @throws IllegalArgumentException when an action cannot be done on the structure
     */
    public void standardize(Molecule mol) {
        IAtomContainer container = mol.getContainer();
        try {
            for (String action : actions) {
                switch (action) {
                    case "aromatize" -> new Aromaticity(ElectronDonation.daylight(),
                            Cycles.or(Cycles.all(), Cycles.all(6))).apply(container);
                    case "dearomatize" -> {
                        Kekulization.kekulize(container);
                        container.atoms().forEach(a -> a.setIsAromatic(false));
                        container.bonds().forEach(b -> b.setIsAromatic(false));
                    }
                    case "clearCharges" -> container.atoms().forEach(a -> a.setFormalCharge(0));
                    default -> container.atoms().forEach(a -> a.setMassNumber(null));
                }
            }
        } catch (CDKException ex) {
            throw new IllegalArgumentException("Cannot standardize " + mol, ex);
        }
    }
}
