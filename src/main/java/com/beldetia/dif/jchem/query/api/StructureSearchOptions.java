/*
 * Extends JChem search options with a relevance sort order and a structure field. The relevance
 * order survives the string form: toList appends a "relevance:VALUE" entry unless the order is
 * NONE. setOptions recognises that entry, and a "sep=" string that carries it, before passing
 * anything else to the superclass. The structure field is never written to the list, so setOptions
 * does not restore it.
 */
package com.beldetia.dif.jchem.query.api;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;

import com.im.df.api.ddl.DFField;

import java.util.ArrayList;

public class StructureSearchOptions extends JChemSearchOptions {

    public enum RelevanceOrder {
        NONE, ASC, DESC;
    }
    private RelevanceOrder relevance = RelevanceOrder.NONE;
    private static final String RELEVANCE_KEY = "relevance";

    public StructureSearchOptions(int searchType) {
        super(searchType);
    }
    private DFField structureField;

    @Override
    public void clonecopy(SearchOptions other) {
        super.clonecopy(other);
        // Both clone-copy overrides run the superclass copy first and then copyOptions for the two
        // extra fields.
        copyOptions(other);
    }

    @Override
    public void clonecopyOptions(SearchOptions other) {
        super.clonecopyOptions(other);
        copyOptions(other);
    }

    /**
     * Assigns this instance's structure field and relevance to other. Any other type of
     * SearchOptions is left untouched.
     */
    private void copyOptions(SearchOptions other) {
        if (other instanceof StructureSearchOptions) {
            StructureSearchOptions sso = (StructureSearchOptions) other;
            sso.structureField = this.structureField;
            sso.relevance = this.relevance;
        }
    }

    public RelevanceOrder getRelevance() {
        return relevance;
    }

    public void setRelevance(RelevanceOrder relevance) {
        this.relevance = relevance;
    }

    public DFField getStructureField() {
        return structureField;
    }

    public void setStructureField(DFField structureField) {
        this.structureField = structureField;
    }

    @Override
    public ArrayList<String> toList() {
        ArrayList<String> ret = new ArrayList<String>();
        ret.addAll(super.toList());
        if (relevance != RelevanceOrder.NONE) {
            // With DESC the list ends with "relevance:DESC". With NONE nothing is added, and a
            // rebuilt object keeps its default of NONE.
            ret.add(RELEVANCE_KEY + ":" + relevance);
        }
        return ret;
    }

    @Override
    public void setOptions(String optionString) {
        // Only "relevance:VALUE" entries, as written by toList, and "sep=" strings containing "relevance"
        // are handled here. For "sep=" strings the second space-separated token must be
        // "relevance:VALUE", and VALUE must name an enum constant or valueOf throws.
        // Anything else goes to the superclass.
        if (optionString != null && optionString.startsWith(RELEVANCE_KEY + ":")) {
            // The prefix is RELEVANCE_KEY.length() + 1 = 10 characters, so "relevance:ASC" yields
            // "ASC".
            relevance = RelevanceOrder.valueOf(optionString.substring(RELEVANCE_KEY.length() + 1));
            return;
        }
        if (optionString != null && optionString.startsWith("sep=") && optionString.contains(RELEVANCE_KEY)) {
            // For example, "sep=X relevance:DESC" splits into "sep=X" and "relevance:DESC", and
            // then into key "relevance" and value "DESC". A string with no space, or with no colon
            // in its second token, throws ArrayIndexOutOfBoundsException.
            String[] parts = optionString.split(" ");
            String[] opts = parts[1].split(":");
            String key = opts[0];
            String value = opts[1];
            if (RELEVANCE_KEY.equals(key)) {
                relevance = RelevanceOrder.valueOf(value);
                return;
            }
        }
        // A "sep=" string whose second token has some other key also falls through to here.
        super.setOptions(optionString);
    }
}
