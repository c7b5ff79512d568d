/*
 * Inserts three rows with owners and sets the entity's SQL row filter by typing into the filter
 * property's customizer panel. The customizer's serialized value is stored as an extra attribute
 * keyed by the property's class name. The schema is then reopened and two things are checked: the
 * filter text, with its user-name placeholder filled in, and that id queries return only the rows
 * the filter lets through.
 */
package com.beldetia.dif.db.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.beldetia.dif.db.api.XAttributeCapabilityImpl;
import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.EntitySQLFilterProperty;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.ExtraDFItemProperty;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.Map;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import testsupport.TestSchema;

/** The SQL row filter of an entity, edited in its panel, kept over a reopen, honoured by queries. */
class SQLFilterPropertyTest {

    /**
     * Depth-first search for the first text component in a component tree. It returns null when
     * none is found, and a component that is not a Container has no children to search.
     */
    private static JTextComponent textIn(Component c) {
        if (c instanceof JTextComponent text) {
            return text;
        }
        for (Component child : c instanceof Container box ? box.getComponents() : new Component[0]) {
            JTextComponent found = textIn(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void filterEditedSavedAndHonoured() {
        // Headless mode lets the Swing customizer panel be built where no display is available.
        System.setProperty("java.awt.headless", "true");
        TestSchema t = new TestSchema("a11", "tester");
        DFEntity e = t.newEntity("Notes", "OracleSequence");
        DFField owner = t.newField(e, "Owner", "DBTextImpl");
        // The rows are inserted as tester, other, tester, so tester owns the first and third rows.
        for (String user : new String[]{"tester", "other", "tester"}) {
            ((DBEntityAbstractImpl) e).getDao().insert(Map.of(owner.getId(), user), null, t.env);
        }
        // Before any filter is stored, the entity has no filter.
        assertNull(SQLFilterProperty.getFilterForItem(e));

        EntitySQLFilterProperty property = new EntitySQLFilterProperty();
        ExtraDFItemProperty.Customizer<String> customizer = property.createCustomizer(e, "");
        textIn(customizer.getComponent()).setText("OWNER = '__IJC_USERNAME__'");
        ((XAttributeCapabilityImpl) DIFUtilities.findCapability(e, XAttributeCapability.class))
                .putXAttribute(EntitySQLFilterProperty.class.getName(), property.serialize(customizer.getValue()), t.env);
        t.reopen();

        e = t.schema.getEntities().getItems().get(0);
        // After the reopen, the placeholder __IJC_USERNAME__ is replaced by the schema user
        // "tester" and the filter is wrapped in parentheses.
        assertEquals("(OWNER = 'tester')", SQLFilterProperty.getFilterForItem(e));
        // A query for all data returns only ids 1 and 3, the two rows owned by tester.
        assertEquals(List.of(1, 3), t.schema.getDataProvider().getEntityDataProvider(e)
                .queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY, t.env));
    }
}
