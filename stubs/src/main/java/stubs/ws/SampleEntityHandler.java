/*
 * Stand-in entity handler for the sample web service (SampleWebService), named by a web-service
 * entity's JSON config: it reads the field definitions through the entity's operation "fields"
 * (GET /fields) and the records through its operation "records" (GET /records), and gives the
 * entity a DAO that reads those records, their values converted to the fields' classes. The
 * service's rows are changed through the service, not through the DAO.
 */
package stubs.ws;

import com.beldetia.dif.ws.api.WSResponse;
import com.beldetia.dif.ws.api.dto.WSFieldDefinition;
import com.beldetia.dif.ws.api.entity.WSEntity;
import com.beldetia.dif.ws.api.entity.WSEntityHandler;
import com.beldetia.dif.ws.impl.entity.WSField;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = WSEntityHandler.class)
public final class SampleEntityHandler implements WSEntityHandler {

    private WSEntity entity;

    @Override
    public void setEntity(WSEntity entity) {
        this.entity = entity;
    }

    @Override
    public List<WSFieldDefinition> getFieldDefinitions() {
        List<WSFieldDefinition> definitions = new ArrayList<>();
        for (Object o : (List<?>) call("fields")) {
            Map<?, ?> f = (Map<?, ?>) o;
            definitions.add(new WSFieldDefinition((String) f.get("name"), (String) f.get("type"),
                    Boolean.TRUE.equals(f.get("isID"))));
        }
        return definitions;
    }

    @Override
    public List<Comparable<?>> getAllIds() {
        return new ArrayList<>(records().keySet());
    }

    @Override
    public DFDao createWSDao() {
        return new Dao();
    }

    private Object call(String operationId) {
        WSResponse response = entity.getWS().getOperation(operationId).call(Map.of());
        if (response.getType() != WSResponse.Type.OK) {
            throw new IllegalStateException("Operation " + operationId + " of the web service failed: "
                    + response.getType() + " " + response.getHTTPStatusCode() + " " + response.getData());
        }
        return response.getData();
    }

    /** The records in the service's order, by id, each with its values by field id. */
    private Map<Comparable<?>, Map<String, Object>> records() {
        String idFieldId = entity.getIdField().getId();
        Map<Comparable<?>, Map<String, Object>> rows = new LinkedHashMap<>();
        for (Object o : (List<?>) call("records")) {
            Map<?, ?> record = (Map<?, ?>) o;
            Map<String, Object> row = new HashMap<>();
            for (DFField field : entity.getFields().getItems()) {
                Object value = record.get(((WSField) field).getFieldDefinition().getName());
                row.put(field.getId(), value == null ? null : field.getConvertor().convert(value, null));
            }
            rows.put((Comparable<?>) row.get(idFieldId), row);
        }
        return rows;
    }

    private final class Dao implements DFDao {

        @Override
        public int getRowCount(DFEnvironmentRO env) {
            return records().size();
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids) {
            return getData(ids, entity.getFields().getItems());
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(Collection<? extends Comparable<?>> ids,
                List<DFField> fields) {
            Map<Comparable<?>, Map<String, Object>> all = records();
            Map<Comparable<?>, Map<String, Object>> data = new LinkedHashMap<>();
            for (Comparable<?> id : ids) {
                Map<String, Object> record = all.get(id);
                if (record != null) {
                    Map<String, Object> row = new HashMap<>();
                    fields.forEach(f -> row.put(f.getId(), record.get(f.getId())));
                    data.put(id, row);
                }
            }
            return data;
        }

        @Override
        public List retrieveDistinctValues(String fieldId) {
            Set<Object> values = new LinkedHashSet<>();
            records().values().forEach(row -> values.add(row.get(fieldId)));
            return new ArrayList<>(values);
        }

        @Override
        public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Rows of the sample web service are added through the service");
        }

        @Override
        public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors,
                boolean readOriginalData, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Rows of the sample web service are changed through the service");
        }

        @Override
        public List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
            throw new UnsupportedOperationException("Rows of the sample web service are deleted through the service");
        }
    }
}
