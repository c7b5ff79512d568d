/*
 * Builds SQL text from a String.format template whose arguments are resolved only when
 * createFragment runs. Table columns become references from a SymbolProvider, and nested
 * FragmentSources are rendered recursively, so fragments can form trees. Operator is such a tree
 * node that joins its children with AND or OR, and StaticSQL returns fixed text.
 */
package com.beldetia.dif.query.impl;

import com.beldetia.dif.query.spi.FragmentSource;
import com.beldetia.dif.query.spi.SymbolProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.dml.TableColumn;

import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of the FragmentSource using java.lang.String.format method.
 */
public class FragmentImpl implements FragmentSource {

    private final String template;
    private final Object[] parameters;

    public FragmentImpl(String template, Object... parameters) {
        this.template = template;
        this.parameters = parameters;
    }
    
    /**
     * Any other value, including null, is passed to String.format unchanged.
     */
    protected Object resolve(Object p, SymbolProvider symbols) {
        if (p instanceof TableColumn) {
            final TableColumn tc = (TableColumn) p;
            return symbols.getColumnRef(tc.getTable().getName(), tc.getColumn());
        }
        if (p instanceof FragmentSource) {
            return ((FragmentSource) p).createFragment(symbols);
        }
        return p;
    }
    
    protected Object[] resolveParameters(Object[] parameters, SymbolProvider symbols) {
        // Writes into a new array, so the stored parameters stay unresolved and the fragment can
        // be rendered again against another SymbolProvider.
        final Object[] copy = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Object p = parameters[i];
            copy[i] = resolve(p, symbols);
        }
        return copy;
    }
    
    @Override
    public String createFragment(SymbolProvider stmt) {
        final Object[] params = resolveParameters(parameters, stmt);
        return String.format(template, params);
    }

    public static final class Operator extends FragmentImpl implements Composite {
        private static final String AND = "AND";
        private static final String OR = "OR";
        
        public static Operator createAndOperator() {
            return new Operator(AND);
        }
        
        public static Operator createOrOperator() {
            return new Operator(OR);
        }

        /**
         * Accepts only "AND" or "OR" exactly; anything else fails the constructor's check with an
         * IllegalArgumentException.
         */
        public static Operator create(String op) {
            return new Operator(op);
        }

        /**
         * LinkedList keeps the order in which components were added, and that is the order they
         * appear in the output.
         */
        private final List<FragmentSource> items = new LinkedList<FragmentSource>();
        private final String operator;
        
        private Operator(String operator) {
            // Passes no template; this class overrides createFragment and never formats one.
            super(null);
            Preconditions.checkArgument(AND.equals(operator) || OR.equals(operator), 
                    "Wrong operator '%s'used; AND and OR is accepted", operator);
            this.operator = operator;
        }

        @Override
        public void addComponent(FragmentSource fragment) {
            items.add((fragment));
        }

        public List<FragmentSource> getItems() {
            return ImmutableList.copyOf(items);
        }

        /**
         * True when there are no items or every item is an empty Composite; any plain
         * FragmentSource counts as content even if it renders as an empty string.
         */
        @Override
        public boolean isEmpty() {
            if (items.isEmpty()) {
                return true;
            }
            for (FragmentSource src : items) {
                // FragmentSource objects instanceof Composite can be empty as well
                // we cannot say anything about others
                if (!(src instanceof Composite)) {
                    return false;
                }
                if (!((Composite) src).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Joins the non-empty resolved fragments with the operator.
         *
         * @param stmt the SymbolProvider to resolve the dependencies (tables, columns etc)
         * @return the joined query string; wrapped into brackets when there are at least two
         * components and the result is not empty
         */
        @Override
        public String createFragment(final SymbolProvider stmt) {
            // Each item is a FragmentSource, so resolveParameters renders every child through its
            // own createFragment.
            final FragmentSource[] fragments = items.toArray(new FragmentSource[items.size()]);
            
            StringBuilder sb = new StringBuilder();
            for (Object o : resolveParameters(fragments, stmt)) {

                // empty fragments are skipped
                if (!"".equals(o.toString())) {
                    if (sb.length() > 0) {
                        sb.append(" ").append(operator).append(" ");
                    }
                    sb.append(o);
                }
            }
            // The bracket test counts items, not rendered parts: three items rendering "a", "" and
            // "b" give "(a AND b)", two items "a" and "" give "(a)", and a single item "a" stays
            // "a".
            if (fragments.length < 2 || sb.toString().length() == 0) {
                return sb.toString();
            } else {
                sb.insert(0, "(");
                return sb.append(")").toString();
            }
        }

        public String getOperator() {
            return operator;
        }
    }
    
    public static final class StaticSQL implements FragmentSource {
        private final String sql;

        public StaticSQL(String sql) {
            this.sql = sql;
        }

        @Override
        public String createFragment(SymbolProvider stmt) {
            return sql;
        }
        
        public String getSql() {
            return sql;
        }
    }
}
