/*
 * Stand-in for the chemistry toolkit's similarity calculator, which is not available here: the
 * dissimilarity of targets to a query fingerprint by one metric.
 */
package beldetia.descriptors;

public interface SimilarityCalculator<T> {

    void setQueryFingerprint(T query) throws SimilarityException;

    /** From 0 for the same fingerprint to 1 for fingerprints with no bit in common. */
    float getDissimilarity(T target) throws SimilarityException;
}
