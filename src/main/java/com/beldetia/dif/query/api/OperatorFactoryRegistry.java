/*
 * Process-wide singleton that turns a field and operator into a matcher by asking every
 * OperatorFactory in the default Lookup in turn. Both methods first reject null field, operator or
 * options. They return the first non-null result and throw IllegalStateException when no factory
 * answers. Factories are queried again on each call, with nothing cached.
 */
package com.beldetia.dif.query.api;

import com.beldetia.dif.query.spi.LocalFieldMatcher;
import com.beldetia.dif.query.spi.OperatorFactory;
import com.beldetia.dif.query.spi.SelectAppender;
import com.google.common.base.Preconditions;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

public final class OperatorFactoryRegistry {
    private static final OperatorFactoryRegistry INSTANCE = new OperatorFactoryRegistry();

    private OperatorFactoryRegistry() {
    }

    public static OperatorFactoryRegistry getInstance() {
        return INSTANCE;
    }

    public LocalFieldMatcher createFieldMatcher(DFField field, DFOperator operator,
            Map<String, Object> options, List<?> otherOperands) throws IllegalArgumentException {
        checkArguments(field, operator, options);
        Preconditions.checkNotNull(otherOperands, "The other operands cannot be null");

        // Lookup order decides which factory wins when several accept the same operator; factories
        // after the first match are never asked.
        for (OperatorFactory factory : Lookup.getDefault().lookupAll(OperatorFactory.class)) {
            LocalFieldMatcher result = factory.createFieldMatcher(
                    field, operator, options, otherOperands);

            if (result != null) {
                return result;
            }
        }

        throw new IllegalStateException(MessageFormat.format("No OperatorFactory defined for operator {0}", operator));
    }

    public SelectAppender.FieldMatch createSqlFieldMatch(DFField field, DFOperator operator,
            Map<String, Object> options) {
        checkArguments(field, operator, options);

        for (OperatorFactory factory : Lookup.getDefault().lookupAll(OperatorFactory.class)) {
            SelectAppender.FieldMatch result = factory.createSqlFieldMatch(field, operator, options);

            if (result != null) {
                return result;
            }
        }

        // In MessageFormat the doubled single quotes yield literal quotes, so the operator prints
        // quoted, e.g. 'LIKE'.
        throw new IllegalStateException(MessageFormat.format("No OperatorFactory defined for operator: ''{0}''", operator));
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message. otherOperands
     * is checked separately because only the local matcher takes it.
     */
    private void checkArguments(DFField field, DFOperator operator, Map<String, Object> options) {
        Preconditions.checkNotNull(field, "The field cannot be null.");
        Preconditions.checkNotNull(operator, "The operator cannot be null.");
        Preconditions.checkNotNull(options, "The search options cannot be null.");
    }
}
