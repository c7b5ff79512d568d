/*
 * Keeps a database-backed data tree: a root vertex for one entity, with edges that follow
 * relationship directions to child vertices, which can have edges of their own. Edge changes go
 * through DTUpdater, which turns flagged changes into operation definitions and applies them
 * through the schema. addEdgeInternal and removeEdgeInternal change the in-memory edge lists, fire
 * "edges" events and store the whole tree again. Per-user initial sort directives live in a
 * concurrent map and are written to user inventory by a background task on a one-thread processor.
 * They are pruned when their entities leave the tree, and the XML bean is built by walking the
 * edges recursively.
 */
package com.beldetia.dif.db.api.datatree;

import com.beldetia.dif.db.accessor.DataTreeAccessor;
import com.beldetia.dif.db.api.item.DBItemAbstractImpl;
import com.beldetia.dif.db.api.locking.DBLockingUtilities;
import com.beldetia.dif.db.api.query.QueriesContainer;
import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.api.script.ScriptsContainer;
import com.beldetia.dif.db.api.view.ViewsContainer;
import com.beldetia.dif.db.spi.ddl.DFContainerAccess;
import com.beldetia.dif.db.util.DBNameUtils;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.PropertyChangeEventWithEnv;
import com.im.df.api.capabilities.DBDataTreeCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeSortInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import com.im.ijcs.api.ddl.dto.SortInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

/**
 * DataTree implementation - DB version.
 * 
 * Manages child (all layers) vertexes - delegates {@link #getRootVertex() }
 * method to root vertex. Adding/removing edges also. Child vertexes are hidden
 * from public access.
 * 
 */
