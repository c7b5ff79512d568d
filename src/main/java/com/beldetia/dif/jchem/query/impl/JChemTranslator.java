/*
 * Lets a structural search term run as a JChem query instead of plain SQL. accept marks an
 * expression as NON_SQL when its operator is one of the structural operators of the expression's
 * field. createQuery turns such an expression into a JChemQueryDefinition. That definition carries
 * the JChem property table of the field's entity, the structure from the second operand, an
 * optional chemical filter from the third, and search options taken from the expression or built
 * from its operator.
 */
package com.beldetia.dif.jchem.query.impl;

import beldetia.sss.search.JChemSearchOptions;

import com.beldetia.dif.jchem.query.api.JChemQueryDefinition;
import com.beldetia.dif.query.api.NonSqlQueryDefinition;
import com.beldetia.dif.query.spi.SQLTranslator;
import com.google.common.base.Preconditions;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.chem.ChemUtils;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermValue;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.DIFUtilities;

import java.util.List;

import org.openide.util.lookup.ServiceProvider;

/**
 * Registered as a SQLTranslator service through the NetBeans lookup, so it is found without a
 * direct reference.
 */
@ServiceProvider(service = SQLTranslator.class)
public final class JChemTranslator implements SQLTranslator {

    @Override
    public ExpressionType accept(DFTermExpression expr) {
        DFOperator op = expr.getOperator();
        // Any other operator gives UNKNOWN rather than NON_SQL.
        if (Operators.getAllStructural(DFTermExpressions.getField(expr)).contains(op)) {
            return ExpressionType.NON_SQL;
        }
        return ExpressionType.UNKNOWN;
    }

    @Override
    public NonSqlQueryDefinition createQuery(DFTermExpression expr) {
        DFField field = DFTermExpressions.getField(expr);
        final List<DFOperator> ops = Operators.getAllStructural(field);
        // Repeats the accept test, so a non-structural expression gets null instead of a
        // definition.
        if (!ops.contains(expr.getOperator())) {
            return null;
        }
        final DFEntity parent = field.getEntity();
        final JChemQueryDefinition queryDefinition = new JChemQueryDefinition();
        final JChemBaseEntityCapability jcbEntCap = DIFUtilities.findCapability(parent, JChemBaseEntityCapability.class);
        // Fails with a NullPointerException naming the entity when the entity has no JChem
        // capability, because the property table comes only from there.
        Preconditions.checkNotNull(jcbEntCap, "%s must have JChemBaseEntityCapability", parent);
        queryDefinition.setPropertyTableName(jcbEntCap.getJChemPropertyTable());
        // Operand 1 must be a DFTermValue holding a MarvinStructure; any other type fails with a
        // ClassCastException.
        final DFTermValue structureTerm = (DFTermValue) expr.getOperands().get(1);
        String chemFilter = null;
        // The filter is optional: with two operands, or a null value in the third, it stays null,
        // and any other value is turned into text with toString.
        if (expr.getOperands().size() > 2) {
            final DFTermValue chemTermsFilterTerm = (DFTermValue) expr.getOperands().get(2);
            chemFilter = chemTermsFilterTerm.getValue() == null
                    ? null
                    : chemTermsFilterTerm.getValue().toString();
        }

        final MarvinStructure struct = (MarvinStructure) structureTerm.getValue();
        queryDefinition.setStructure(struct.getNative());
        queryDefinition.setChemicalFilter(chemFilter);
        // The options map may lack this key; the search then takes the defaults of the operator's
        // search type.
        final JChemSearchOptions options = (JChemSearchOptions) expr.getOptions().get("jchemSearchOptions");
        queryDefinition.setJChemOptions(options != null ? options
                : new JChemSearchOptions(ChemUtils.genSearchType(expr.getOperator())));
        return queryDefinition;
    }

}
