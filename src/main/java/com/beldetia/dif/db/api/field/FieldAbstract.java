/*
 * Serves as the base for schema fields. It exposes extended attributes through the item's
 * attribute implementation and declares hooks for the XML bean, removal and type setup. The inner
 * FUpdater turns requested property changes into schema operations. execute requires a lock, then
 * takes the current bean as both the old and the new state. The subclass's handleChanges replaces
 * the new bean through helpers such as handleName and handleDescription. buildOperations then
 * emits updateField operations, and all are applied to the schema in one call.
 */
package com.beldetia.dif.db.api.field;

import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.PropertiesEditingConfigurable;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FieldAbstract extends DBItemAbstractImpl implements DFField, InfoCapability, PropertiesEditingConfigurable.Extra {

    protected FieldAbstract(String id, String name, String desc) {
        super(id, name, desc);
    }

    public final Map<String, String> getXAttributes() {
        return getXAttributesImpl().getXAttributes(); 
    }
    
    public final void putXAttribute(String attrKey, String attrValue, DFEnvironmentRW env) {
        getXAttributesImpl().putXAttribute(attrKey, attrValue, env);
    }
    
    @Override
    abstract public AbstractFieldInfo getXmlBean();

    abstract public void removeField(List<OperationDefinition> ops, boolean destroyArtifacts);

    abstract public void initType(DFField.Required required, DFField.Required[] allowed);

    protected abstract class FUpdater extends DBItemAbstractImpl.AbstractUpdater {

        /**
         * newFI starts as the same reference as oldFI, and each update call returns a different
         * bean, so reference inequality marks a change. Both are reset by every execute call.
         */
        private AbstractFieldInfo oldFI;
        private AbstractFieldInfo newFI;
        private List<OperationDefinition> ops;
        /**
         * Passed only with the main bean update in buildOperations, and null unless a subclass
         * sets it.
         */
        private String[] colOpIDs;

        protected FUpdater() {
            super();
        }

        protected final AbstractFieldInfo getOldFI() {
            return oldFI;
        }

        protected final void setOldFI(AbstractFieldInfo oldFI) {
            this.oldFI = oldFI;
        }

        protected final AbstractFieldInfo getNewFI() {
            return newFI;
        }

        /**
         * Takes a FieldInfo but stores it as AbstractFieldInfo, so any other implementation fails
         * the cast.
         */
        protected final void setNewFI(FieldInfo newFI) {
            this.newFI = (AbstractFieldInfo) newFI;
        }

        protected final List<OperationDefinition> getOps() {
            return ops;
        }

        protected final void setOps(List<OperationDefinition> ops) {
            this.ops = ops;
        }

        protected final void setColOpIDs(String[] colOpIDs) {
            this.colOpIDs = colOpIDs;
        }

        /**
         * Only a requested name that differs from the current one replaces newFI. An unchanged
         * name keeps the same reference, so no operation results.
         */
        protected final void handleName() {
            if (updatedProps.contains("name")) {
                String old = FieldAbstract.this.getName();
                if (!Objects.equal(old, newName)) {
                    newFI = newFI.updateName(newName);
                }
            }
        }

        protected final void handleDescription() {
            if (updatedProps.contains("description")) {
                String old = FieldAbstract.this.getDescription();
                if (!Objects.equal(old, newDescription)) {
                    newFI = newFI.updateDescription(newDescription);
                }
            }
        }

        private void buildOperations(DFEnvironmentRW env) {
            // Compares references. For example, if only the description changed, newFI is a new
            // object and one updateField operation with the column IDs is queued.
            if (newFI != oldFI) {
                ops.add(OperationDefinitionFactory.updateField(FieldAbstract.this.getSchema().getId(), FieldAbstract.this.getEntity().getId(), oldFI, newFI, colOpIDs));
            }

            // Built from a fresh clone of the current bean, not from newFI, and queued as a
            // separate operation. One pass can both add or update one attribute and remove
            // another. The operation is queued even if neither name is set.
            if (updatedProps.contains("xAttributes")) {
                AbstractFieldInfo oldBean = FieldAbstract.this.getXmlBean();
                AbstractFieldInfo newBean = oldBean.getClone();

                if (newXAttrName != null && newXAttrValue != null) {
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(newBean.getXAttributes(), newXAttrName, newXAttrValue);
                    newBean = newBean.updateXAttributes(props);
                }

                if (deletedXAttrName != null) {
                    List<PropInfo> props = PropInfo.removeProperty(newBean.getXAttributes(), deletedXAttrName);
                    newBean = newBean.updateXAttributes(props);
                }

                ops.add(OperationDefinitionFactory.updateField(FieldAbstract.this.getSchema().getId(), FieldAbstract.this.getEntity().getId(), oldBean, newBean));
            }

            // Like the attribute case, this starts from a fresh clone and queues its own
            // operation. A null new owner leaves the clone unchanged.
            if (updatedProps.contains("owner")) {
                AbstractFieldInfo oldBean = FieldAbstract.this.getXmlBean();
                AbstractFieldInfo newBean = oldBean.getClone();

                if (newOwner != null) {
                    newBean = newBean.updateOwner(newOwner);
                }

                ops.add(OperationDefinitionFactory.updateField(FieldAbstract.this.getSchema().getId(), FieldAbstract.this.getEntity().getId(), oldBean, newBean));
            }

        }

        private void executeOperations(DFEnvironmentRW env) {
            // All queued operations go to the schema in one call, and nothing is applied when none
            // were queued.
            if (ops.size() > 0) {
                FieldAbstract.this.getSchemaImpl().applyOperations(ops, env);
            }
        }

        protected abstract void handleChanges(DFEnvironmentRW env);

        /**
         * The lock is checked before any state is touched. The state is then reset, and the
         * subclass changes, operation building and execution run in that fixed order.
         */
        @Override
        public final void execute(DFEnvironmentRW env) {
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }

            ops = new ArrayList<OperationDefinition>();
            oldFI = FieldAbstract.this.getXmlBean();
            newFI = oldFI;

            handleChanges(env);
            buildOperations(env);
            executeOperations(env);
        }
    }
}