public final class DataTreeImpl
	extends DBItemAbstractImpl
	implements DFDataTree, DFScriptParent, DBDataTreeCapability {

	private static final Logger LOG = Logger.getLogger( DataTreeImpl.class.getName() );

	/*
	Sort directives persister.
	 */
	@VisibleForTesting
	static final RequestProcessor SORT_DIRECTIVES_PERSISTER_RP = new RequestProcessor( "SortDirectives persister", 1 );

	/**
	 * Runs once when the class is first initialized, before any instance exists, and installs a
	 * DataTreeAccessorImpl as the DataTreeAccessor default.
	 */
	static
	{		
		DataTreeAccessor.setDefault(new DataTreeAccessorImpl());
	}

	// ------------------- CHILD CONTAINERS -----------------

	private final ViewsContainer views;
	private final QueriesContainer queries;
	private final ScriptsContainer scripts;

	// -------------------- INFORMATION ---------------------

	private final RootV rootVertex;	
	
	/**
	Sort directives persisted across component reopening.
	
	<p>This holds the sorting persisted for the whole datatree,
	yet only for one user. User specific.</p>
	*/
	private final Map<String, SortDirective> initialSortDirectives;
	
	/**
	Physically persists {@link #initialSortDirectives}.
	*/
	private final RequestProcessor.Task sortDirectivesTask = SORT_DIRECTIVES_PERSISTER_RP.create( ThreadContext.contextAware( new Runnable() {

		// Writes the whole map each run, not just the entry that changed. Because the processor
		// has throughput 1, runs never overlap, and a later schedule call replaces a pending one
		// instead of adding a second run.
		@Override
		public void run() {
			final DataTreeSortInfo dtsi = new DataTreeSortInfo();
			
			// ConcurrentHashMap iteration is weakly consistent, so a put made during this loop may
			// be missed; the schedule call that follows every put triggers another run that sees
			// it.
			for ( final Map.Entry<String, SortDirective> entry : initialSortDirectives.entrySet() ) {
				final String entityId = entry.getKey();
				final SortDirective sort = entry.getValue();
				
				// EMPTY directives produce no SortInfo, so a map holding only EMPTY values counts
				// as empty below and deletes the stored record.
				if ( !sort.equals( SortDirective.EMPTY ) ) {
					final List<Pair<String, Boolean>> fieldFlags = Lists.newArrayList();

					for ( SortDirective.Item sortItem : sort.getSorts() ) {
						// Example: a sort on field x ascending then y descending becomes [(x id,
						// true), (y id, false)], keeping the sort order.
						fieldFlags.add( Pair.of( sortItem.getField().getId(), sortItem.isAscending() ) );
					}

					final SortInfo sortInfo = new SortInfo( entityId, fieldFlags );
					
					dtsi.addSortInfo( sortInfo );
				}
			}

			// The DAO is created on every run from the schema's current database platform.
			final DatabasePlatform databasePlatform = getSchemaImpl().getDBSchemaManager().getDatabasePlatform();
			final IjcItemInventoryDao dao = IjcSchemaDaoFactory.getInstance().createIjcItemInventoryDao( databasePlatform );

			// The record is keyed by schema id, tree id, username and the
			// "DATATREE_PERSISTED_SORT" kind, so each user has at most one sort record per tree.
			if ( dtsi.getSortInfos().isEmpty() ) {
				dao.removeUserInventory(
					getSchemaImpl().getId(),
					getId(),
					getSchemaImpl().getUsername(),
					"DATATREE_PERSISTED_SORT" );
			} else {
				// Stores the marshalled DataTreeSortInfo under the same four-part key used for
				// removal.
				final String data = InfoUtils.marshall( dtsi );
				final IjcItemInventoryDto dto = new IjcItemInventoryDto(
					getSchemaImpl().getId(),
					getId(),
					getSchemaImpl().getUsername(),
					"DATATREE_PERSISTED_SORT",
					data );

				dao.addUserInventory( dto );
			}
		}
	} ) );	

	// ----------------- CONSTRUCTION -----------------

	private DataTreeImpl(
			final String id,
			final String name,
			final String desc,
			final DFEntity entity,
			final Map<String, ? extends SortDirective> initialSortDirectives ) {

		super(id, name, desc);

		// All three child containers are given this tree as their owner; scripts also get
		// DEMO_SCRIPT as a "text/ijc-groovy" script.
		views = new ViewsContainer(this);
		queries = new QueriesContainer(this);		
		scripts = new ScriptsContainer(
			this,
			new ScriptXml(
				"text/ijc-groovy",
				DEMO_SCRIPT ) );
		// The root has no incoming edge; RootV overrides getDataTree so the root still reaches
		// this tree.
		rootVertex = new RootV(this, entity, null);
		
		// ConcurrentHashMap rejects null keys and values, so putAll throws if the given map holds
		// any. A null map just leaves the directives empty.
		this.initialSortDirectives = new ConcurrentHashMap<>();
		if ( initialSortDirectives != null ) {
			this.initialSortDirectives.putAll( initialSortDirectives );
		}
	}

	/**
	 * Public factory returning the interface type; initialSortDirectives may be null.
	 */
	public static DFDataTree create(
			final String id,
			final String name,
			final String desc,
			final DFEntity rootEntity,
			final Map<String, SortDirective> initialSortDirectives ) {

		return new DataTreeImpl( id, name, desc, rootEntity, initialSortDirectives );
	}

	@Override
	public DBNameUtils.Validator getNameValidator() {
		// Validates names of kind DATATREE against the data trees of the schema reached through
		// the root entity, together with the current name.
		return new DBNameUtils.DefaultValidator(
			DBNameUtils.VType.DATATREE,
			rootVertex.getEntity().getSchema().getDataTrees(),
			getName() );
	}

	@Override
	public void activateItem() {
		super.activateItem();
		// Collects views, queries and scripts first, then activates only those that are
		// DBItemAbstractImpl; other implementations are skipped.
		List<DFItem> dfItems = new ArrayList<DFItem>();
		dfItems.addAll(getViews().getItems());
		dfItems.addAll(getQueries().getItems());
		dfItems.addAll(getScripts().getItems());
		for (DFItem dfItem : dfItems) {
			if (dfItem instanceof DBItemAbstractImpl) {
				((DBItemAbstractImpl) dfItem).activateItem();
			}
		}
	}

	@Override
	protected void invalidateSubitems() {
		// Invalidates every item in all three child containers.
		for (DFView view : getViews().getItems()) {
			view.invalidate();
		}
		for (DFQuery query : getQueries().getItems()) {
			query.invalidate();
		}		
		for (DFScript script : getScripts().getItems()) {
			script.invalidate();
		}		
	}
	
	/**
	 * Returns the same queries container, typed for container-level access.
	 */
	public DFContainerAccess<DFQuery> getQueryAccess() {
		return queries;
	}

	public DFContainerAccess<DFScript> getScriptAccess() {
		return scripts;
	}	

	// ------------------ RULES ----------------------

	@Override
	public DFDataTree.Vertex getRootVertex() {
		return rootVertex;
	}

	@Override
	public String getType() {
		return "IJC_Default_Implementation_v1_DataTree";
	}

	@Override
	public DFSchema getSchema() {
		// The schema is not stored; it is always read from the root entity.
		return rootVertex.getEntity().getSchema();
	}

	@Override
	public DBSchemaImpl getSchemaImpl() {
		// Throws ClassCastException if the root entity's schema is not a DBSchemaImpl.
		return ( DBSchemaImpl ) getSchema();
	}

	@Override
	public DFContainer<DFView> getViews() {
		return views;
	}

	@Override
	public DFContainer<DFQuery> getQueries() {
		return queries;
	}
	
	@Override
	public DFContainer<DFScript> getScripts() {
		return scripts;
	}	

	/**
	 * Is let vertex -> relationship combination "legal"? If there's no such
	 * entity in the tree, legal, otherwise not.
	 *
	 * @param vertex Vertex being required to attach relationship at.
	 * @param relationshipDir Relationship to be checked.
	 *
	 * @throws IllegalArgumentException Entity to be added exists in datatree
	 * already.
	 */
	private static void checkAddingEdgeAcceptable(
			final V vertex,
			final DFRelationship.Direction relationshipDir ) {

		// The candidate is the destination entity of the relationship direction; if
		// DIFUtilities.findEntityInDataTree finds it from the given vertex, the edge is rejected.
		final DFEntity newEntity = relationshipDir.getDestField().getEntity();
		final DFDataTree.Vertex v = DIFUtilities.findEntityInDataTree(vertex, newEntity);
		if (v != null) {
			throw new IllegalArgumentException(
					NbBundle.getMessage(DataTreeImpl.class, "EXC_entityAlreadyInDT", newEntity.getName()));
		}
	}

	/**
	 * Retrieves default resultSet for this DataTree by calling the schema's
	 * data provider.
	 *
	 * @param showAll indicates whether all (save for virtual entities) or only
	 * all (virtuals including) entities should be visible.
	 *
	 * @param env instance of {@link DFEnvironmentRO}.
	 *
	 * @return DFResultSet Returns default ResultSet for the DataTree.
	 */
	public DFResultSet getDefaultResultSet(
			final boolean showAll,
			final DFEnvironmentRO env ) {

		// Delegates to the schema's data provider, passing this tree.
		return this.getSchema().getDataProvider().getDefaultResultSet(this, showAll, env);
	}
	
	/**
	Obtains initial sorting directive.
	
	<p>May be {@code null} in case nothing was persisted.</p>
	
	@param entityId Entity identifier for which sorting directive will be obtained.
	
	@return Non {@code null} sort directive in case some was recorded.
	
	@see #setInitialSortDirective(java.lang.String, com.im.df.api.support.SortDirective)
	*/
	public SortDirective getInitialSortDirective( final String entityId ) {
		Preconditions.checkNotNull( entityId, "entityId" );
		// Returns null when nothing is stored for the entity.
		return initialSortDirectives.get( entityId );
	}
	
	/**
	Updates and asynchronously physically persists sort directives.
	
	@param entityId Entity to update data for.
	@param sortDirective New non {@code null} sort directive.
	
	@see #getInitialSortDirective(java.lang.String)
	*/
	public void setInitialSortDirective(
			final String entityId,
			final SortDirective sortDirective ) {
		
		Preconditions.checkNotNull( entityId, "entityId" );
		Preconditions.checkNotNull( sortDirective, "sortDirective" );

		// The map is updated at once, so a later get sees the new value; only the database write
		// is deferred.
		initialSortDirectives.put( entityId, sortDirective );

		// Delay 0 queues the persister task right away on its own thread; the caller does not
		// wait.
		sortDirectivesTask.schedule( 0 );
	}

	/**
	 * Drops sort data that refers to entities no longer in the tree. Example: tree {A, B} and
	 * directives {A: [A.x, C.y], D: [D.z]} give sort ids {A, C, D} and redundant ids {C, D}. D's
	 * entry is removed and A keeps only A.x.
	 */
	public void correctInitialSortDirectives() {
		// With nothing stored, the tree walk and the persistence run are both skipped.
		if ( initialSortDirectives.isEmpty() ) {
			return;
		}
		
		final Set<DFEntity> datatreeEntities = DIFUtilities.findAllTreeEntities( rootVertex );
		// Compares by entity id, so entities count as the same when their ids match.
		final Set<String> datatreeEntityIds = datatreeEntities.stream().map( ent -> ent.getId() ).collect( Collectors.toSet() );
		final Set<String> sortEntityIds = new HashSet<>();
		
		for ( final Map.Entry<String, SortDirective> entry : initialSortDirectives.entrySet() ) {
			final String entityId = entry.getKey();
			// Both the key entity and the entity of each sorted field count, because a directive
			// can sort on fields of other entities.
			sortEntityIds.add( entityId );
			
			final SortDirective sort = entry.getValue();
			for ( final DFField field: sort.getFields() ) {
				sortEntityIds.add( field.getEntity().getId() );
			}
		}
		
		// Get redundant entity IDs. Retaining is just inverse.
		final Set<String> redundantIds = Sets.difference( sortEntityIds, datatreeEntityIds );

		// Nothing is changed or persisted when every referenced entity is still in the tree.
		if ( !redundantIds.isEmpty() ) {
			removeSortDirectives( redundantIds );
		}
	}
	
	/**
	Removes sort directives with respect to entities given.
	
	<p>Does a partial clearing in case only some fields are in common with the sort.</p>
	
	@param entityIds Do not process any sort directive or entity sort associated with these.
	*/
	private void removeSortDirectives( final Set<String> entityIds ) {
		// Builds a new map and then swaps it in. An entry is dropped when its key is in entityIds,
		// when it is EMPTY, or when stripping fields of those entities leaves it EMPTY. Any other
		// entry keeps only its remaining fields.
		final Map<String, SortDirective> newSortDirectives = new HashMap<>();
		
outer:	for ( final Map.Entry<String, SortDirective> entry : initialSortDirectives.entrySet() ) {
			final String entityId = entry.getKey();

			if ( entityIds.contains( entityId ) ) {
				continue;
			}
			
			SortDirective sort = entry.getValue();
			
			// EMPTY entries are never carried over, so after this method the map holds no EMPTY
			// values.
			if ( sort.equals( SortDirective.EMPTY ) ) {
				continue;
			} else {
				final List<DFField> removeFields = new ArrayList<>();

				for ( final DFField field : sort.getFields() ) {
					if ( entityIds.contains( field.getEntity().getId() ) ) {
						removeFields.add( field );
					}
				}
				
				if ( !removeFields.isEmpty() ) {
					// SortDirective.removeFields returns the reduced directive, which is kept only
					// if it is not EMPTY.
					sort = SortDirective.removeFields( sort, removeFields );
					
					if ( sort.equals( SortDirective.EMPTY ) ) {
						continue outer;
					}
				}
				
				newSortDirectives.put( entityId, sort );
			}
		}
		
		// The map is cleared and refilled in place because the field is final and the persister
		// reads this same map.
		initialSortDirectives.clear();
		initialSortDirectives.putAll( newSortDirectives );
		
		// Persistence is scheduled even if no entry changed.
		sortDirectivesTask.schedule( 0 );
	}

	// --------------- INNER VERTEX IMPLEMENTATION -------------
	public static class V implements DFDataTree.Vertex {

		private final DFEntity entity;
		/**
		 * Null for the root; for other vertices it is the edge whose constructor created this
		 * vertex.
		 */
		private final DFDataTree.Edge incomingEdge;
		/**
		 * Changed only by addEdgeInternal and removeEdgeInternal; callers only ever get copies.
		 */
		private final List<DFDataTree.Edge> edges;
		/**
		 * Cleared by invalidate; after that, addEdge, removeEdge and registerEdge throw
		 * IllegalStateException.
		 */
		private boolean valid;
		private final PropertyChangeSupport pcs;

		public V(
				final DFEntity entity,
				final DFDataTree.Edge incomingEdge ) {
			this.entity = entity;
			this.incomingEdge = incomingEdge;
			this.edges = new ArrayList<DFDataTree.Edge>();
			this.pcs = new PropertyChangeSupport(this);
			valid = true;
		}

		@Override
		public DFDataTree getDataTree() {
			// A non-root vertex reaches the tree by walking up through incoming-edge origins until
			// RootV answers. Once its edge is invalidated the origin is null, so this returns
			// null. On a plain V with no incoming edge this throws NullPointerException.
			final Vertex origin = incomingEdge.getOrigin();
			return (origin == null) ? null : origin.getDataTree();
		}

		protected final DataTreeImpl getDataTreeImpl() {
			// Throws ClassCastException if getDataTree returns another DFDataTree implementation.
			return (DataTreeImpl)getDataTree();
		}		

		@Override
		public final DFEntity getEntity() {
			return entity;
		}

		private void checkValid() {
			if (!valid) {
				throw new IllegalStateException("Vertex was removed and is not valid. Do not use this instance.");
			}
		}

		@Override
		public final DFDataTree.Edge getIncomingEdge() {
			return incomingEdge;
		}

		@Override
		public final List<DFDataTree.Edge> getEdges() {
			// An immutable snapshot, so callers cannot change the tree through it and can keep
			// iterating while edges change. The same snapshots serve as old and new values in
			// "edges" events.
			return ImmutableList.copyOf(edges);
		}

		public final DFDataTree.Edge addEdge(
				final DFRelationship.Direction relationshipDir,
				final DFEnvironmentRW env ) {
			
			// Order matters: validity, then duplicate entity, then the DDL lock, so nothing
			// reaches the updater unless all checks pass.
			checkValid();
			checkAddingEdgeAcceptable(this, relationshipDir);
			DBLockingUtilities.testDDLLock(getDataTree(), env);
			return registerEdge(relationshipDir, env);
		}

		@Override
		public final void removeEdge(
				final DFDataTree.Edge edge,
				final DFEnvironmentRW env ) {
			
			checkValid();
			DBLockingUtilities.testDDLLock(getDataTree(), env);
			
			// Only direct edges of this vertex can be removed here; descendants must be removed
			// from their own origin vertex.
			if ( !edges.contains( edge ) ) {
				throw new IllegalArgumentException( "Edge is not owned by this vertex." );
			}

			// Removal goes through a delete-edge operation; the edge list itself is only changed
			// by removeEdgeInternal.
			final DTUpdater updater = (DTUpdater) getDataTreeImpl().createUpdater();
			updater.setDeleteEdge( edge );
			updater.execute( env );
		}

		private DFDataTree.Edge registerEdge(
				final DFRelationship.Direction relationshipDir,
				final DFEnvironmentRW env ) {
			
			checkValid();
			
			// The direction must start at this vertex's entity, or the edge would join unrelated
			// entities.
			if ( !( relationshipDir.getSrcField().getEntity() ).equals( entity ) ) {
				throw new IllegalArgumentException(
						"Relationship direction's source entity doesn't match (Rel:" +
						relationshipDir +
						", Entity:" +
						entity +
						")" );
			}
			
			final DTUpdater updater = (DTUpdater) getDataTreeImpl().createUpdater();
			updater.setNewEdge( relationshipDir );
			updater.execute( env );

			// The updater does not touch edges, so the result is whatever edge is last in the list
			// after execute returns. Iterables.getLast throws NoSuchElementException if the list
			// is empty.
			return Iterables.getLast( edges );
		}

		/**
		 * Adds an edge to vertex edges.
		 *
		 * When creating, this function ensures all changes made are coming out
		 * properly: 1) it raises PropertyChangeEventWithEnv, then 2) performs
		 * DB storage.
		 *
		 * Returns newly associated edge.
		 */
		public final DFDataTree.Edge addEdgeInternal(
				final DFRelationship.Direction direction,
				final boolean create,
				final DFEnvironmentRW env ) {
			
			// The old snapshot is taken only when create is true. With create false the edge is
			// just appended, with no event and no store.
			final List<DFDataTree.Edge> oldEdges = create ? getEdges() : null;

			// build new edge and add it.
			final DFDataTree.Edge newEdge = new E(this, direction);
			// The E constructor also creates the destination vertex for the relationship's
			// destination entity.
			edges.add(newEdge);

			if ( create ) {
				// Listeners get the environment through the event, and the event fires before
				// storeEdgeChanges writes to the database.
				pcs.firePropertyChange(
						new PropertyChangeEventWithEnv(
								this,
								"edges",
								oldEdges,
								getEdges(),
								env ) );

				// Stores the whole tree XML through an updateDataTree operation, which already
				// contains the new edge.
				storeEdgeChanges(env);
			}
			
			return newEdge;
		}

		/**
		 * Removes an edge from vertex edges.
		 */
		public final void removeEdgeInternal(
				final DFDataTree.Edge edge,
				final DFEnvironmentRW env ) {
			
			// Sort data for the destination entity goes first, while the edge still leads to it;
			// only that entity's id is passed, not the ids of deeper descendants.
			removeSort(edge);

			final List<DFDataTree.Edge> oldEdges = getEdges();
			((E) edge).invalidate();
			// E does not override equals, so removal matches this exact instance.
			edges.remove(edge);

			pcs.firePropertyChange(
					new PropertyChangeEventWithEnv(
							this,
							"edges",
							oldEdges,
							getEdges(),
							env ) );
			
			storeEdgeChanges(env);
		}
		
		private void removeSort( final Edge edge ) {
			final String entityId = edge.getDestination().getEntity().getId();
			getDataTreeImpl().removeSortDirectives( Sets.newHashSet( entityId ) );
		}

		private void storeEdgeChanges( final DFEnvironmentRW env ) {
			// A new updater with only the store flag set makes execute issue an updateDataTree
			// operation even with no name, description or attribute change.
			final DTUpdater updater = (DTUpdater) getDataTreeImpl().createUpdater();
			updater.setStoreEdges();
			updater.execute( env );
		}

		public final boolean isValid() {
			return valid;
		}

		private void invalidate() {
			// Edges are invalidated first, so the subtree is marked invalid bottom-up before this
			// vertex is.
			for (DFDataTree.Edge edge : getEdges()) {
				((E)edge).invalidate();
			}
			valid = false;
			// Fires "valid" from TRUE to FALSE; a listener registered on this vertex hears it
			// once.
			pcs.firePropertyChange("valid", Boolean.TRUE, Boolean.FALSE);
		}

		public final void addPropertyChangeListener(final PropertyChangeListener listener) {
			pcs.addPropertyChangeListener(listener);
		}

		public final void removePropertyChangeListener(final PropertyChangeListener listener) {
			pcs.removePropertyChangeListener(listener);
		}

		@Override
		public final boolean equals(final Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final V other = (V) obj;
			// Compares entity and incoming edge by identity, and requires the same class, so a
			// RootV never equals a plain V.
			if (this.entity != other.entity) {
				return false;
			}
			if (this.incomingEdge != other.incomingEdge) {
				return false;
			}
			return true;
		}

		@Override
		public final int hashCode() {
			int hash = 7;
			// Uses the same two fields as equals, so vertices that are equal have the same hash.
			// Example: if both fields are null, the hash is 89 * (89 * 7) = 55447.
			hash = 89 * hash + (this.entity != null ? this.entity.hashCode() : 0);
			hash = 89 * hash + (this.incomingEdge != null ? this.incomingEdge.hashCode() : 0);
			return hash;
		}

		@Override
		public final String toString() {
			// Prints only the entity, so the root and child vertices of the same entity look
			// alike.
			return MoreObjects.toStringHelper( this ).add( "entity", entity ).toString();

		}
	}

	/**
	 * Specialization of vertex class used for the root vertex. Returned by
	 * getDataTree which would otherwise be null.
	 */
	private static class RootV extends V {

		/**
		 * Lets the root answer getDataTree directly, since it has no incoming edge to walk up
		 * through.
		 */
		private final DataTreeImpl dataTree;

		RootV(
				final DataTreeImpl dataTree,
				final DFEntity entity,
				final DFDataTree.Edge incomingEdge ) {
			
			super(entity, incomingEdge);
			this.dataTree = dataTree;
		}

		@Override
		public DFDataTree getDataTree() {
			return dataTree;
		}
	}

	// --------------- INNER EDGE IMPLEMENTATION ----------------
	private static class E implements DFDataTree.Edge {

		/**
		 * Not final because invalidate clears both ends when the edge is removed.
		 */
		private DFDataTree.Vertex originVertex;
		private DFDataTree.Vertex destinationVertex;
		private final DFRelationship.Direction relationshipDir;

		E(final DFDataTree.Vertex originVertex, final DFRelationship.Direction relationshipDir) {
			this.originVertex = originVertex;
			// The destination vertex gets this edge as its incoming edge, which is how getDataTree
			// walks back up to the root.
			this.destinationVertex = new V(relationshipDir.getDestField().getEntity(), this);
			this.relationshipDir = relationshipDir;
		}

		@Override
		public DFRelationship.Direction getRelationshipDir() {
			return relationshipDir;
		}

		@Override
		public DFDataTree.Vertex getOrigin() {
			return originVertex;
		}

		@Override
		public DFDataTree.Vertex getDestination() {
			return destinationVertex;
		}

		private void invalidate() {
			((V) destinationVertex).invalidate();
			originVertex = null;
			destinationVertex = null;
		}
	}

	// ------------------- XML PERSISTENCE -------------------
	@Override
	public DFItem.Handle<DFDataTree> getHandle() {
		return doGetHandle();
	}

	@Override
	public DataTreeInfo getXmlBean() {
		LOG.fine("Generated DataTree XML:");
		String dtId = getId();
		String dtName = getName();
		String dtType = getType();
		// The root is written by entity id, while child vertices are written by relationship id.
		String etyId = getRootVertex().getEntity().getId();
		String desc = getDescription();
		final List<PropInfo> xAttributes = InfoUtils.mapToProps( getXAttributesImpl().getXAttributes() );

		// These asserts run only when the JVM has assertions enabled.
		assert (dtId != null && dtId.length() > 0);
		assert (dtName != null && dtName.length() > 0);
		assert (dtType != null && dtType.length() > 0);
		assert (etyId != null && etyId.length() > 0);

		
		final List<DataTreeInfo.ChildVertexDTO> kidBeansList = buildChildVertices();
		return new DataTreeInfo(dtId, dtName, dtType, etyId, kidBeansList, desc, xAttributes );
	}

	private List<DataTreeInfo.ChildVertexDTO> buildChildVertices() {

		// Produces one DTO per root edge, in edge-list order.
		List<DFDataTree.Edge> edges = getRootVertex().getEdges();
		Iterator<DFDataTree.Edge> it = edges.iterator();

		List<DataTreeInfo.ChildVertexDTO> kidBeansList = new ArrayList<DataTreeInfo.ChildVertexDTO>();

		while (it.hasNext()) {

			DFDataTree.Edge edge = it.next();
			DataTreeInfo.ChildVertexDTO kidBean = buildChildVertexXml(edge.getDestination());

			kidBeansList.add(kidBean);
		}

		return kidBeansList;
	}

	/**
	 * Construction of DTO for one of children vertexes.
	 */
	private DataTreeInfo.ChildVertexDTO buildChildVertexXml(DFDataTree.Vertex vertex) {

		// A child is identified by the owner id of the relationship on its incoming edge, so the
		// stored tree holds relationship ids below the root.
		String id = vertex.getIncomingEdge().getRelationshipDir().getOwner().getId();

		Iterator<DFDataTree.Edge> it = vertex.getEdges().iterator();
		List<DataTreeInfo.ChildVertexDTO> kidBeansList = new ArrayList<DataTreeInfo.ChildVertexDTO>();
		// Depth-first recursion, so nesting depth follows the tree height.
		while (it.hasNext()) {

			DFDataTree.Edge kid = it.next();
			DataTreeInfo.ChildVertexDTO childBean = buildChildVertexXml(kid.getDestination());

			kidBeansList.add(childBean);
		}

		return new DataTreeInfo.ChildVertexDTO(id, kidBeansList);
	}

	/**
	 * Groovy source given as the script container's default script; it uses dataTree and env from
	 * its bindings.
	 */
	private static final String DEMO_SCRIPT = "println 'Hello from Groovy!'\n" +
		"println \"name=$dataTree.name\"\n"
		+ "println \"id=$dataTree.id\"\n"
		+ "println \"schema = $dataTree.schema.name\"\n"
		+ "println \"DataTree has $dataTree.rootVertex.edges.size children\"\n"
		+ "\n"
		+ "def ety = dataTree.rootVertex.entity\n"
		+ "def edp = ety.schema.dataProvider.getEntityDataProvider(ety)\n"
		+ "def rows = edp.getRowCount(env)\n"
		+ "println \"Entity has $rows rows\"\n"
		+ "\n";	
	
	// ---------------------- DATATREE UPDATER ----------------------
	private final class DTUpdater extends AbstractUpdater {
		
		/**
		 * Flags added to the inherited updatedProps; execute checks them to decide which
		 * operations to build.
		 */
		private static final String PROP_ADD_EDGE = "propAddEdge";
		private static final String PROP_REMOVE_EDGE = "propRemoveEdge";
		private static final String PROP_STORE_EDGES = "propStoreEdges";		
		

		/**
		 * Arguments for the add and delete operations, set together with their flags.
		 */
		private DFRelationship.Direction newEdge = null;
		private DFDataTree.Edge deleteEdge = null;
		
		@Override
		public void execute(DFEnvironmentRW env) {
			// A missing lock fails before any operation is built or applied.
			if (env.getLock() == null) {
				throw new IllegalStateException("No lock provided.");
			}
			List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
			if (updatedProps.contains(PROP_ADD_EDGE)) {
						
				// Edge operations come first in the list, before any updateDataTree operation, and
				// apply in that order.
				ops.add(OperationDefinitionFactory.addEdge(getId(), newEdge.getSrcField().getEntity().getId(), newEdge.getOwner().getId()));
			}
			if (updatedProps.contains(PROP_REMOVE_EDGE)) {

				ops.add(OperationDefinitionFactory.removeEdge(getId(), deleteEdge.getOrigin().getEntity().getId(), deleteEdge.getRelationshipDir().getOwner().getId()));				
			}		
			boolean updateDt = false;
			// Both beans are built from the current in-memory state, so edges already changed by
			// addEdgeInternal or removeEdgeInternal appear in both.
			final DataTreeInfo oldDTI = getXmlBean();
			DataTreeInfo newDTI = new DataTreeInfo(oldDTI);		 			
			if (updatedProps.contains("name")) {
				newDTI = newDTI.updateName(newName);
				// Renaming the tree also renames views whose names contain the old tree name.
				ops.addAll(updateViewNames());
				updateDt = true;
			}
			if (updatedProps.contains("description")) {
				newDTI = newDTI.updateDescription(newDescription);
				updateDt = true;
			}
			if (updatedProps.contains("xAttributes")) {
				// Add and delete can both run in one execute; the add is applied first.
				if (newXAttrName != null && newXAttrValue != null) {
					final List<PropInfo> props = PropInfo.addOrUpdateProperty(newDTI.getXAttributes(), newXAttrName, newXAttrValue);
					newDTI = newDTI.updateXAttributes(props);
					updateDt = true;
				}
				if (deletedXAttrName != null) {
					final List<PropInfo> props = PropInfo.removeProperty(newDTI.getXAttributes(), deletedXAttrName);
					newDTI = newDTI.updateXAttributes(props);
					updateDt = true;
				}
			}	
			if (updatedProps.contains(PROP_STORE_EDGES)) {
				updateDt = true;
			}
			// At most one updateDataTree operation is issued, however many of name, description,
			// attributes and edges changed.
			if (updateDt) {
				ops.add(OperationDefinitionFactory.updateDataTree(getSchema().getId(), oldDTI, newDTI));
			}

			// All operations are applied in one applyOperations call; none is made when no flag
			// produced an operation.
			if (!ops.isEmpty()) {
				getSchemaImpl().applyOperations(ops, env);	
			}
		}
		
		private Collection<OperationDefinition> updateViewNames() {
			final List<OperationDefinition> result = new ArrayList<OperationDefinition>();
			for (DFView v : getViews().getItems()) {
				if (v instanceof DBItemAbstractImpl) {
					final String oldDTName = getName();
					final String oldViewName = v.getName();
					// getName() is read before the operations are applied, so it is still the old
					// name. Example: renaming "Compounds" to "Mols" turns view "Compounds Grid"
					// into "Mols Grid"; String.replace changes every occurrence.
					if (oldViewName.contains(oldDTName)) {
						String newViewName = oldViewName.replace(oldDTName, newName);
						final ViewConfigInfo oldVI = (ViewConfigInfo) ((DBItemAbstractImpl) v).getXmlBean();
						final ViewConfigInfo newVI = oldVI.updateBuilder().setName(newViewName).build();
						result.add(OperationDefinitionFactory.updateView(getSchema().getId(), getId(), oldVI, newVI));
					}							
				}
			}
			return result;
		}
		
		private void setNewEdge(DFRelationship.Direction edge) {
			newEdge = edge;
			updatedProps.add(PROP_ADD_EDGE);		
		}		

		private void setDeleteEdge(DFDataTree.Edge edge) {
			deleteEdge = edge;
			updatedProps.add(PROP_REMOVE_EDGE);
		}		

		private void setStoreEdges() {
			updatedProps.add( PROP_STORE_EDGES );
		}
	}

	// ============== UPDATERS =====================
	@Override
	public DBItemAbstractImpl.AbstractUpdater createUpdater() {
		// A fresh updater on each call, so flags and pending edges never carry over between
		// updates.
		return new DTUpdater();
	}
}
