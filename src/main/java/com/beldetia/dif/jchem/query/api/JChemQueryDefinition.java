/*
 * Holds the parameters of a structure search that runs outside SQL: the query molecule, a chemical
 * filter, a property table name, an SQL filter query and the JChem search options. The options
 * object is kept only in a transient field, so the definition also stores the options as a string
 * list plus the search type. getJChemOptions rebuilds the object from those two when the field is
 * empty. setJChemOptions is the only method that fills all three together.
 */
package com.beldetia.dif.jchem.query.api;

import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.api.SQLParamQueryDefinition;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.List;

import org.openide.util.NbBundle;

public final class JChemQueryDefinition extends NonSqlQueryDefinition {

    // jchem stuff
    private Molecule structure;
    private String chemicalFilter;
    private SchemaQualifiedName propertyTableName;
    private List<String> jchemOptionList;
    /**
     * The value -1 means no search type has been recorded, and rebuilding options in that state
     * throws.
     */
    private int searchOperator = -1;
    /**
     * Transient, so it is skipped when the object is serialized. After that, only jchemOptionList
     * and searchOperator remain to rebuild it.
     */
    private transient JChemSearchOptions jchemOptions;
    private SQLParamQueryDefinition filterQuery;

    public void setJChemOptions(JChemSearchOptions opts) {
        this.jchemOptions = opts;
        this.jchemOptionList = opts.toList();
        this.searchOperator = opts.getSearchType();
    }

    public SchemaQualifiedName getPropertyTableName() {
        return propertyTableName;
    }

    public void setPropertyTableName(SchemaQualifiedName propertyTableName) {
        this.propertyTableName = propertyTableName;
    }

    public JChemSearchOptions getJChemOptions() {
        // Lazy rebuild. Returns null when neither the object nor the list is present, and throws
        // IllegalStateException when a list exists but no search type was recorded.
        if (jchemOptions == null && jchemOptionList != null) {
            jchemOptions = createJChemOptions(jchemOptionList);
        }
        return this.jchemOptions;
    }

    public Molecule getStructure() {
        return structure;
    }

    public void setStructure(Molecule structure) {
        this.structure = structure;
    }

    public String getChemicalFilter() {
        return chemicalFilter;
    }

    public void setChemicalFilter(String chemicalFilter) {
        this.chemicalFilter = chemicalFilter;
    }

    private JChemSearchOptions createJChemOptions(List<String> list) {
        if (this.searchOperator == -1) {
            throw new IllegalStateException(NbBundle.getMessage(JChemQueryDefinition.class, "EXC_MissingSearchOperator"));
        }
        // The rebuilt options start from the stored search type and replay each stored string
        // through setOptions, in list order.
        JChemSearchOptions opts = new JChemSearchOptions(this.searchOperator);
        for (String s : this.jchemOptionList) {
            opts.setOptions(s);
        }
        return opts;
    }

    /**
     * @return the filterQuery
     */
    public SQLParamQueryDefinition getFilterQuery() {
        return filterQuery;
    }

    /**
     * @param filterQuery the filterQuery to set
     */
    public void setFilterQuery(SQLParamQueryDefinition filterQuery) {
        this.filterQuery = filterQuery;
    }

    @Override
    public String toString() {
        // Uses the stored string list rather than the transient options object, so the options
        // still appear when the object has not been rebuilt.
        String myToString = String.format(
                "JChemQuery[uuid=%s, idColumn=%s, filterSql=%s, prop=%s, struct=%s, opts=%s]",
                getUuid().toString(),
                getSelectColumn(),
                getFilterQuery(),
                getPropertyTableName(),
                getStructure(),
                jchemOptionList == null ? null : jchemOptionList.toString());
        StringBuilder sb = new StringBuilder(myToString).append("\n");
        // The non-SQL searches follow on the lines after this one-line summary.
        appendNonSqlSearchesToString(sb);
        return sb.toString();
    }
}
