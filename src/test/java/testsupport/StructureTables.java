/*
 * Helpers that create a structure entity and fill it with rows for the structure-search tests.
 * newStructureEntity creates the entity, named as given, through the entities' new type for
 * structure entities. structureField finds its structure column by field type. insert writes one
 * row per SMILES string through the entity's DAO and returns the ids in the same order.
 */
package testsupport;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.dif.db.api.entity.DBJChemEntityImpl;
import com.beldetia.dif.db.api.item.newtype.SingleDFItemNTO;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Structure entities made through their new type, and rows of structures inserted through the DAO. */
public final class StructureTables {

    private StructureTables() {
    }

    public static DFEntity newStructureEntity(TestSchema t, String name) {
        DFNewType<DFEntity> nt = DIFUtilities.findAppropriateNewType(t.schema.getEntities().getNewTypes(), false,
                DBJChemEntityImpl.TYPE);
        ((SingleDFItemNTO) nt.getOptions()).setNewDFItemName(name);
        return nt.create(t.env).iterator().next();
    }

    /**
     * Takes the first field whose type equals the structure field type; orElseThrow throws
     * NoSuchElementException if the entity has no such field.
     */
    public static DFField structureField(DFEntity entity) {
        return entity.getFields().getItems().stream()
                .filter(f -> f.getType().equals(DBJChemEntityImpl.STRUCTURE_FIELD_TYPE)).findFirst().orElseThrow();
    }

    /** Inserts one row per structure, with the extra field's value of the same index when given; answers the ids. */
    public static List<Comparable<?>> insert(TestSchema t, DFEntity entity, DFField extra, List<?> extraValues,
            String... structures) {
        List<Comparable<?>> ids = new ArrayList<>();
        for (int i = 0; i < structures.length; i++) {
            // When extra is given, extraValues needs at least as many elements as there are
            // structures, or get(i) throws; a null value there makes Map.of throw a
            // NullPointerException.
            Map<String, Object> row = extra == null ? Map.of(structureField(entity).getId(), structures[i])
                    : Map.of(structureField(entity).getId(), structures[i], extra.getId(), extraValues.get(i));
            ids.add(((DBEntityAbstractImpl) entity).getDao().insert(row, null, t.env).getId());
        }
        return ids;
    }
}
