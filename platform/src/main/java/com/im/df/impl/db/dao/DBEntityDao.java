/*
 * Reads and writes the rows of one entity as JDBC statements built from the entity's table and
 * field metadata. Reads and writes resolve each field to the value handler of its columns through
 * handler(), so a field without such a handler is left out of SELECT, INSERT and UPDATE.
 * Placeholders are filled through bind(), which gives each handler as many consecutive parameter
 * indexes as it has columns. Write methods first check the data edit flags with checkAllowed()
 * and, after writing, notify the entity's data provider through fire().
 */
package com.im.df.impl.db.dao;

import com.beldetia.dif.db.api.field.InsertOptionsDefaultValue;
import com.beldetia.ijc.db.dao.data.generators.DFValueGenerator;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.util.DIFUtilities;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Rows of an entity stored in its primary table, read and written through the value handlers of
 * its fields, as the data edit flags of the entity and its fields allow; values are keyed by field
 * id. Fields of other tables of the set, and fields without columns, are left out. Values are
 * bound as statement parameters.
 */
final class DBEntityDao implements DFDao {

    private final DatabasePlatform platform;
    private final DFEntity entity;
    /**
     * Quotes table and column names for the platform's database, and supplies the largest IN-list
     * size that getData uses to split its reads.
     */
    private final TermEncoder encoder;

    DBEntityDao(DatabasePlatform platform, DFEntity entity) {
        this.platform = platform;
        this.entity = entity;
        this.encoder = new TermEncoder(platform.getDBInfo());
    }

    /**
     * The primary table is the first table of the entity's set; the quoted reference is built anew
     * on each call.
     */
    private String table() {
        return encoder.encodeTableRef(DifDaoUtils.schemaPlusTableForEntity(entity));
    }

    /**
     * Only the first column of the id field is used, so reads, updates and deletes match rows by
     * that single column.
     */
    private String idColumn() {
        return encoder.encodeIdentifier(DifDaoUtils.columnNamesForField(entity.getIdField())[0]);
    }

    /** The value handler of a field stored in the primary table, else null. */
    @SuppressWarnings("unchecked")
    private DBValueHandler<Object> handler(DFField field) {
        // A field counts only if it has a database capability with at least one column, in the
        // entity's primary table; otherwise the result is null and the read and write methods skip
        // the field.
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (cap == null || cap.getColumns().isEmpty()
                || !new SchemaQualifiedName(cap.getTableInfo()).equals(DifDaoUtils.schemaPlusTableForEntity(entity))) {
            return null;
        }
        return (DBValueHandler<Object>) cap.getValueHandler();
    }

    /**
     * The handler's columns are quoted and comma-joined in handler order; e.g. columns a and b
     * give the quoted a, then b.
     */
    private String columns(DBValueHandler<?> handler) {
        List<String> cols = new ArrayList<>();
        for (String c : handler.getColumnNames()) {
            cols.add(encoder.encodeIdentifier(c));
        }
        return Joiner.on(", ").join(cols);
    }

    /**
     * Linear search by id; an unknown id throws, so every key of the values passed to insert or
     * update must be a field id of this entity.
     */
    private DFField field(String fieldId) {
        for (DFField f : entity.getFields().getItems()) {
            if (f.getId().equals(fieldId)) {
                return f;
            }
        }
        throw new IllegalArgumentException("No field " + fieldId + " in " + entity.getName());
    }

