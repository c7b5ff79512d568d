/*
 * Represents one query of a data tree: a term expression plus the sharing code, owner and
 * ownership flag kept by the shared-item superclass. Its state is sent as a QueryInfo DTO that
 * getXmlBean builds, with the expression serialized to XML against the schema. Updates go through
 * QUpdater, which turns the old and new DTOs into an update-query operation. The schema is reached
 * through the owning data tree, which must be a DataTreeImpl.
 */
package com.beldetia.dif.db.api.query;

import com.beldetia.dif.db.api.datatree.DataTreeImpl;
import com.beldetia.dif.db.api.item.DBSharedItemAbstractImpl;
import com.beldetia.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.QueryInfo;

import java.io.IOException;
import java.util.logging.Logger;

import org.openide.util.lookup.Lookups;

/**
 * Query DDL item implementation.
 *
 *
 */
public final class QueryImpl
    extends DBSharedItemAbstractImpl<QueryInfo>
    implements DFQuery {

  private final static Logger LOG = Logger.getLogger(QueryImpl.class.getName());

  private final static String PROP_QUERY_EXPRESSION = "queryExpression";
  private DFDataTree dataTree;

  /**
   * The query expression, set once at construction; getXmlBean serializes it as the DTO payload.
   */
  private DFTermExpression expression;

  private QueryImpl(DFDataTree dataTree, String id, String name, String desc,
      DFTermExpression expression, int sharingCode, String owner, boolean iAmOwner) {
    super(sharingCode, owner, iAmOwner, id, name, desc);
    this.dataTree = dataTree;
    this.expression = expression;
  }

  /**
   * The only way to create an instance, since the constructor is private; the sharing code is
   * handed to the superclass unchanged.
   */
  public static QueryImpl create(DFDataTree dataTree, String id, String name, String desc,
      DFTermExpression expression, int simpleSharingCode, String owner, boolean iAmOwner) {
    return new QueryImpl(dataTree, id, name, desc, expression, simpleSharingCode, owner, iAmOwner);
  }

  /**
   * The cast fails if the data tree given at creation is not a DataTreeImpl; getSchema and the
   * updater rely on it.
   */
  protected DataTreeImpl getDataTreeImpl() {
    return (DataTreeImpl) getDataTree();
  }

  public DFTermExpression getExpression() {
    return expression;
  }

  public void setExpression(DFTermExpression expression, DFEnvironmentRW env) {
    throw new UnsupportedOperationException("Not implemented.");
  }

  @Override
  protected DFSchema getSchema() {
    return getDataTreeImpl().getSchema();
  }

  @Override
  public DBNameUtils.Validator getNameValidator() {
    // The validator checks the name against the other queries of the same data tree, with the
    // current name passed along.
    return new DBNameUtils.DefaultValidator(DBNameUtils.VType.QUERY, dataTree.getQueries(), getName());
  }

  @Override
  public String getType() {
    // Fixed type identifier for this item implementation.
    return "IJC_Default_Implementation_v1_Query";
  }

  @Override
  public DFDataTree getDataTree() {
    return this.dataTree;
  }

  @Override
  public DFItem.Handle<DFQuery> getHandle() {
    return doGetHandle();
  }

  @Override
  protected DFDataTree getParentItem() {
    return getDataTree();
  }

  @Override
  public QueryInfo getXmlBean() {
    LOG.fine("Generated Query XML:");
    // fillBuilder copies the common item fields, and the payload and extended attributes are added
    // afterwards.
    QueryInfo.Builder builder = QueryInfo.builder();
    fillBuilder(builder);
    try {
      // The expression is saved with a lookup holding only the schema, so the serializer can
      // resolve schema items; an IOException is rethrown unchecked, so callers never handle it.
      String payload = XMLUtils.saveBean(expression, Lookups.fixed(getSchema()));
      builder.setPayload(payload);
      builder.setXAttributes(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }

    return builder.build();
  }

  /**
   * updateInfo returns the DTO unchanged and adds nothing query-specific, while getOperation pairs
   * old and new DTOs with the schema and data tree ids.
   */
  private final class QUpdater extends CustomItemUpdater {

    protected QueryInfo updateInfo(QueryInfo dto) {
      return dto;
    }

    protected OperationDefinition getOperation(QueryInfo oldInfo, QueryInfo newInfo) {
      return OperationDefinitionFactory.updateQuery(getSchema().getId(), getDataTree().getId(), oldInfo, newInfo);
    }
  }

  @Override
  protected QUpdater createUpdater() {
    return new QUpdater();
  }
}
