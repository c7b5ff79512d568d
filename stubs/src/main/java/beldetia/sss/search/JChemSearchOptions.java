/*
 * Stand-in for the chemistry toolkit's structure search options, which are not available here.
 * The options are named settings, each written as "name:value"; setOptions reads them back, one
 * at a time, or several separated by the separator X that a leading "sep=X " names.
 */
package beldetia.sss.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class JChemSearchOptions extends SearchOptions {

    /** Search types: the query is a substructure of the hit, equals it, or is similar to it. */
    public static final int SUBSTRUCTURE = 1;
    public static final int EXACT = 2;
    public static final int SIMILARITY = 3;

    private static final String RETURNS_NON_HITS = "returnsNonHits";
    private static final String MAX_RESULT_COUNT = "maxResultCount";
    private static final String TIMEOUT = "timeoutMilliseconds";
    private static final String THRESHOLD = "dissimilarityThreshold";
    private static final String METRIC = "dissimilarityMetric";
    private static final String CHEM_TERMS_FILTER = "chemTermsFilter";
    private static final String FILTER_QUERY = "filterQuery";
    private static final String STEREO = "stereoSearchType";
    private static final String DOUBLE_BOND_STEREO = "doubleBondStereoMatchingMode";
    private static final String CHARGE = "chargeMatching";
    private static final String ISOTOPE = "isotopeMatching";
    private static final String RADICAL = "radicalMatching";
    private static final String VALENCE = "valenceMatching";
    private static final String TAUTOMER = "tautomerSearch";
    private static final String VAGUE_BOND = "vagueBondLevel";

    /** The settings by name, as text. */
    private final Map<String, String> options = new TreeMap<>();

    public JChemSearchOptions(int searchType) {
        super(searchType);
    }

    private void set(String name, Object value) {
        if (value == null) {
            options.remove(name);
        } else {
            options.put(name, value.toString());
        }
    }

    public void setReturnsNonHits(boolean returnsNonHits) {
        set(RETURNS_NON_HITS, returnsNonHits);
    }

    /** True when the search answers the rows that do not match instead of those that do. */
    public boolean isReturnsNonHits() {
        return Boolean.parseBoolean(options.get(RETURNS_NON_HITS));
    }

    public void setMaxResultCount(int count) {
        set(MAX_RESULT_COUNT, count);
    }

    /** The most hits a search gives; 0 or less for no limit. */
    public int getMaxResultCount() {
        return Integer.parseInt(options.getOrDefault(MAX_RESULT_COUNT, "0"));
    }

    public void setTotalSearchTimeoutLimitMilliseconds(int millis) {
        set(TIMEOUT, millis);
    }

    /** The time after which a search stops with the hits found so far; 0 or less for no limit. */
    public int getTotalSearchTimeoutLimitMilliseconds() {
        return Integer.parseInt(options.getOrDefault(TIMEOUT, "0"));
    }

    public void setDissimilarityThreshold(float threshold) {
        set(THRESHOLD, threshold);
    }

    /** A similarity hit is at most this unlike the query; 0.2 when not set. */
    public float getDissimilarityThreshold() {
        return Float.parseFloat(options.getOrDefault(THRESHOLD, "0.2"));
    }

    /** The metric name, with parameters after ';' where it takes some, e.g. "tversky;0.9;0.1". */
    public void setDissimilarityMetric(String metric) {
        set(METRIC, metric);
    }

    /** "tanimoto" when not set. */
    public String getDissimilarityMetric() {
        return options.getOrDefault(METRIC, "tanimoto");
    }

    public void setChemTermsFilter(String filter) {
        set(CHEM_TERMS_FILTER, filter);
    }

    public String getChemTermsFilter() {
        return options.get(CHEM_TERMS_FILTER);
    }

    /** An SQL query whose ids restrict and order the search, or null. */
    public String getFilterQuery() {
        return options.get(FILTER_QUERY);
    }

    public void setStereoSearchType(int type) {
        set(STEREO, type);
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
        set(DOUBLE_BOND_STEREO, mode);
    }

    public void setChargeMatching(int mode) {
        set(CHARGE, mode);
    }

    public void setIsotopeMatching(int mode) {
        set(ISOTOPE, mode);
    }

    public void setRadicalMatching(int mode) {
        set(RADICAL, mode);
    }

    public void setValenceMatching(boolean on) {
        set(VALENCE, on);
    }

    public void setTautomerSearch(int mode) {
        set(TAUTOMER, mode);
    }

    public void setVagueBondLevel(int level) {
        set(VAGUE_BOND, level);
    }

    /** Every setting as "name:value", by name. */
    public ArrayList<String> toList() {
        ArrayList<String> list = new ArrayList<>();
        options.forEach((name, value) -> list.add(name + ":" + value));
        return list;
    }

    /**
     * Reads settings written as toList writes them.
     *
     * @throws IllegalArgumentException for an unknown name or a value the setting cannot take
     */
    public void setOptions(String text) {
        if (!text.startsWith("sep=")) {
            setOption(text);
            return;
        }
        int blank = text.indexOf(' ', 4);
        Preconditions.checkArgument(blank > 4, "No separator in %s", text);
        for (String option : Splitter.on(text.substring(4, blank)).omitEmptyStrings()
                .split(text.substring(blank + 1))) {
            setOption(option);
        }
    }

    private void setOption(String option) {
        int colon = option.indexOf(':');
        Preconditions.checkArgument(colon > 0, "Not a search option: %s", option);
        String name = option.substring(0, colon);
        String value = option.substring(colon + 1);
        switch (name) {
            case RETURNS_NON_HITS, VALENCE -> set(name, Boolean.parseBoolean(value));
            case MAX_RESULT_COUNT, TIMEOUT, STEREO, DOUBLE_BOND_STEREO, CHARGE, ISOTOPE, RADICAL, TAUTOMER, VAGUE_BOND ->
                set(name, Integer.parseInt(value));
            case THRESHOLD -> set(name, Float.parseFloat(value));
            case METRIC, CHEM_TERMS_FILTER, FILTER_QUERY -> set(name, value);
            default -> throw new IllegalArgumentException("Unknown search option: " + option);
        }
    }

    @Override
    public void clonecopyOptions(SearchOptions other) {
        if (other instanceof JChemSearchOptions jso) {
            jso.options.clear();
            jso.options.putAll(options);
        }
    }

    @Override
    public String toString() {
        return "searchType:" + getSearchType() + " " + toList();
    }
}
