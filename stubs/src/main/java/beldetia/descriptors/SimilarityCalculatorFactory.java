/*
 * Stand-in for the chemistry toolkit's similarity calculator factory, which is not available
 * here. It knows the metrics "tanimoto", "euclidean" (normalised by the fingerprint length) and
 * "tversky;alpha;beta" on fingerprints held as int words.
 */
package beldetia.descriptors;

import com.google.common.collect.ImmutableList;

import java.text.ParseException;
import java.util.List;

public final class SimilarityCalculatorFactory {

    /** The metric names; a metric's index is its place here. */
    static final List<String> METRICS = ImmutableList.of("tanimoto", "euclidean", "tversky");

    private SimilarityCalculatorFactory() {
    }

    /**
     * @param metric the metric name, then its parameters, separated by ';'
     * @throws ParseException for an unknown metric or wrong parameters
     */
    public static SimilarityCalculator<int[]> create(String metric) throws ParseException {
        String[] parts = metric == null ? new String[]{""} : metric.split(";");
        int index = METRICS.indexOf(parts[0].trim().toLowerCase(java.util.Locale.ENGLISH));
        if (index < 0 || (index < 2 ? parts.length != 1 : parts.length != 3)) {
            throw new ParseException("Unknown metric or wrong parameters: " + metric, 0);
        }
        try {
            return index < 2 ? new Calculator(index, 0, 0)
                    : new Calculator(index, Float.parseFloat(parts[1].trim()), Float.parseFloat(parts[2].trim()));
        } catch (NumberFormatException ex) {
            throw new ParseException("Bad metric parameters: " + metric, 0);
        }
    }

    /** The dissimilarity of two fingerprints by the metric of the index, without parameters. */
    static float dissimilarity(int metricIndex, int[] query, int[] target) {
        return new Calculator(metricIndex, 0.5F, 0.5F).compare(query, target);
    }

    private static final class Calculator implements SimilarityCalculator<int[]> {

        private final int metric;
        private final float alpha;
        private final float beta;
        private int[] query;

        Calculator(int metric, float alpha, float beta) {
            this.metric = metric;
            this.alpha = alpha;
            this.beta = beta;
        }

        @Override
        public void setQueryFingerprint(int[] query) throws SimilarityException {
            if (query == null) {
                throw new SimilarityException("No query fingerprint");
            }
            this.query = query.clone();
        }

        @Override
        public float getDissimilarity(int[] target) throws SimilarityException {
            if (query == null || target == null || target.length != query.length) {
                throw new SimilarityException("The fingerprints cannot be compared");
            }
            return compare(query, target);
        }

        float compare(int[] q, int[] t) {
            int a = 0;
            int b = 0;
            int c = 0;
            for (int i = 0; i < q.length; i++) {
                a += Integer.bitCount(q[i]);
                b += Integer.bitCount(t[i]);
                c += Integer.bitCount(q[i] & t[i]);
            }
            switch (metric) {
                case 0:
                    return a + b - c == 0 ? 0F : 1F - (float) c / (a + b - c);
                case 1:
                    return (float) Math.sqrt((a + b - 2.0 * c) / (q.length * Integer.SIZE));
                default:
                    float denominator = alpha * (a - c) + beta * (b - c) + c;
                    return denominator == 0 ? 0F : 1F - c / denominator;
            }
        }
    }
}