    @Override
    public int getRowCount(DFEnvironmentRO env) {
        // Counts all rows of the primary table, whatever their field values.
        return platform.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM " + table(), Integer.class);
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids) {
        // Reads every field of the entity; fields outside the primary table are absent from each
        // row map.
        return getData(ids, entity.getFields().getItems());
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids, List<DFField> fields) {
        // Insertion-ordered, so rows come back in the order the database returns them, chunk after
        // chunk, not in the order of ids; ids with no row are simply missing.
        Map<Comparable<?>, Map<String, Object>> result = new LinkedHashMap<>();
        DBValueHandler<Object> idHandler = handler(entity.getIdField());
        Map<DFField, DBValueHandler<Object>> handlers = new LinkedHashMap<>();
        // The id columns come first, then the columns of each kept field in the order of fields,
        // matching the order of handlers.
        StringBuilder select = new StringBuilder("SELECT ").append(columns(idHandler));
        for (DFField f : fields) {
            DBValueHandler<Object> h = handler(f);
            if (h != null) {
                handlers.put(f, h);
                select.append(", ").append(columns(h));
            }
        }
        // The builder now holds the shared prefix ending in "IN ("; the loop only reads it, so
        // each chunk appends just its own placeholders.
        select.append(" FROM ").append(table()).append(" WHERE ").append(idColumn()).append(" IN (");
        JdbcTemplate jdbc = platform.getJdbcTemplate();
        // Splits ids to stay within the platform's IN-list limit; e.g. with a limit of 1000, 2500
        // ids run as three queries of 1000, 1000 and 500 placeholders. An empty collection runs no
        // query and gives an empty map.
        for (List<? extends Comparable<?>> chunk : Iterables.partition(ids, encoder.getMaxElementsInList())) {
            String sql = select + Joiner.on(", ").join(Collections.nCopies(chunk.size(), "?")) + ")";
            jdbc.query(sql, rs -> {
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<DFField, DBValueHandler<Object>> e : handlers.entrySet()) {
                    // Each field gets a fresh row mapper for every row, and its value is stored
                    // under the field id.
                    row.put(e.getKey().getId(), e.getValue().createRowMapper().mapRow(rs, 0));
                }
                // Rows are keyed by the id read back, so the same id met again in a later chunk
                // replaces the earlier row.
                result.put((Comparable<?>) idHandler.createRowMapper().mapRow(rs, 0), row);
            }, chunk.toArray());
        }
        return result;
    }

    /** The distinct non-null values of the field, sorted. */
    @Override
    public List retrieveDistinctValues(String fieldId) {
        // An unknown field id throws; a field outside the primary table gives an empty list
        // without a query.
        DBValueHandler<Object> h = handler(field(fieldId));
        if (h == null) {
            return Collections.emptyList();
        }
        String cols = columns(h);
        // cols is split back into single columns so each gets its own IS NOT NULL test; e.g.
        // columns a and b give WHERE a IS NOT NULL AND b IS NOT NULL ORDER BY a, b, so only rows
        // with all columns set count.
        String sql = "SELECT DISTINCT " + cols + " FROM " + table() + " WHERE "
                + Joiner.on(" IS NOT NULL AND ").join(cols.split(", ")) + " IS NOT NULL ORDER BY " + cols;
        return platform.getJdbcTemplate().query(sql, h.createRowMapper());
    }

    /**
     * Inserts a row. Fields without a value take the default value of their insert options; a
     * row without an id takes the next value of the entity's value generator, or else the id the
     * database assigns, read back.
     */
    @Override
    public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        // Only the entity's flag is checked; unlike update, insert does not check the flags of
        // single fields.
        checkAllowed(entity, DFDataEditCapability.Type.INSERT);
        // A copy, so defaults and ids added below leave the caller's map unchanged; the copy is
        // what the returned info carries.
        Map<String, Object> row = new LinkedHashMap<>(values);
        if (insertOptions != null) {
            for (Map.Entry<String, Object> e : insertOptions.entrySet()) {
                // A default fills only a key absent from values: a key present with null keeps
                // null, and a null default adds nothing.
                if (!row.containsKey(e.getKey()) && e.getValue() instanceof InsertOptionsDefaultValue d
                        && d.getDefaultValue() != null) {
                    // The default is converted to the field's type by its convertor before
                    // binding.
                    row.put(e.getKey(), field(e.getKey()).getConvertor().convert(d.getDefaultValue(), null));
                }
            }
        }
        DFField idField = entity.getIdField();
        // Null and absent ids are treated alike: the key is removed, so unless a value is
        // generated no id column is written and the database must supply one.
        if (row.get(idField.getId()) == null) {
            row.remove(idField.getId());
            // Only an entity that provides a value generator can supply the id here; its next
            // value is converted like any other.
            Object next = entity instanceof DFValueGenerator.Provider p && p.getValueGenerator() != null
                    ? p.getValueGenerator().nextValue() : null;
            if (next != null) {
                row.put(idField.getId(), idField.getConvertor().convert(next, null));
            }
        }
        List<DBValueHandler<Object>> handlers = new ArrayList<>();
        List<Object> rowValues = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        int count = 0;
        // Keys without a handler stay in row, and so in the returned info, but are not written.
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DBValueHandler<Object> h = handler(field(e.getKey()));
            if (h != null) {
                handlers.add(h);
                rowValues.add(e.getValue());
                cols.add(columns(h));
                // count is the number of placeholders, not of fields; e.g. a two-column field and
                // a one-column field give three.
                count += h.getColumnNames().length;
            }
        }
        // With nothing to write, the id column alone is inserted with DEFAULT so the statement
        // stays valid.
        String sql = cols.isEmpty() ? "INSERT INTO " + table() + " (" + idColumn() + ") VALUES (DEFAULT)"
                : "INSERT INTO " + table() + " (" + Joiner.on(", ").join(cols) + ") VALUES ("
                + Joiner.on(", ").join(Collections.nCopies(count, "?")) + ")";
        KeyHolder keys = new GeneratedKeyHolder();
        platform.getJdbcTemplate().update(con -> {
            // Generated keys are requested so that an id assigned by the database can be read back
            // below.
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            bind(ps, handlers, rowValues, 1);
            return ps;
        }, keys);
        Object id = row.get(idField.getId());
        // Read back only when no id was given or generated, the driver returned exactly one key
        // row, and that row is non-empty; the first value its iterator yields becomes the id.
        if (id == null && keys.getKeyList().size() == 1 && !keys.getKeyList().get(0).isEmpty()) {
            id = idField.getConvertor().convert(keys.getKeyList().get(0).values().iterator().next(), null);
            row.put(idField.getId(), id);
        }
        fire(DFEntityDataListener::rowsAdded);
        // id stays null when none was given, generated or read back.
        return new DFUpdateInfo((Comparable<?>) id, row);
    }

    /** Updates each row; the values before are read first when asked for. */
    @Override
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors,
            boolean readOriginalData, DFEnvironmentRW env) {
        Map<DFUpdateDescription, DFUpdateResult> results = new LinkedHashMap<>();
        checkAllowed(entity, DFDataEditCapability.Type.UPDATE);
        // Each descriptor is checked, read and written before the next; a refused field throws
        // after earlier descriptors were already written, and no event is fired then.
        for (DFUpdateDescription d : updateDescriptors) {
            for (String fieldId : d.getValues().keySet()) {
                checkAllowed(field(fieldId), DFDataEditCapability.Type.UPDATE);
            }
            Map<String, Object> original = null;
            if (readOriginalData) {
                // Read before the write, so it holds the old values; null when no row has that id.
                original = getData(Collections.singletonList(d.getId())).get(d.getId());
            }
            List<DBValueHandler<Object>> handlers = new ArrayList<>();
            List<Object> rowValues = new ArrayList<>();
            List<String> sets = new ArrayList<>();
            for (Map.Entry<String, Object> e : d.getValues().entrySet()) {
                DBValueHandler<Object> h = handler(field(e.getKey()));
                if (h != null) {
                    handlers.add(h);
                    rowValues.add(e.getValue());
                    for (String c : h.getColumnNames()) {
                        // One SET term per column of the handler, in the order in which bind
                        // assigns the indexes.
                        sets.add(encoder.encodeIdentifier(c) + " = ?");
                    }
                }
            }
            // A descriptor with no writable fields runs no statement but still gets a result.
            if (!sets.isEmpty()) {
                String sql = "UPDATE " + table() + " SET " + Joiner.on(", ").join(sets) + " WHERE " + idColumn() + " = ?";
                platform.getJdbcTemplate().update(sql, ps -> {
                    // bind fills the SET placeholders from 1 and returns the next index, which the
                    // id in WHERE takes; e.g. three SET columns put the id at 4.
                    int next = bind(ps, handlers, rowValues, 1);
                    ps.setObject(next, d.getId());
                });
            }
            results.put(d, new DFUpdateResult(original));
        }
        // Fired once after the loop, even when no statement ran.
        fire(DFEntityDataListener::rowsUpdated);
        return results;
    }

    /** Deletes the rows; answers the ids of the rows that existed. */
    @Override
    public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        checkAllowed(entity, DFDataEditCapability.Type.DELETE);
        // One statement per id instead of an IN list, so that each update count tells whether that
        // id existed.
        String sql = "DELETE FROM " + table() + " WHERE " + idColumn() + " = ?";
        List<Comparable<?>> deleted = Lists.newArrayList();
        JdbcTemplate jdbc = platform.getJdbcTemplate();
        for (Comparable<?> id : ids) {
            // A repeated id counts 0 the second time, since its row is already gone, and so
            // appears once in the answer.
            if (jdbc.update(sql, id) > 0) {
                deleted.add(id);
            }
        }
        // Listeners hear of deletions only when at least one row went.
        if (!deleted.isEmpty()) {
            fire(DFEntityDataListener::rowsDeleted);
        }
        return deleted;
    }

    /** Tells the listeners of the entity's data provider (where it takes the news) that rows were written. */
    private void fire(BiConsumer<DFEntityDataListener, DFEntityDataEvent> change) {
        // A provider that is not also a listener gets no event.
        DFEntityDataProvider provider = DFEntityDataProviders.find(entity);
        if (provider instanceof DFEntityDataListener listener) {
            change.accept(listener, new DFEntityDataEvent(provider));
        }
    }

    /** Refuses an operation that the item's data edit flags do not allow. */
    private static void checkAllowed(DFItem item, DFDataEditCapability.Type type) {
        // An item without a data edit capability allows every operation; only an explicit refusal
        // throws.
        DFDataEditCapability cap = DIFUtilities.findCapability(item, DFDataEditCapability.class);
        if (cap != null && !cap.isOperationAllowed(type)) {
            throw new IllegalStateException(type + " is not allowed on " + item.getName());
        }
    }

    /** Binds the values through their handlers from the parameter index on; answers the next index. */
    private static int bind(PreparedStatement ps, List<DBValueHandler<Object>> handlers, List<Object> values, int from)
            throws SQLException {
        // handlers and values are parallel lists; indexes run on without gaps across handlers,
        // e.g. from 1 with handlers of 2 and 1 columns gives [1, 2] and [3] and answers 4.
        int next = from;
        for (int i = 0; i < handlers.size(); i++) {
            int[] indexes = new int[handlers.get(i).getColumnNames().length];
            for (int j = 0; j < indexes.length; j++) {
                indexes[j] = next++;
            }
            handlers.get(i).bindVariable(ps, values.get(i), indexes);
        }
        return next;
    }
}
