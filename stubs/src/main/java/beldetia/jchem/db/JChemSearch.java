/*
 * Stand-in for the chemistry toolkit's structure search, which is not available here. It reads
 * the structures of a structure table (columns CD_ID and CD_STRUCTURE, registered in the JChem
 * property table of the connection handler) or of an in-memory collection, and matches each with
 * CDK: as a superstructure of the query (SUBSTRUCTURE), as the same structure (EXACT), or as a
 * structure whose hashed path fingerprint is at most the threshold unlike the query's by the
 * options' metric (SIMILARITY, with the dissimilarity of each hit). Without a query every
 * structure is a hit. The options' hit limit, time limit and "return non-hits" apply, and a filter
 * id list restricts the rows (order 3 answers the hits in the order of that list, any other order
 * by id). Run mode 1 gives the hits when the search ends, run mode 2 one by one while it runs.
 * Chemical terms filters are not known here and fail the search; the matching options other than
 * the search type are kept in the options but not applied.
 */
package beldetia.jchem.db;

import beldetia.descriptors.DescriptorGenerator;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.base.storage.impl.MemoryTargetCollection;
import beldetia.jchem.db.cache.CacheManager;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;

public class JChemSearch {

    private static final int ORDER_BY_FILTER_LIST = 3;
    private static final int RUN_MODE_INCREMENTAL = 2;

    private ConnectionHandler connectionHandler;
    private String structureTable;
    private MemoryTargetCollection targetCollection;
    private JChemSearchOptions options;
    private Molecule query;
    private int order;
    private int[] filterIds;
    private int runMode = 1;
    private String licenseEnvironment;

