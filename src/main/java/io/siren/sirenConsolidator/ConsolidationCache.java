package io.siren.sirenConsolidator;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.Client;

/**
 *
 * Data Structure to Represent Cached Consolidated documents
 *
 */
public class ConsolidationCache {

    // cached docs are kept in two structures:
    // one links doc Ids to docs, the other links idField$value keys to doc Ids.
    private String centralIndex;
    /**
     * Central-index ids to delete at the next flush.
     */
    private Set<String> pendingDeletes;
    /**
     * Maps a doc id to a pair holding that same id and the doc, so the map's values alone are
     * enough for bulk indexing.
     */
    private HashMap<String, ImmutablePair<String, Map<String, Object>>> cachedDocs;

    /**
     * Keys have the form targetIdField$value, e.g. "customer_id$42". Each key maps to every cached
     * id that carries that value.
     */
    private HashMap<String, HashSet<String>> idsByKey;

    // this is a quick indication of when an index was last updated (to find stale caches)
    private Instant lastModified = null;
    // set while the cache is in the process of being flushed
    private boolean flushing = false;
    private Client client;

    // GROWING NUMBER OF DOCS WITH A GIVEN ID PER CACHE WARNING
    private Map<String, Integer> hitCounts;
    private static final Logger logger = LogManager.getLogger(ConsolidatorProcessor.class);

    public ConsolidationCache(String centralIndex, Client client) {
        this.centralIndex = centralIndex;
        this.pendingDeletes = new HashSet<>();
        this.cachedDocs = new HashMap<>();
        this.idsByKey = new HashMap<>();
        this.client = client;

        // GROWING NUMBER OF DOCS WITH A GIVEN ID PER CACHE WARNING
        this.hitCounts = new HashMap<>();
    }

    /**
     * resets cache after flush
     */
    protected void reset() {
        // These are new collections rather than cleared ones, so maps handed out earlier by the
        // getters keep their contents.
        this.pendingDeletes = new HashSet<>();
        this.cachedDocs = new HashMap<>();
        this.idsByKey = new HashMap<>();
        this.hitCounts = new HashMap<>();
    }

    /**
     * adds doc to cache
     */
    protected void add(String id, Map<String, Object> doc, Set<String> keys) {
        keys.forEach(key -> {
            // The new set from getOrDefault is only stored by the put below, so the first id for a
            // key creates the entry.
            HashSet<String> idSet = idsByKey.getOrDefault(key, new HashSet<>());
            idSet.add(id);
            idsByKey.put(key, idSet);
        });

        // Adding an id that is already cached replaces its doc, but keys from the earlier doc stay
        // linked to this id.
        cachedDocs.put(id, new ImmutablePair<>(id, doc));
        lastModified = Instant.now();
    }

    /**
     * removes given doc Id from cache
     */
    protected void remove(String id) {
        cachedDocs.remove(id);
        // This iterates over a copy of the key set because keys are removed inside the loop.
        // Dropping emptied sets keeps idsByKey free of empty entries.
        idsByKey.keySet().stream().collect(Collectors.toList()).forEach(key -> {
            Set<String>idSet = idsByKey.get(key);
            idSet.remove(id);
            if (idSet.isEmpty()) { idsByKey.remove(key); }
        });
        lastModified = Instant.now();
    }

    /**
     * flushes cache to centralIndex and refreshes indices. Clears all data and resets.
     */
    protected synchronized void flush() {
        // Deletes go first, and each write is followed by a refresh. This way later searches from
        // consolidate see neither the removed source docs nor miss the merged ones.
        this.flushing = true;
        logger.debug("FLUSHING CACHE for index: " + this.centralIndex);
        try {
            if (! pendingDeletes.isEmpty()) { ConsolidatorProcessor.bulkDelete(this.centralIndex, this.pendingDeletes, this.client); }
            ConsolidatorProcessor.refreshIndex(this.client, this.centralIndex);
            ConsolidatorProcessor.bulkIndex(this.centralIndex, this.cachedDocs, this.client);
            ConsolidatorProcessor.refreshIndex(this.client, this.centralIndex);
            this.reset();
        } finally {
            // A flush that throws keeps the docs, and a later flush can try again.
            this.flushing = false;
        }
    }

    /**
     * gets millis since the cache was last modified
     * @return age
     */
    protected long getAgeMillis(){
        // lastModified starts null, so call this only after an add, remove or pending-delete
        // change.
        return Duration.between(this.lastModified, Instant.now()).toMillis();
    }

    /**
     * Each cached doc is returned at most once, even when it matches several keys. Ids with no
     * cached doc are skipped.
     */
    protected List<ImmutablePair<String,Map<String,Object>>> findDocs(Set<String> keys)  {
        List<ImmutablePair<String,Map<String,Object>>> docs = new ArrayList<>();
        Set<String> allIds = new HashSet<>();
        keys.forEach(key -> {
            Set<String> ids = idsByKey.get(key);
            if (ids != null) {allIds.addAll(ids);}
        });
        
        for (String id: allIds) {
            ImmutablePair<String, Map<String, Object>> doc = this.cachedDocs.get(id);
            if (doc != null) {
                docs.add(doc);
            }
        }
        return docs;
    }

    protected Set<String> getPendingDeletes() { return pendingDeletes; }

    /**
     * adds to pendingDeletes
     * @param deletesToAdd docIds to delete
     */
    protected void addPendingDeletes(Set<String> deletesToAdd) {
        this.pendingDeletes.addAll(deletesToAdd);
        lastModified = Instant.now();
    }

    /**
     * removes docId from pending deletes
     * @param delete docId to remove
     */
    protected void removePendingDelete(String delete) {
        this.pendingDeletes.remove(delete);
        lastModified = Instant.now();
    }

    /**
     * gets number of cached docs
     */
    protected int size() { return cachedDocs.size(); }

    protected HashMap<String, ImmutablePair<String, Map<String, Object>>> getCachedDocs() {
        return cachedDocs;
    }
    protected HashMap<String, HashSet<String>> getIdIndex() {
        return this.idsByKey;
    }

    // GROWING NUMBER OF DOCS WITH A GIVEN ID PER CACHE WARNING
    protected void incrementHitCount(String key) {
        this.hitCounts.put(key, this.hitCounts.getOrDefault(key, 0) + 1);
    }

    // GROWING NUMBER OF DOCS WITH A GIVEN ID PER CACHE WARNING
    protected boolean isHitLimitReached(String key) {
        // True only once a key has been counted more than 50 times, i.e. from the 51st increment
        // on.
        return this.hitCounts.getOrDefault(key, 0) > 50;
    }

    // GETTER FOR FLUSHING FLAG
    public boolean isFlushing() { return this.flushing; }
}
