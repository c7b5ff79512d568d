/*
 * An immutable, ordered list of sort items, one per field, where the first item has the highest
 * priority. Equality and hashing go by that list alone, so two directives with the same items in a
 * different order differ. Where nulls go is not stored: getNullPositionAfterOrdering looks it up
 * on each call through the DBSchemaCapability of the schema that owns the first item's field. It
 * falls back to the database default when there are no items or no such capability.
 */
package com.im.df.api.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.df.api.capabilities.DBSchemaCapability;
import com.im.df.api.capabilities.DBSchemaCapability.NullPositionAfterOrdering;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * How rows are sorted: fields in order of priority, each ascending or descending. Where nulls
 * go is the setting of the fields' schema.
 */
public final class SortDirective {

    /** No sorting. */
    public static final SortDirective EMPTY = new SortDirective(ImmutableList.of());

    private final List<Item> sorts;

    public SortDirective(List<Item> sorts) {
        // The copy means later changes to the caller's list do not reach the directive, so
        // getSorts can return the field itself; Guava's copyOf also rejects null elements.
        this.sorts = ImmutableList.copyOf(sorts);
    }

    public List<Item> getSorts() {
        return sorts;
    }

    public List<DFField> getFields() {
        return sorts.stream().map(Item::getField).collect(ImmutableList.toImmutableList());
    }

    /** The directive without the sorts on the given fields. */
    public static SortDirective removeFields(SortDirective sort, Collection<DFField> fields) {
        // Builds a new directive and leaves the given one unchanged, keeping the order of the
        // remaining items; for example, sorts [a asc, b desc] minus {a} gives [b desc].
        return new SortDirective(sort.sorts.stream().filter(item -> !fields.contains(item.getField())).toList());
    }

    /** The null ordering set on the schema of the sorted fields. */
    public NullPositionAfterOrdering getNullPositionAfterOrdering() {
        if (!sorts.isEmpty()) {
            // Only the first item's field is looked at, so fields from another schema later in the
            // list do not change the answer.
            DBSchemaCapability dbSchema = DIFUtilities.findCapability(sorts.get(0).getField().getEntity().getSchema(), DBSchemaCapability.class);
            if (dbSchema != null) {
                return dbSchema.getNullPositionAfterOrdering();
            }
        }
        // Reached both for an empty directive and for a schema without a DBSchemaCapability.
        return NullPositionAfterOrdering.ORDER_NULL_BY_DB_DEFAULT;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SortDirective other && sorts.equals(other.sorts);
    }

    @Override
    public int hashCode() {
        return sorts.hashCode();
    }

    @Override
    public String toString() {
        // A list prints with brackets and commas, giving for example "SortDirective[name asc, id
        // desc]".
        return "SortDirective" + sorts;
    }

    /** One sorted field. */
    public static final class Item {

        private final DFField field;
        private final boolean ascending;

        public Item(DFField field, boolean ascending) {
            // The null check here lets equals, hashCode and toString use the field without
            // checking it.
            this.field = Preconditions.checkNotNull(field, "field");
            this.ascending = ascending;
        }

        public DFField getField() {
            return field;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Item other && field.equals(other.field) && ascending == other.ascending;
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, ascending);
        }

        @Override
        public String toString() {
            return field.getName() + (ascending ? " asc" : " desc");
        }
    }
}
