package com.im.commons.db.dml;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple SELECT built from select elements and WHERE conditions, as used for subqueries. The
 * FROM clause lists the tables of the select elements and of their joins; tables named only in
 * conditions are left to the enclosing query (correlation).
 */
public final class SQLSelectStatement {

    /** An entry of the select list. */
    public interface Element {

        TableDefinition getTable();

        /** How the table is reached from the primary table of its set. */
        SQLJoin getJoin();

        void appendTo(StringBuilder sb, TermEncoder encoder);
    }

    private final TermEncoder encoder;
    private final List<Element> selectElements = new ArrayList<>();
    private SQLWhereClauseCompositeElement where;

    SQLSelectStatement(TermEncoder encoder) {
        this.encoder = Preconditions.checkNotNull(encoder, "encoder");
    }

    public void addSelectElement(Element element) {
        selectElements.add(Preconditions.checkNotNull(element, "element"));
    }

    /**
     * Joins the condition to those added before with the operator; a change of operator nests
     * what was there, so "a AND b" then OR c gives "(a AND b) OR c".
     */
    public void addWhereClauseElement(SQLWhereClauseElement element, SQLWhereClauseCompositeElement.Type type) {
        if (where == null || where.getType() != type) {
            SQLWhereClauseCompositeElement composite = new Composite(type);
            if (where != null) {
                composite.addElement(where);
            }
            where = composite;
        }
        where.addElement(element);
    }

    public String generateSql() {
        Preconditions.checkState(!selectElements.isEmpty(), "Nothing to select");
        StringBuilder sb = new StringBuilder("SELECT ");
        Set<TableDefinition> tables = new LinkedHashSet<>();
        Composite conditions = new Composite(SQLWhereClauseCompositeElement.Type.AND);
        for (Element e : selectElements) {
            if (e != selectElements.get(0)) {
                sb.append(", ");
            }
            e.appendTo(sb, encoder);
            tables.add(e.getTable());
            for (SQLJoin.Path path : e.getJoin().getPaths()) {
                for (int i = 0; i < path.getTable1Columns().size(); i++) {
                    TableColumn c1 = path.getTable1Columns().get(i);
                    TableColumn c2 = path.getTable2Columns().get(i);
                    tables.add(c1.getTable());
                    tables.add(c2.getTable());
                    conditions.addElement((b, enc) -> b.append(enc.encodeTableColumnRef(c1.getTable().getName(), c1.getColumn()))
                            .append(" = ").append(enc.encodeTableColumnRef(c2.getTable().getName(), c2.getColumn())));
                }
            }
        }
        sb.append(" FROM ");
        boolean first = true;
        for (TableDefinition t : tables) {
            sb.append(first ? "" : ", ");
            t.appendTo(sb, encoder);
            first = false;
        }
        if (where != null) {
            conditions.addElement(where);
        }
        if (!conditions.elements.isEmpty()) {
            sb.append(" WHERE ");
            conditions.appendTo(sb, encoder);
        }
        return sb.toString();
    }

    private static final class Composite implements SQLWhereClauseCompositeElement {

        private final Type type;
        private final List<SQLWhereClauseElement> elements = new ArrayList<>();

        Composite(Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public void addElement(SQLWhereClauseElement element) {
            elements.add(element);
        }

        @Override
        public void appendTo(StringBuilder sb, TermEncoder encoder) {
            for (int i = 0; i < elements.size(); i++) {
                sb.append(i == 0 ? "(" : ") " + type + " (");
                elements.get(i).appendTo(sb, encoder);
            }
            sb.append(')');
        }
    }
}