    private final List<Integer> hits = new ArrayList<>();
    private final List<Float> dissimilarities = new ArrayList<>();
    private int nextHit;
    private volatile boolean running;
    private volatile boolean stopRequested;
    private volatile Throwable exception;
    private volatile String progressMessage = "";
    private Thread worker;

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    /** "SCHEMA.TABLE" of the structure table. */
    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
    }

    /** Searches these structures instead of a table. */
    public void setTargetCollection(MemoryTargetCollection targetCollection) {
        this.targetCollection = targetCollection;
    }

    /** Kept only: the stand-in counts no licences. */
    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    public void setSearchOptions(JChemSearchOptions options) {
        this.options = options;
    }

    public JChemSearchOptions getSearchOptions() {
        return options;
    }

    public void setQueryStructure(Molecule query) {
        this.query = query;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /** Only the rows with these ids are searched. */
    public void setFilterIDList(int[] ids) {
        this.filterIds = ids.clone();
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    /** Searches and returns when the search has ended. */
    public void run() throws IOException, SQLException, DatabaseSearchException {
        reset();
        running = true;
        try {
            search();
        } finally {
            running = false;
        }
    }

    /**
     * True starts the search in the background; false stops a running search and returns when it
     * has stopped, with the hits found until then.
     */
    public void setRunning(boolean run) throws IOException, SQLException, DatabaseSearchException {
        if (!run) {
            stopRequested = true;
            Thread w = worker;
            if (w != null) {
                try {
                    w.join();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            return;
        }
        reset();
        running = true;
        worker = new Thread(() -> {
            try {
                search();
            } catch (Throwable ex) {
                exception = ex;
            } finally {
                synchronized (this) {
                    running = false;
                    notifyAll();
                }
            }
        }, "Structure search");
        worker.setDaemon(true);
        worker.start();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized boolean hasMoreHits() {
        return nextHit < hits.size();
    }

    /** The next hit in run mode 2; waits for one while the search runs. */
    public synchronized int getNextHit() throws InterruptedException {
        while (nextHit >= hits.size() && running) {
            wait();
        }
        if (nextHit >= hits.size()) {
            throw new NoSuchElementException("No more hits");
        }
        return hits.get(nextHit++);
    }

    /** The ids of the hits. */
    public synchronized int[] getResults() {
        return Ints.toArray(hits);
    }

    /** How unlike the query hit index (of getResults) is, in a similarity search. */
    public synchronized float getDissimilarity(int index) {
        if (options.getSearchType() != JChemSearchOptions.SIMILARITY) {
            throw new IllegalStateException("Dissimilarities are known in similarity searches only");
        }
        return dissimilarities.get(index);
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    /** The failure of a search run in the background, or null. */
    public Throwable getException() {
        return exception;
    }

    private synchronized void reset() {
        hits.clear();
        dissimilarities.clear();
        nextHit = 0;
        stopRequested = false;
        exception = null;
        progressMessage = "";
    }

    private void search() throws SQLException, DatabaseSearchException {
        if (options == null) {
            throw new DatabaseSearchException("No search options");
        }
        if (options.getChemTermsFilter() != null) {
            throw new DatabaseSearchException("Chemical terms filters are not supported: " + options.getChemTermsFilter());
        }
        Matcher matcher = new Matcher(fingerprintSettings());
        Map<Integer, Integer> filter = null;
        if (filterIds != null) {
            filter = new HashMap<>();
            for (int i = 0; i < filterIds.length; i++) {
                filter.putIfAbsent(filterIds[i], i);
            }
        }
        boolean byFilter = filter != null && order == ORDER_BY_FILTER_LIST;
        int limit = options.getMaxResultCount();
        long timeout = options.getTotalSearchTimeoutLimitMilliseconds();
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        List<Integer> found = new ArrayList<>();
        List<Float> foundDissimilarities = new ArrayList<>();
        int checked = 0;
        try (Targets targets = targets()) {
            while (!stopRequested && System.currentTimeMillis() < deadline && targets.next()) {
                if (filter != null && !filter.containsKey(targets.id)) {
                    continue;
                }
                checked++;
                float dissimilarity = matcher.dissimilarity(targets.structure);
                if (matcher.matches(targets.structure, dissimilarity) != options.isReturnsNonHits()) {
                    found.add(targets.id);
                    foundDissimilarities.add(dissimilarity);
                    if (runMode == RUN_MODE_INCREMENTAL) {
                        publish(targets.id, dissimilarity);
                    }
                    if (limit > 0 && found.size() >= limit && !byFilter) {
                        break;
                    }
                }
                progressMessage = "Structure search: " + checked + " structures checked, " + found.size() + " hits";
            }
        }
        if (runMode != RUN_MODE_INCREMENTAL) {
            List<Integer> index = new ArrayList<>();
            for (int i = 0; i < found.size(); i++) {
                index.add(i);
            }
            if (byFilter) {
                Map<Integer, Integer> positions = filter;
                index.sort(Comparator.comparing(i -> positions.get(found.get(i))));
            }
            for (int i : index.subList(0, limit > 0 ? Math.min(limit, index.size()) : index.size())) {
                publish(found.get(i), foundDissimilarities.get(i));
            }
        }
    }

    private synchronized void publish(int id, float dissimilarity) {
        hits.add(id);
        dissimilarities.add(dissimilarity);
        notifyAll();
    }

    /**
     * The fingerprint length in ints, bits per path and longest path of the table, as its entries
     * in the property table give them; the defaults for an in-memory collection.
     */
    private int[] fingerprintSettings() throws SQLException, DatabaseSearchException {
        int[] settings = {16, 2, 5};
        if (targetCollection != null) {
            return settings;
        }
        String[] names = {".numberOfInts", ".numberOfOnes", ".numberOfEdges"};
        String sql = "SELECT PROPERTY_NAME, PROPERTY_VALUE FROM " + connectionHandler.getPropertyTable()
                + " WHERE PROPERTY_NAME IN (?, ?, ?)";
        int read = 0;
        try (PreparedStatement ps = connectionHandler.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < names.length; i++) {
                ps.setString(i + 1, structureTable + names[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (int i = 0; i < names.length; i++) {
                        if (rs.getString(1).equals(structureTable + names[i])) {
                            settings[i] = Integer.parseInt(rs.getString(2));
                            read++;
                        }
                    }
                }
            }
        }
        if (read == 0) {
            throw new DatabaseSearchException(structureTable + " is not a structure table of "
                    + connectionHandler.getPropertyTable());
        }
        return settings;
    }

    private Targets targets() throws SQLException {
        if (targetCollection != null) {
            List<Molecule> structures = targetCollection.getStructures();
            return new Targets() {
                private int i;

                @Override
                boolean next() {
                    if (i >= structures.size()) {
                        return false;
                    }
                    structure = structures.get(i++);
                    id = i;
                    return true;
                }
            };
        }
        PreparedStatement ps = connectionHandler.getConnection().prepareStatement(
                "SELECT CD_ID, CD_STRUCTURE FROM " + structureTable + " ORDER BY CD_ID");
        ResultSet rs = ps.executeQuery();
        return new Targets() {
            @Override
            boolean next() throws SQLException {
                if (!rs.next()) {
                    return false;
                }
                id = rs.getInt(1);
                String text = rs.getString(2);
                try {
                    structure = text == null ? null : CacheManager.INSTANCE.getStructure(text);
                } catch (IllegalArgumentException ex) {
                    structure = null;
                }
                return true;
            }

            @Override
            public void close() throws SQLException {
                ps.close();
            }
        };
    }

    /** The structures searched, one at a time; a structure that cannot be read is null. */
    private abstract static class Targets implements AutoCloseable {

        int id;
        Molecule structure;

        abstract boolean next() throws SQLException;

        @Override
        public void close() throws SQLException {
        }
    }

    /** Matches targets with the query by the search type. */
    private final class Matcher {

        private final int type = options.getSearchType();
        private final Pattern pattern;
        private final DescriptorGenerator fingerprint;
        private final SimilarityCalculator<int[]> similarity;

        Matcher(int[] settings) throws DatabaseSearchException {
            if (type != JChemSearchOptions.SUBSTRUCTURE && type != JChemSearchOptions.EXACT
                    && type != JChemSearchOptions.SIMILARITY) {
                throw new DatabaseSearchException("Unknown search type " + type);
            }
            pattern = query == null || type == JChemSearchOptions.SIMILARITY ? null
                    : type == JChemSearchOptions.EXACT ? VentoFoggia.findIdentical(query.getContainer())
                    : Pattern.findSubstructure(query.getContainer());
            if (type != JChemSearchOptions.SIMILARITY) {
                fingerprint = null;
                similarity = null;
                return;
            }
            if (query == null) {
                throw new DatabaseSearchException("A similarity search needs a query structure");
            }
            fingerprint = new DescriptorGenerator("CF");
            fingerprint.setParameter("Length", Integer.toString(settings[0] * Integer.SIZE));
            fingerprint.setParameter("BitCount", Integer.toString(settings[1]));
            fingerprint.setParameter("BondCount", Integer.toString(settings[2]));
            try {
                similarity = SimilarityCalculatorFactory.create(options.getDissimilarityMetric());
                fingerprint.generate(query);
                similarity.setQueryFingerprint(fingerprint.getAsIntArray());
            } catch (ParseException | MDGeneratorException | SimilarityException ex) {
                throw new DatabaseSearchException(ex.getMessage(), ex);
            }
        }

        /** How unlike the query the target is, in a similarity search; else NaN. */
        float dissimilarity(Molecule target) throws DatabaseSearchException {
            if (similarity == null || target == null) {
                return Float.NaN;
            }
            try {
                fingerprint.generate(target);
                return similarity.getDissimilarity(fingerprint.getAsIntArray());
            } catch (MDGeneratorException | SimilarityException ex) {
                throw new DatabaseSearchException(ex.getMessage(), ex);
            }
        }

        boolean matches(Molecule target, float dissimilarity) {
            if (query == null) {
                return true;
            }
            if (target == null) {
                return false;
            }
            return similarity != null ? dissimilarity <= options.getDissimilarityThreshold()
                    : pattern.matches(target.getContainer());
        }
    }
}
