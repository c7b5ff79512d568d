/*
 * Holds the options for creating one new item in a parent container: the proposed name and a
 * description. After each name change it checks the name with a DBNameUtils validator and feeds
 * the result into the inherited error message and valid flag. The constructor keeps the default
 * name if the validator accepts it and otherwise uses the normalized form. When the container is a
 * DFContainerAbstractImpl, a callback registered on its parent item's invalidation drops the
 * container and the validator. After that, updateStatus does nothing.
 */
package com.beldetia.dif.db.api.item.newtype;

import com.beldetia.dif.db.api.item.DFContainerAbstractImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.Callback;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class SingleDFItemNTO<T extends DFItem> extends AbstractNTOImpl implements DFNewTypeWellKnownOptions.SingleDFItem {

    /**
     * Static and weakly referencing the options, so the registered callback alone does not keep
     * them reachable; if they are collected, the callback does nothing.
     */
    private static class OnInvalidation implements Callback<Object> {
        private final Reference<SingleDFItemNTO<?>> ntoRef;

        OnInvalidation(SingleDFItemNTO<?> nto){
            this.ntoRef = new WeakReference<>(nto);
        }

        @Override
        public void apply(Object item) {
            SingleDFItemNTO<?> nto = ntoRef.get();
            if (nto != null) {
                nto.parentContainer = null;
                nto.nameValidator = null;
            }
        }
    }

    private DFContainer<T> parentContainer;
    /**
     * volatile so that readers on other threads see the null written by the invalidation callback.
     */
    private volatile DBNameUtils.Validator nameValidator;
    private String newItemName;
    private String description;

    public SingleDFItemNTO(DFContainer<T> parentContainer, DBNameUtils.VType nameValidatorType, String defaultName) {
        this.parentContainer = parentContainer;
        this.nameValidator = new DBNameUtils.DefaultValidator(nameValidatorType, parentContainer);
        // validate returns null for an acceptable name, matching updateStatus, which treats a null
        // message as valid.
        this.newItemName = (this.nameValidator.validate(defaultName) == null) ? defaultName : this.nameValidator.normalizeName(defaultName);
        if (parentContainer instanceof DFContainerAbstractImpl) {
            DFItem parentItem = ((DFContainerAbstractImpl<T>) parentContainer).getParent();
            DFItems.onInvalidate(parentItem, new OnInvalidation(this));
        }
    }

    public final DFContainer<T> getParentContainer() {
        return parentContainer;
    }

    public String normalizeDFItemName(String name) {
        return nameValidator.normalizeName(name);
    }

    public final String getNewDFItemName() {
        return newItemName;
    }

    /**
     * Normalizes the input first, so the stored name is the validator's normalized form.
     */
    public final void setNewDFItemNameSafe(String name) {
        setNewDFItemName(normalizeDFItemName(name));
    }

    public final void setNewDFItemName(String name) {
        String oldName = this.newItemName;
        // Null-safe inequality test; an equal name causes no hook call, no event and no
        // revalidation.
        if (((oldName != null) ?
            (! oldName.equals(name)) :
            (name != null))) {

            this.newItemName = name;

            // Order: the subclass hook runs first, then listeners get the name event, then
            // validation updates the error message and valid flag, which fire their own events.
            notifyNewDFItemNameChanged(oldName, this.newItemName);
            firePropertyChange("newDFItemName", oldName, this.newItemName);
            updateStatus();
        }
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Changing the description fires an event but does not trigger revalidation.
     */
    public final void setDescription(String description) {
        String oldDesc = this.description;
        if (((description != null) ?
            (! description.equals(oldDesc)) :
            (oldDesc != null))) {
            this.description = description;
            firePropertyChange("description", oldDesc, description);
        }
    }

    /**
     * Override point for subclasses that react to renames; it is called before the name change
     * event is fired.
     */
    protected void notifyNewDFItemNameChanged(String oldName, String newName) {
        // do nothing
    }

    protected void updateStatus() {
        if (nameValidator == null) { // cleared once the parent item has been invalidated
            return;
        }
        // For example, a rejected name yields a non-null message, so the error is set and valid
        // becomes false; an accepted name clears both.
        String msg = nameValidator.validate(newItemName);
        setErrorMessage(msg);
        setValid(msg == null);
    }
}
