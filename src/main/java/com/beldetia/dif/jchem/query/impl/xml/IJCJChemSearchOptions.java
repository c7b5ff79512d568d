/*
 * Holds structure search settings as option strings and converts them both ways. setValue parses
 * strings such as "charge:e" or "similarityThreshold:0.8" into fields, and encodeOptions writes
 * the fields back in the same form. createJChemSearchOptions builds a JChemSearchOptions from the
 * fields. The matching options (charge, isotope, radical, valence, tautomer and vague bond) share
 * one map from an integer key to an integer value, and two static tables translate keys and values
 * to and from their names. The search type is set on its own and is used only when building the
 * library object.
 */
package com.beldetia.dif.jchem.query.impl.xml;

import beldetia.sss.search.JChemSearchOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class IJCJChemSearchOptions {

	private static final Logger LOG = Logger.getLogger(IJCJChemSearchOptions.class.getName());

	private static final String PROPERTY_STEREO_OPTIONS = "stereoOptions";
	private static final String PROPERTY_SIMILARY_THRESHOLD = "similarityThreshold";
	private static final String PROPERTY_MAX_RESULT_COUNT = "maxResultCount";
	private static final String PROPERTY_DOUBLE_BOND_STEREO_OPTIONS = "doubleBondStereoOptions";
	private static final String PROPERTY_SCREENING_CONFIG = "screeningConfig";
	private static final String PROPERTY_RETURN_NON_HITS = "returnNonHits";
	private static final String PROPERTY_MAX_EXECUTION_TIME = "maxExecutionTime";

	/**
	 * Maps each key that setValue and encodeOptions know to its option name; it is filled once in
	 * the static block and only read after that.
	 */
	private static final Map<Integer, String> searchConstantKeysToNames = new HashMap<Integer, String>();
	/**
	 * For each key, maps a value to the code written after the colon; the tautomer key (3) has no
	 * entry here.
	 */
	private static final Map<Integer, Map<Integer, String>> searchConstantKeysToValueMap
			= new HashMap<Integer, Map<Integer, String>>();

	/**
	 * Integer keys and values of the matching options, as stored in searchConstants and passed on
	 * to the JChemSearchOptions setters.
	 */
	private static final int TMP_VALENCE_MATCHING_ON = 0;
	private static final int TMP_VALENCE_MATCHING_IGNORE = 1;
	private static final int TMP_OPTION_CHARGE_MATCHING = 5;
	static final int TMP_OPTION_ISOTOPE_MATCHING = 4;
	private static final int TMP_OPTION_RADICAL_MATCHING = 7;
	private static final int TMP_OPTION_VALENCE_MATCHING = 6;
	private static final int TMP_OPTION_VAGUE_BOND = 9;

	static {
		Map<Integer, String> chargeConstantValuesToNames = new HashMap<Integer, String>();
		searchConstantKeysToNames.put(TMP_OPTION_CHARGE_MATCHING, "charge");
		chargeConstantValuesToNames.put(0, "d");
		chargeConstantValuesToNames.put(1, "e");
		chargeConstantValuesToNames.put(2, "i");
		searchConstantKeysToValueMap.put(TMP_OPTION_CHARGE_MATCHING, chargeConstantValuesToNames);

		Map<Integer, String> isotopeConstantValuesToNames = new HashMap<Integer, String>();
		searchConstantKeysToNames.put(TMP_OPTION_ISOTOPE_MATCHING, "isotope");
		isotopeConstantValuesToNames.put(0, "d");
		isotopeConstantValuesToNames.put(1, "e");
		isotopeConstantValuesToNames.put(2, "i");
		searchConstantKeysToValueMap.put(TMP_OPTION_ISOTOPE_MATCHING, isotopeConstantValuesToNames);


		Map<Integer, String> radicalConstantValuesToNames = new HashMap<Integer, String>();
		searchConstantKeysToNames.put(TMP_OPTION_RADICAL_MATCHING, "radical");
		radicalConstantValuesToNames.put(0, "d");
		radicalConstantValuesToNames.put(1, "e");
		radicalConstantValuesToNames.put(2, "i");
		searchConstantKeysToValueMap.put(TMP_OPTION_RADICAL_MATCHING, radicalConstantValuesToNames);

		Map<Integer, String> valenceConstantValuesToNames = new HashMap<Integer, String>();
		searchConstantKeysToNames.put(TMP_OPTION_VALENCE_MATCHING, "valence");
		valenceConstantValuesToNames.put(TMP_VALENCE_MATCHING_ON, "d");
		valenceConstantValuesToNames.put(TMP_VALENCE_MATCHING_IGNORE, "i");
		searchConstantKeysToValueMap.put(TMP_OPTION_VALENCE_MATCHING, valenceConstantValuesToNames);

		searchConstantKeysToNames.put(3, "tautomer");

		Map<Integer, String> vagueBondConstantValuesToNames = new HashMap<Integer, String>();
		searchConstantKeysToNames.put(TMP_OPTION_VAGUE_BOND, "vagueBond");
		vagueBondConstantValuesToNames.put(0, "n");
		vagueBondConstantValuesToNames.put(1, "1");
		vagueBondConstantValuesToNames.put(2, "2");
		vagueBondConstantValuesToNames.put(3, "3");
		vagueBondConstantValuesToNames.put(4, "4");
		searchConstantKeysToValueMap.put(TMP_OPTION_VAGUE_BOND, vagueBondConstantValuesToNames);
	}

	/**
	 * Maps a matching option key to its value; when a key is missing, createJChemSearchOptions
	 * uses that option's default.
	 */
	private Map<Integer, Integer> searchConstants = new HashMap<Integer, Integer>();
	private String stereoSearchMode;
	private Integer doubleBondStereoSearchMode;
	private Float similarityThreshold;
	private String screeningConfig;
	private Integer maxResultCount;
	private Boolean returnNonHits;
	private Integer maxExecutionTime;
	private int searchType;

	public IJCJChemSearchOptions() {
		// NOP
	}

	/**
	 * Copies by encoding the other object and parsing the strings back; the search type is not in
	 * the encoded list, so the copy keeps 0 until setSearchType is called.
	 */
	public IJCJChemSearchOptions(IJCJChemSearchOptions opts) {
		List<String> vals = opts.encodeOptions();
		this.setValues(vals);
	}

	public void clearValue(Integer key) {
		searchConstants.remove(key);
	}

	public void setValue(Integer key, Integer value) {
		searchConstants.put(key, value);
	}

	public Integer getValue(Integer key) {
		return searchConstants.get(key);
	}

	public void setStereoSearchMode(String value) {
		this.stereoSearchMode = value;
	}

	public String getStereoSearchMode() {
		return stereoSearchMode;
	}

	public int getSearchType() {
		return searchType;
	}

	public void setSearchType(int searchType) {
		this.searchType = searchType;
	}

	public void setDoubleBondStereoSearchMode(Integer value) {
		this.doubleBondStereoSearchMode = value;
	}

	public Integer getDoubleBondStereoSearchMode() {
		return doubleBondStereoSearchMode;
	}

	public Float getSimilarityThreshold() {
		return similarityThreshold;
	}

	public void setSimilarityThreshold(Float threshold) {
		this.similarityThreshold = threshold;
	}

	public String getScreeningConfig() {
		return screeningConfig;
	}

	public void setScreeningConfig(String val) {
		this.screeningConfig = val;
	}

	public void setMaxResultCount(Integer value) {
		this.maxResultCount = value;
	}

	public Integer getMaxResultCount() {
		return maxResultCount;
	}

	public Boolean getReturnNonHits() {
		return returnNonHits;
	}

	public void setReturnNonHits(Boolean val) {
		this.returnNonHits = val;
	}

	public void setMaxExecutionTime(Integer value) {
		this.maxExecutionTime = value;
	}

	public Integer getMaxExecutionTime() {
		return maxExecutionTime;
	}

	/**
	 * Parses one option string and updates one field; bad input is logged and ignored rather than
	 * thrown. The text is trimmed and split on colons, so a value that contains a colon gives more
	 * than two parts and is rejected as an invalid key.
	 */
	public void setValue(String option) {
		LOG.fine("Reinstating JChemSearchOption: " + option);
		int key = -1, value = -1;
		String[] parts = option.trim().split(":");
		// A bare word is either returnNonHits, which sets that flag to true, or a matching option
		// name, which stores value 1; for example "isotope" stores key 4 with value 1.
		if (parts.length == 1) {
			if (PROPERTY_RETURN_NON_HITS.equals(parts[0])) {
				returnNonHits = true;
				return;
			}
			// Names in the table are unique, so a linear scan that stops at the first hit finds
			// the key.
			for (Map.Entry<Integer, String> e : searchConstantKeysToNames.entrySet()) {
				String val = e.getValue();
				if (val.equals(parts[0])) {
					key = e.getKey();
					value = 1;
					break;
				}
			}
		} else if (parts.length == 2) {
			// Named settings are handled first and return at once; only other names fall through
			// to the matching-option lookup.
			if (PROPERTY_STEREO_OPTIONS.equals(parts[0])) {
				stereoSearchMode = parts[1];
				return;
			} else if (PROPERTY_DOUBLE_BOND_STEREO_OPTIONS.equals(parts[0])) {
				// Codes N, M and A map to 2, 1 and 0, the reverse of encodeOptions; any other code
				// leaves the field unchanged.
				if ("N".equals(parts[1])) {
					doubleBondStereoSearchMode = 2;
				} else if ("M".equals(parts[1])) {
					doubleBondStereoSearchMode = 1;
				} else if ("A".equals(parts[1])) {
					doubleBondStereoSearchMode = 0;
				} else {
					LOG.info("Bad value for double bond stereo option: " + parts[1]);
				}
				return;
			} else if (PROPERTY_SIMILARY_THRESHOLD.equals(parts[0])) {
				// A number that fails to parse leaves the earlier value in place.
				try {
					similarityThreshold = Float.parseFloat(parts[1]);
				} catch (NumberFormatException nfe) {
					LOG.info("Bad value for similarity threshold: " + parts[1]);
				}
				return;
			} else if (PROPERTY_SCREENING_CONFIG.equals(parts[0])) {
				screeningConfig = parts[1];
				return;
			} else if (PROPERTY_MAX_RESULT_COUNT.equals(parts[0])) {
				try {
					maxResultCount = Integer.parseInt(parts[1]);
				} catch (NumberFormatException nfe) {
					LOG.info("Bad value for max result count option: " + parts[1]);
				}
				return;
			} else if (PROPERTY_MAX_EXECUTION_TIME.equals(parts[0])) {
				try {
					maxExecutionTime = Integer.parseInt(parts[1]);
				} catch (NumberFormatException nfe) {
					LOG.info("Bad value for max execution time option: " + parts[1]);
				}
				return;
			}

			// Finds the key by name, then the value by its code; "charge:e" gives key 5 and value
			// 1. An unknown code leaves value at -1.
			for (Map.Entry<Integer, String> e1 : searchConstantKeysToNames.entrySet()) {
				String val = e1.getValue();
				if (val.equals(parts[0])) {
					key = e1.getKey();
					Map<Integer, String> valsMap = searchConstantKeysToValueMap.get(key);
					for (Map.Entry<Integer, String> e2 : valsMap.entrySet()) {
						String val2 = e2.getValue();
						if (val2.equals(parts[1])) {
							value = e2.getKey();
							break;
						}
					}
					break;
				}
			}
		}
		// Both markers must be cleared before storing; value stays -1 only on the two-part path,
		// so parts[1] exists when it is logged.
		if (key == -1) {
			LOG.info("Invalid search option key: " + parts[0]);
			return;
		}
		if (value == -1) {
			LOG.info("Invalid search option value: " + parts[1]);
			return;
		}
		searchConstants.put(key, value);
	}

	public void setValues(List<String> values) {
		for (String val : values) {
			setValue(val);
		}
	}

	/**
	 * Writes only the fields that are set, as strings that setValue can read back. returnNonHits
	 * appears as a bare word and only when true, so false and unset give the same output.
	 */
	public List<String> encodeOptions() {
		List<String> options = new ArrayList<String>();
		if (stereoSearchMode != null) {
			options.add(PROPERTY_STEREO_OPTIONS + ":" + stereoSearchMode);
		}
		// A mode other than 0, 1 or 2 is left out of the list.
		if (doubleBondStereoSearchMode != null) {
			String doubleBondCode = null;
			if (doubleBondStereoSearchMode == 2) {
				doubleBondCode = "N";
			} else if (doubleBondStereoSearchMode == 1) {
				doubleBondCode = "M";
			} else if (doubleBondStereoSearchMode == 0) {
				doubleBondCode = "A";
			}
			if (doubleBondCode != null) {
				options.add(PROPERTY_DOUBLE_BOND_STEREO_OPTIONS + ":" + doubleBondCode);
			}
		}
		if (similarityThreshold != null) {
			options.add(PROPERTY_SIMILARY_THRESHOLD + ":" + similarityThreshold);
		}
		if (screeningConfig != null) {
			options.add(PROPERTY_SCREENING_CONFIG + ":" + screeningConfig);
		}
		if (maxResultCount != null) {
			options.add(PROPERTY_MAX_RESULT_COUNT + ":" + maxResultCount);
		}
		if (returnNonHits != null && returnNonHits) {
			options.add(PROPERTY_RETURN_NON_HITS);
		}
		if (maxExecutionTime != null) {
			options.add(PROPERTY_MAX_EXECUTION_TIME + ":" + maxExecutionTime);
		}

		// Entries come in HashMap order, so the position of matching options in the list is not
		// fixed.
		for (Map.Entry<Integer, Integer> e : searchConstants.entrySet()) {
			Integer key = e.getKey();
			Integer val = e.getValue();
			String prefix = searchConstantKeysToNames.get(key);
			Map<Integer, String> valMap = searchConstantKeysToValueMap.get(key);
			String suffix = null;
			if (valMap != null) {
				suffix = valMap.get(val);
			}
			// A key whose value has no code is written as the bare name when nonzero and dropped
			// when zero, and setValue reads a bare name back as 1; keys with no name are logged
			// and skipped.
			if (prefix == null) {
				LOG.info("Invalid search constant key: " + key);
			} else if (suffix == null) {
				if (val != 0) {
					options.add(prefix);
				}
			} else {
				options.add(prefix + ":" + suffix);
			}

		}

		return options;
	}

	/**
	 * Builds a new JChemSearchOptions of the stored search type and copies only the fields that
	 * are set; each matching option gets a value, either from searchConstants or from a fixed
	 * default.
	 */
	public JChemSearchOptions createJChemSearchOptions() {
		final JChemSearchOptions opts = new JChemSearchOptions(this.searchType);
		if (returnNonHits != null) {
			opts.setReturnsNonHits(this.getReturnNonHits());
		}
		if (maxResultCount != null) {
			opts.setMaxResultCount(this.maxResultCount);
		}
		if (maxExecutionTime != null) {
			opts.setTotalSearchTimeoutLimitMilliseconds((int) maxExecutionTime.longValue());
		}
		if (similarityThreshold != null) {
			// The stored value is a similarity, while the library takes a dissimilarity, so 0.8
			// becomes about 0.2.
			opts.setDissimilarityThreshold(1.0f - similarityThreshold);
		}
		if (screeningConfig != null) {
			opts.setDissimilarityMetric(screeningConfig);
		}
		final String ssm = this.getStereoSearchMode();
		if (ssm != null) {
			// The text is compared ignoring case: On gives 0, Exact gives 2 and Off gives 1; any
			// other text leaves the library's default.
			if ("On".equalsIgnoreCase(ssm)) {
				opts.setStereoSearchType(0);
			} else if ("Exact".equalsIgnoreCase(ssm)) {
				opts.setStereoSearchType(2);
			} else if ("Off".equalsIgnoreCase(ssm)) {
				opts.setStereoSearchType(1);
			}
		}
		final Integer dbs = this.getDoubleBondStereoSearchMode();
		if (dbs != null) {
			opts.setDoubleBondStereoMatchingMode(dbs.intValue());
		}
		final Integer chargesOpts = this.getValue(TMP_OPTION_CHARGE_MATCHING);
		if (chargesOpts == null) {
			// Charge, isotope and radical default to 0 when unset; a stored value is passed
			// through unchanged.
			opts.setChargeMatching(0);
		} else {
			opts.setChargeMatching(chargesOpts.intValue());
		}
		final Integer isotopesOpts = this.getValue(TMP_OPTION_ISOTOPE_MATCHING);
		if (isotopesOpts == null) {
			opts.setIsotopeMatching(0);
		} else {
			opts.setIsotopeMatching(isotopesOpts.intValue());
		}
		final Integer radicalsOpts = this.getValue(TMP_OPTION_RADICAL_MATCHING);
		if (radicalsOpts == null) {
			opts.setRadicalMatching(0);
		} else {
			opts.setRadicalMatching(radicalsOpts.intValue());
		}
		final Integer valenceOpts = this.getValue(TMP_OPTION_VALENCE_MATCHING);
		// Valence matching stays on unless the stored value is the ignore value 1, so any other
		// number also turns it on.
		if (valenceOpts == null) {
			opts.setValenceMatching(true);
		} else {
			switch (valenceOpts) {
				case TMP_VALENCE_MATCHING_IGNORE:
					opts.setValenceMatching(false);
					break;
				default:
					opts.setValenceMatching(true);
					break;
			}
		}

		final Integer tautomerOpts = this.getValue(3);
		if (tautomerOpts == null) {
			// Unset tautomer and vague bond options default to 2 and 5; stored values are passed
			// as they are, without a lookup in the code tables.
			opts.setTautomerSearch(2);
		} else {
			opts.setTautomerSearch(tautomerOpts.intValue());
		}

		final Integer vagueBondOpts = this.getValue(TMP_OPTION_VAGUE_BOND);
		if (vagueBondOpts == null) {
			opts.setVagueBondLevel(5);
		} else {
			opts.setVagueBondLevel(vagueBondOpts);
		}

		return opts;
	}
}
