/*
 * Computes a dissimilarity score between one fixed query structure and each target passed in,
 * picking the method from the target entity's JChem table settings. The outer object copies
 * fingerprint sizes from the entity capability, standardizes the query once, and then hands work
 * to an inner calculator: a reaction fingerprint comparison for reaction tables, or an in-memory
 * JChem similarity search otherwise. Each target goes through the same standardizer as the query
 * before it reaches the inner calculator. The inner calculators return 1.0 when their setup failed
 * instead of throwing, so a broken query scores every target as fully dissimilar.
 */
package com.beldetia.dif.jchem.calc;

import beldetia.descriptors.DescriptorGenerator;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.impl.MemoryTargetCollection;
import beldetia.jchem.base.storage.impl.MemoryTargetCollectionFactory;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.google.common.base.Joiner;
import com.im.commons.progress.DFStatusDisplayer;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.DissimilarityCalculator;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class JChemDissimilarityCalculator implements DissimilarityCalculator {

    private static final Logger LOG = Logger.getLogger(JChemDissimilarityCalculator.class.getName());
    /**
     * Fingerprint sizes copied from the entity capability. The inner calculators read these
     * fields, so the constructor must set them before it builds the inner calculator.
     */
    private int bitCount;
    private int bondCount;
    private int fpLength;
    private DissimilarityCalculator calculator;
    private Standardizer standardizer;

    public JChemDissimilarityCalculator() {
    }

    public JChemDissimilarityCalculator(Molecule query, JChemSearchOptions opts,
            Standardizer szr,
            JChemEntityCapability jchem) {
        bitCount = jchem.getNumberOfOnes();
        bondCount = jchem.getNumberOfEdges();
        // The capability gives the fingerprint length in ints, and this converts it to bits: 16
        // ints give 16 * 32 = 512 bits.
        fpLength = jchem.getNumberOfInts() * Integer.SIZE;
        // maybe standardize query molecule
        try {
            // The standardizer is kept only when the query standardizes without an
            // IllegalArgumentException. Otherwise the field stays null and targets are left
            // unstandardized too, matching how the query was treated.
            szr.standardize(query);
            this.standardizer = szr;
        } catch (IllegalArgumentException ex) {
            String msg = NbBundle.getMessage(JChemDissimilarityCalculator.class, "MSG_StandardizerSearchError");
            DFStatusDisplayer.getDefault().setStatusText(msg);
            LOG.log(Level.INFO, msg, ex);
        }

        // table type 1 is a reaction table
        boolean isReaction = (jchem.getJchemTableType() == 1);
        //create calculator
        String metric = opts.getDissimilarityMetric();
        // Reaction tables compare reaction fingerprints built with the sizes above. Any other
        // table type runs a JChem similarity search with the converted options.
        if (isReaction) {
            this.calculator = new ReactionDissimilarityCalculator(query, metric);
        } else {
            this.calculator = new MoleculeDissimilarityCalculator(query, opts);
        }
    }

    /**
     * Factory entry point, usable on an instance made with the no-argument constructor. Returns
     * null when the entity has no JChem capability or when building the calculator throws a
     * RuntimeException, so callers must check for null rather than catch.
     */
    public DissimilarityCalculator create(DFEntity targetEntity, Molecule query, JChemSearchOptions options,
            Standardizer standardizer) {
        JChemEntityCapability jchem = DIFUtilities.findCapability(targetEntity, JChemEntityCapability.class);
        if (jchem == null) {
            return null;
        }

        // Converts the caller's options into options for the structure similarity operator on this
        // entity. These options also supply the metric name read in the constructor.
        JChemSearchOptions opts = jchem.newJChemSearchOptionsFromOld(options, Operators.STRUCTURE_SIMILARITY);
        try {
            return new JChemDissimilarityCalculator(query, opts, standardizer, jchem);
        } catch (RuntimeException ex) {
            LOG.log(Level.INFO, "Error when creating dissimilarity calculator", ex);
            return null;
        }
    }

    @Override
    public float calculateDissimilarity(Molecule target) throws MDGeneratorException {
        // standardize target molecule
        if (standardizer != null) {
            // A target that fails standardization is still compared, in its unstandardized form,
            // after the status message is shown.
            try {
                standardizer.standardize(target);
            } catch (IllegalArgumentException ex) {
                String msg = NbBundle.getMessage(JChemDissimilarityCalculator.class, "MSG_StandardizerSearchError");
                DFStatusDisplayer.getDefault().setStatusText(msg);
                LOG.log(Level.INFO, msg, ex);
            }
        }
        return calculator.calculateDissimilarity(target);
    }

    /**
     * Compares reaction fingerprints. The query fingerprint is generated once, and a single target
     * fingerprint object is regenerated for each target, so calls on one instance must not
     * overlap.
     */
    private class ReactionDissimilarityCalculator implements DissimilarityCalculator {

        private final MolecularDescriptor queryFP;
        private final MolecularDescriptor targetFP;
        private final boolean wellInitialized;
        private final int metricIndex;

        ReactionDissimilarityCalculator(Molecule query, String metric) {
            queryFP = createReactionFingerprint();
            targetFP = createReactionFingerprint();
            // The metric name is resolved to an index once, and that index is used for every
            // comparison.
            metricIndex = queryFP.getMetricIndex(metric);
            boolean inited = false;
            try {
                queryFP.generate(query);
                inited = true;
            } catch (MDGeneratorException ex) {
                LOG.log(Level.INFO,
                        NbBundle.getMessage(JChemDissimilarityCalculator.class, "BAD_QUERY"),
                        ex);
            }
            // The blank final is assigned through a local so that it is set exactly once on both
            // the success path and the failure path.
            wellInitialized = inited;
        }

        @Override
        public float calculateDissimilarity(Molecule target) throws MDGeneratorException {
            if (!wellInitialized) {
                // Every target scores 1.0 when the query fingerprint could not be generated.
                return 1.0F;
            }
            targetFP.generate(target);
            return queryFP.getDissimilarity(targetFP, metricIndex);
        }

        private MolecularDescriptor createReactionFingerprint() {
            RFParameters rfParams = new RFParameters();
            rfParams.setBitCount(bitCount);
            rfParams.setBondCount(bondCount);
            rfParams.setLength(fpLength);
            return new ReactionFingerprint(rfParams);
        }
    }

    /**
     * Runs a JChem similarity search with the roles swapped. The query molecule is the only
     * structure in an in-memory collection, and each target is set as the search query, so the
     * score is read from hit 0.
     */
    private class MoleculeDissimilarityCalculator implements DissimilarityCalculator {

        private final JChemSearch jcs;

        MoleculeDissimilarityCalculator(Molecule query, JChemSearchOptions opts) {
            MemoryTargetCollection targetCollection = createTargetCollection(query);
            if (targetCollection == null) {
                jcs = null;
                return;
            }
            jcs = new JChemSearch();
            jcs.setTargetCollection(targetCollection);
            // The threshold is set to 1.0, the same value returned as the failure score, so the
            // one stored structure can be read back as hit 0.
            opts.setDissimilarityThreshold(1.0F);
            jcs.setSearchOptions(opts);
        }

        private MemoryTargetCollection createTargetCollection(Molecule query) {
            try {
                // Any exception while creating or filling the collection is logged and yields
                // null, and the constructor then leaves jcs null.
                MemoryTargetCollection targetCollection = MemoryTargetCollectionFactory.INSTANCE.createMemoryTargetCollection(StructureCollectionType.MOLECULES);
                targetCollection.insertStructure(query);
                return targetCollection;
            } catch (Exception ex) {
                LOG.log(Level.INFO, "Creation of MemoryTargetCollection failed", ex);
                return null;
            }
        }

        @Override
        public float calculateDissimilarity(Molecule target)
                throws MDGeneratorException {
            if (jcs == null) {
                return 1.0F;
            }
            jcs.setQueryStructure(target);
            try {
                jcs.run();
            } catch (IOException | DatabaseSearchException | SQLException ex) {
                LOG.log(Level.INFO, "Similarity search failed", ex);
                // A failed search scores the target as fully dissimilar and does not propagate the
                // error.
                return 1.0F;
            }
            jcs.getResults();
            // Returns the dissimilarity of hit 0, which is the single stored query structure.
            return jcs.getDissimilarity(0);
        }
    }

    /**
     * Compares int-array fingerprints from a named descriptor type, using a similarity calculator
     * built from a metric string. It is sized with the same outer fields as the reaction
     * fingerprints.
     */
    private class MoleculeFingerprintDissimilarityCalculator implements DissimilarityCalculator {

        private final DescriptorGenerator descGen;
        private final SimilarityCalculator<int[]> simCalc;

        MoleculeFingerprintDissimilarityCalculator(String fpType, Molecule query, String metric, String metricParams) {
            this.descGen = new DescriptorGenerator(fpType);
            this.descGen.setParameter("Length", Integer.toString(fpLength));
            this.descGen.setParameter("BondCount", Integer.toString(bondCount));
            this.descGen.setParameter("BitCount", Integer.toString(bitCount));
            // Nulls are dropped before joining, so metric "M" with params "P" gives "M;P", and
            // metric "M" with null params gives just "M".
            String metricWithParams = Joiner.on(";").skipNulls().join(metric, metricParams);
            SimilarityCalculator<int[]> trySimCalc = null;
            try {
                trySimCalc = SimilarityCalculatorFactory.create(metricWithParams);
            } catch (ParseException ex) {
                LOG.log(Level.INFO,
                        NbBundle.getMessage(JChemDissimilarityCalculator.class, "BAD_METRIC", metricWithParams),
                        ex);
            }
            try {
                this.descGen.generate(query);
            } catch (MDGeneratorException ex) {
                LOG.log(Level.INFO,
                        NbBundle.getMessage(JChemDissimilarityCalculator.class, "BAD_QUERY"),
                        ex);
                // A query that cannot be fingerprinted discards the calculator, so every later
                // target scores 1.0.
                trySimCalc = null;
            }
            if (trySimCalc != null) {
                try {
                    // The query fingerprint is set once here. After that, descGen is reused for
                    // each target.
                    trySimCalc.setQueryFingerprint(this.descGen.getAsIntArray());
                } catch (SimilarityException ex) {
                    // not expecting that here
                    throw new RuntimeException(ex);
                }
            }
            this.simCalc = trySimCalc;
        }

        @Override
        public float calculateDissimilarity(Molecule target)
                throws MDGeneratorException {
            if (simCalc == null) {
                return 1.0F;
            }
            // From here descGen holds the target's descriptor, while the query side has been held
            // by simCalc since construction.
            this.descGen.generate(target);
            try {
                return simCalc.getDissimilarity(this.descGen.getAsIntArray());
            } catch (SimilarityException ex) {
                // not expecting that here
                throw new RuntimeException(ex);
            }
        }
    }
}
