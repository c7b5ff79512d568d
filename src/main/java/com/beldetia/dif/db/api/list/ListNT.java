package com.beldetia.dif.db.api.list;

import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.beldetia.dif.db.api.item.newtype.StoredItemNT;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * The new type of a list of values of an entity's field (its ids by default), owned by the
 * schema's user; it also builds the stored lists, whose values load when first asked for.
 */
public final class ListNT extends StoredItemNT<DFList, ListInfo, ListNT.Options> {

    public static final String TYPE = "IJC_Default_Implementation_v1_List";

    private final ListsContainer container;

    public ListNT(ListsContainer container) {
        super(container.getEntityImpl().getSchemaImpl(), TYPE, ModelChangeDescription.PhysicalType.LIST);
        this.container = container;
    }

    @Override
    protected Options createOptions() {
        return new Options(container);
    }

    @Override
    protected DFItem getParent() {
        return container.getEntityImpl();
    }

    @Override
    protected ListInfo createInfo(String id, Options options) {
        DFField field = options.getField() != null ? options.getField() : container.getEntityImpl().getIdField();
        // the stored parent is the entity, the list's parent item its field
        return fill(ListInfo.builder(), id, options).setParentId(field.getId())
                .setValuesAndTimestamp(options.getValues(), System.currentTimeMillis()).build();
    }

    @Override
    public DFList applyChangeToModel(ListInfo info, DFEnvironmentRW env) {
        ListImpl list = ListImpl.createLazy(container.getEntityImpl(), info, getSchemaImpl().getUsername());
        container.registerItem(list, true, env);
        return list;
    }

    /** Options of a new list: its name, field and values. */
    public static final class Options extends SingleDFItemNTO<DFList> {

        private DFField field;
        private List<?> values = Collections.emptyList();

        Options(ListsContainer container) {
            super(container, DBNameUtils.VType.LIST, NbBundle.getMessage(ListNT.class, "ListNT.defaultName"));
        }

        public DFField getField() {
            return field;
        }

        public void setField(DFField field) {
            this.field = field;
        }

        public List<?> getValues() {
            return values;
        }

        public void setValues(List<?> values) {
            this.values = values;
        }
    }
}
