package io.siren.sirenConsolidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.refresh.RefreshAction;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.bulk.BulkAction;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.DefaultShardOperationFailedException;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.ingest.AbstractProcessor;
import org.elasticsearch.ingest.ConfigurationUtils;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Merges each incoming doc with the docs in the central index and in a per-index cache that share
 * any id value. The write is deferred to a cache flush.
 */
public class ConsolidatorProcessor extends AbstractProcessor {

    public static final String PROCESSOR_TYPE = "siren-consolidator";
    private static final Logger logger = LogManager.getLogger(ConsolidatorProcessor.class);

    /**
     * Shared by all processor instances and keyed by central index name.
     */
    protected final static Map<String, ConsolidationCache> consolidationCaches = new HashMap<>();

    private SirenConsolidatorPlugin plugin;
    private final Map<String,String> idFields;
    private final String indexField;
    private final String docField;
    private final boolean excludeSourceIdField;
    private final boolean createNewDocs;
    protected final boolean clearCache;
    protected String processorId;

    /**
     * Holds at most one periodic flush task per index across all instances. The executor of
     * whichever processor scheduled it first runs it.
     */
    private final static Map<String, ScheduledFuture> flushTasks = new HashMap<>();
    private final ScheduledThreadPoolExecutor flushExecutor;

    private static void scheduleFlush(final String index, ScheduledThreadPoolExecutor flushExecutor) {
        // Only the first call for an index schedules a task. The task keeps running after its
        // cache is removed and picks up any new cache registered under the same index.
        if (flushTasks.get(index) == null) {
            flushTasks.put(index, flushExecutor.scheduleWithFixedDelay(() -> {
                // The class lock keeps consolidate and clearCache out while the cache is written.
                synchronized (ConsolidatorProcessor.class) {
                    try {
                        ConsolidationCache cache = consolidationCaches.get(index);
                        // Runs every 10 seconds with no initial delay and flushes only non-empty caches
                        // untouched for over 10 seconds. A cache can therefore wait about 20 seconds after
                        // its last change.
                        if (
                            cache != null &&
                            ! cache.getCachedDocs().isEmpty() &&
                            (cache.getAgeMillis() > 10000) &&
                            ! cache.isFlushing()
                        ) {
                            cache.flush();
                            // After removal, the next consolidate for this index starts a new cache.
                            consolidationCaches.remove(index);
                        }
                    } catch (Exception e) {
                        // A failed flush keeps its cache, and the task stays scheduled to try again.
                        logger.error("Flush failed for index: " + index, e);
                    }
                }
            }, 0,10000 , TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Returns targetIdField -> values. Every usable value of a list of ids is kept, e.g. ["a","b"]
     * gives both. A missing source field becomes a one-element list holding null, which is skipped.
     */
    protected static Map<String,List<String>> resolveIdValues(Map<String, String> idFields, Map<String, Object> doc, ConsolidationCache cache) {

        // GETS ALL ID FIELDS FROM DOC (SHOULD ONLY BE ONE OR MORE, BUT IF THERE ARE ZERO WE GET NOTHING)
        Map<String,List<String>> targetIdFieldToValues = new HashMap<>();
        idFields.entrySet().forEach(entry -> {
            String field = entry.getKey();
            List<Object> sourceIds =
                (doc.get(field) instanceof List) ?
                    (List<Object>)doc.get(field) :
                    Arrays.asList(doc.get(field));
            for(Object sourceIdObj : sourceIds) {
                String sourceId = null;
                try {
                    // Strings pass through and Integers become decimal text. Other types are
                    // logged and skipped.
                    sourceId = (String)sourceIdObj;
                } catch (ClassCastException e) {
                    try {
                        sourceId = Integer.toString((Integer)sourceIdObj);
                    } catch (ClassCastException e1) {
                        logger.error("idFields values must be integers or strings: " + doc.get(field).toString());
                    }
                }
                if (sourceId != null) {
                    // Empty strings never act as ids.
                    if (sourceId.equals("")) { continue; }
                    if (cache != null) {
                        // GROWING NUMBER OF DOCS WITH A GIVEN ID PER CACHE WARNING
                        cache.incrementHitCount(entry.getValue() + "$" + sourceId);
                        if (! cache.isHitLimitReached(entry.getValue() + "$" + sourceId)) {
                            targetIdFieldToValues.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(sourceId);
                        }
                    } else {
                        // Without a cache, as when re-reading the merged doc, every value is kept.
                        targetIdFieldToValues.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(sourceId);
                    }
                }
            }
        });
        return targetIdFieldToValues;
    }

    // MERGE/CACHE/PEND Logic
    //
    // Search the central index AND the metadataCache for matching docs.
    // (this.pendingDeletes will indicate that the central docs in question are
    // unconditionally to be removed). We use a temporary target doc var to consolidate all the currently
    // matching docs so that the merged targets won't depend on the order they are seen.
    //
    public static synchronized void consolidate(
            Map<String,String> idFields,
            String index,
            Client client,
            boolean createNewDocs,
            Map<String, Object> satelliteDoc,
            Map<String, Object> satelliteIdDoc,
            String satelliteId,
            String processorId,
            long maxMergeSize,
            long maxCache,
            ScheduledThreadPoolExecutor flushExecutor
    ){

        // A new cache is built on every call but only registered when the index has none. The
        // class lock makes consolidate calls run one at a time.
        final ConsolidationCache cache =
            consolidationCaches.getOrDefault(index, new ConsolidationCache(index, client));

        // temporary storage for currently matching docs so merged targets can be consistent
        Map<String, Map<String, Object>> currDocs = new HashMap<>();

        // source id fields from satellite doc with their target id fields. satelliteIdDoc still
        // holds the id fields that excludeSourceIdField leaves out of satelliteDoc.
        Map<String,List<String>> idData = resolveIdValues(idFields, satelliteIdDoc, cache);

        // search central index for docs matching any id value
        List<SearchHit> matchingDocs = searchMatchingDocs(idData, index, client);
        // add matching docs to currDocs
        matchingDocs.forEach( u -> currDocs.put(u.getId(), u.getSourceAsMap()));

        // key structure is idField$val.  Can look for multiple docs that match
        // on any key|value pair.
        Set<String> keys = new HashSet<>();
        idData.entrySet().forEach(u -> u.getValue().forEach(v -> keys.add(u.getKey() + "$" + v)));

        // find matching docs (if any) in metadataCache matching any idField
        cache.findDocs(keys).forEach(u -> currDocs.put(u.getLeft(), u.getRight()));
        // make sure we don't pick up anything to delete from the central index that
        // was already queued for deletion.
        cache.getPendingDeletes().forEach(u -> currDocs.remove(u));

        // Without createNewDocs, a doc that matches nothing is left alone and no cache is registered
        // for it.
        if (currDocs.isEmpty() && ! createNewDocs) { return; }
        consolidationCaches.put(index, cache);

        // we take the min of docIds so the merge is deterministic despite order of operations
        // instead of creating records for each update.
        String uuid = currDocs.isEmpty() ? UUID.randomUUID().toString() : Collections.min(currDocs.keySet());

        // adding sirenConsolidator metadata to source doc
        satelliteDoc.put("_siren_consolidated_sources", processorId);
        // The satellite's own id is recorded. Merging turns this into a list when merged docs
        // carry other source ids.
        satelliteDoc.put("_siren_consolidated_sourceIds", satelliteId);

        // merge all currently indexed data with satellite doc in
        // order to modify the content.
        for (Map<String,Object> inputDoc: currDocs.values()) {
            // Merging happens into the satellite doc, so its values are in place before any merged
            // doc extends them.
            mergeDocs(satelliteDoc, inputDoc, maxMergeSize);
        }
        Object sourceIds = satelliteDoc.get("_siren_consolidated_sourceIds");
        // The count is 1 for a single value, e.g. three distinct source ids give 3. The
        // maxMergeSize cap also limits this list.
        satelliteDoc.put("_siren_consolidated_sourceIds_count",(sourceIds instanceof List) ? ((List)sourceIds).size() : 1);

        // remove merged docs from cache
        for (String deletionId : currDocs.keySet() ) {
            // Merged docs leave the cache, because their content now lives in satelliteDoc.
            cache.remove(deletionId);
        }

        // add docs that were source for merge to pendingDeletes to hold on to their central indexIds
        // for deletion upon cache flush
        cache.addPendingDeletes(currDocs.keySet());

        // uuid is the id that will be assigned to the consolidated doc, so it must not be deleted
        // during flush, no matter whether it's already present
        cache.removePendingDelete(uuid);

        // add merged doc to cache.  It will be flushed later
        // Keys of the merged doc join the satellite's, so later docs can find it by any id value
        // it now holds, and by the satellite's own ones when they were left out of it.
        idData = resolveIdValues(idFields, satelliteDoc, null);
        idData.entrySet().forEach(u -> u.getValue().forEach(v -> keys.add(u.getKey() + "$" + v)));
        cache.add(uuid, satelliteDoc, keys);

        // schedules the periodic flush for this index if not yet scheduled
        ConsolidatorProcessor.scheduleFlush(index, flushExecutor);

        // FLUSHING BASED ON CACHE SIZE EXCEEDING MAX
        if (cache.size() >= maxCache) {
            // A size-triggered flush runs inline. With the default of 10000, adding the 10000th
            // cached doc flushes it.
            cache.flush();
            consolidationCaches.remove(index);
        }
    }

    public ConsolidatorProcessor(
            String tag,
            String description,
            SirenConsolidatorPlugin plugin,
            String indexField,
            Map<String,String> idFields,
            String docField,
            boolean excludeSourceIdField,
            boolean createNewDocs,
            boolean clearCache,
            String processorId
    ) throws Exception {
        super(tag, description);
        this.plugin = plugin;
        this.idFields = idFields;
        this.indexField = indexField;
        this.docField = docField;
        this.excludeSourceIdField = excludeSourceIdField;
        this.createNewDocs = createNewDocs;
        this.clearCache = clearCache;
        this.processorId = processorId;

        // Each processor owns a single-thread scheduler, used only for periodic flushes.
        this.flushExecutor = new ScheduledThreadPoolExecutor(1);

    }

    public IngestDocument execute(IngestDocument ingestDocument) throws Exception {

        // A clearCache processor flushes every cache and passes the document on without
        // consolidating it.
        if (this.clearCache) {
            logger.debug("FLUSHING AND CLEARING ALL CACHES");
            // The class lock keeps consolidate and the periodic flushes out until all are written.
            synchronized (ConsolidatorProcessor.class) {
                for (String cacheId : consolidationCaches.keySet()) {
                    ConsolidationCache cache = consolidationCaches.get(cacheId);
                    cache.flush();
                }
                consolidationCaches.clear();
            }
            return ingestDocument;
        }

        // The target index comes from indexField when it is configured, otherwise from the
        // document's own index.
        String satelliteId = (String)ingestDocument.getMetadata().get(IngestDocument.Metadata.ID);
        String index = (this.indexField != null) ?
                        ingestDocument.getFieldValue(this.indexField, String.class)  :
                        (String)ingestDocument.getMetadata().get(IngestDocument.Metadata.INDEX);

        // client to use
        Client client = this.plugin.getClient();

        // grab the doc data
        Map<String, Object> doc = new HashMap<>();
        // Without docField, all top-level fields are taken except those starting with "_" and,
        // optionally, the id fields.
        if (this.docField == null) {
            Map<String, Object> fields = ingestDocument.getSourceAndMetadata();
            for (Map.Entry<String,Object> entry : fields.entrySet() ) {
                String key = entry.getKey();
                // ignore metadata fields and (optionally) id fields.
                if ( ! key.startsWith("_") &&
                   !(this.idFields.containsKey(key) && this.excludeSourceIdField)
                ) {
                    doc.put(key, entry.getValue());
                }
            }
        } else {
            doc = new HashMap<>(ingestDocument.getFieldValue(this.docField, HashMap.class));
        }
        // remove empty fields -- don't need them
        List<String> uselessKeys = new ArrayList<String>();
        for (Map.Entry<String,Object> entry : doc.entrySet() ) {
            if (entry.getValue() == null || "".equals(entry.getValue())) {
                uselessKeys.add(entry.getKey());
            }
        }
        for (String key : uselessKeys) {
            doc.remove(key);
        }
        consolidate(
            this.idFields,
            index,
            client,
            this.createNewDocs,
            doc, // consolidate mutates doc
            (this.docField == null && this.excludeSourceIdField) ? ingestDocument.getSourceAndMetadata() : doc,
            satelliteId,
            this.processorId,
            this.plugin.getMaxMergeSize(),
            this.plugin.getMaxCacheSize(),
            this.flushExecutor
         );
        // The incoming document continues down the pipeline. The consolidated doc reaches the
        // central index only when the cache is flushed.
        return ingestDocument;
    }

    /**
     * searches the central index for documents with fingerprint matching satellite doc
     */
    private static List<SearchHit> searchMatchingDocs(Map<String, List<String>> targetIdFieldToValues, String index, Client client) {
        // With no id values, the search is skipped and no index doc can match.
        if (targetIdFieldToValues.entrySet().isEmpty()) {return new ArrayList<>(); }
        SearchRequest searchRequest = new SearchRequest(index);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        targetIdFieldToValues.entrySet().forEach(entry -> {
            String targetIdField = entry.getKey();
            List<String> sourceIdValues = entry.getValue();
            // adds terms query for each id field of a doc (in SHOULD block since only need one to match but not necessarily all)
            boolQuery.should(QueryBuilders.termsQuery(targetIdField, sourceIdValues));
        });
        searchSourceBuilder.query(boolQuery);
        searchRequest.source(searchSourceBuilder);

        // execute search
        // Waits up to 5 minutes.
        SearchResponse response = client.execute(SearchAction.INSTANCE, searchRequest).actionGet("5m");
        long total = response.getHits().getTotalHits().value;
        // More matches than the first page holds are fetched again in one page, of at most the
        // 10000 hits a page returns by default.
        if (total > response.getHits().getHits().length) {
            searchSourceBuilder.size((int) Math.min(total, 10000L));
            response = client.execute(SearchAction.INSTANCE, searchRequest).actionGet("5m");
        }
        logger.debug(total + " docs returned from central index: " + index);
        return new ArrayList<>(Arrays.asList(response.getHits().getHits()));
    }

    /**
     * Merges the new doc into the existing composite document (target)
     *
     * @param targetDoc doc being updated
     * @param inputDoc additional fields
     */
    protected static void mergeDocs(Map<String, Object> targetDoc, Map<String, Object> inputDoc, long maxMergeSize) {

        // loop through all fields to be merged
        inputDoc.entrySet().forEach(entry -> {

            // field is the key for entry being added
            String field = entry.getKey();
            // sourceVal is value for entry being added
            Object sourceVal = entry.getValue();
            if (! targetDoc.containsKey(field)) {
                // targetDoc is missing field, just add the fieldVal
                targetDoc.put(field, sourceVal);
            } else {
                Object targetVal = targetDoc.get(field);
                // Equal values are left alone. Differing ones turn the field into a list of
                // distinct values with no fixed order.
                if (! Objects.equals(targetVal, sourceVal)) {
                    // add sourceVal to newTargetVal that contains unique vals
                    Set<Object> newTargetVal = new HashSet<>();

                    // put current vals of targetVal into newTargetVal
                    if (targetVal instanceof List) {
                        // The HashSet drops duplicates already present in the target.
                        newTargetVal.addAll((List) targetVal);
                    } else {
                        newTargetVal.add(targetVal);
                    }

                    // add new values from sourceVal to newTargetVal, but limit final size
                    if (sourceVal instanceof List) {
                        // only log truncation if we're actually going to truncate the  fields
                        if (((List<Object>)sourceVal).size() + newTargetVal.size() > maxMergeSize) {
                            // Example: with maxMergeSize 50, a target of 48 values and a 5-item
                            // source list, 53 > 50 flags truncation and only 2 source items are
                            // added. The cap counts before de-duplication, so duplicates can leave
                            // fewer than 50.
                            logger.debug("Limiting size of " + field + " to " + maxMergeSize);
                            targetDoc.put("_siren_consolidation_truncated", true);
                        }

                        // Math.max keeps the limit non-negative when the target already holds more
                        // than maxMergeSize values, since stream.limit rejects negative sizes.
                        newTargetVal.addAll(Arrays.asList(((List<Object>) sourceVal).stream().
                            limit(Math.max(0L, maxMergeSize - newTargetVal.size())).toArray()));
                    } else {
                        newTargetVal.add(sourceVal);
                    }
                    // targetDoc now has the new value
                    targetDoc.put(field, new ArrayList<>(newTargetVal));
                }
            }
        });
    }

    /**
     * index a set of docs to the given index
     * @param index central index
     * @param cache docs to add to index
     */
    protected static void bulkIndex(String index, HashMap<String, ImmutablePair<String, Map<String, Object>>> cache, Client client) {

        logger.debug("Indexing " + cache.size() + " docs to index:" + index);
        BulkRequest bulkRequest = new BulkRequest();
        for (ImmutablePair<String, Map<String, Object>> cacheItem : cache.values()) {
            // Each doc is indexed under its cache id, replacing any central doc with that id.
            IndexRequest indexRequest = new IndexRequest(index, "_doc", cacheItem.getLeft());
            bulkRequest.add(indexRequest.source(cacheItem.getRight()));
        }

        // attempt indexing up to 5 times
        boolean success = false;
        int retries = 0;
        bulkRequest.timeout("5m");
        while (retries < 5 && ! success) {
            BulkResponse response = client.execute(BulkAction.INSTANCE, bulkRequest).actionGet("5m");
            logger.debug("BULK INDEX RESPONSE: " + response.toString());
            if (response.status().getStatus() != 200) { logger.debug("BULK INDEX RESPONSE STATUS: " + response.status().getStatus());}
            if (response.hasFailures()) {
                logger.debug("BULK INDEX FAILURES: " + response.buildFailureMessage());
                retries++;
                if (retries == 5) { throw new ElasticsearchException("Bulk indexing to " + index + " failed: " + response.buildFailureMessage()); }
            } else {
                success = true;
            }
        }
    }

    /**
     * deletes a set of ids from the central index
     * @param index central index
     * @param deleteHashset docIds to delete
     */
    protected static void bulkDelete(String index, Set<String> deleteHashset, Client client) {
        BulkRequest bulkRequest = new BulkRequest();
        for (String docId : deleteHashset) {
            DeleteRequest deleteRequest = new DeleteRequest(index, "_doc", docId );
            bulkRequest.add( deleteRequest );
        }
        bulkRequest.timeout("5m");
        // Failed deletes stop the flush, so the cache keeps the merged docs for the next one.
        BulkResponse response = client.execute(BulkAction.INSTANCE, bulkRequest).actionGet("5m");
        logger.info("BULK DELETE RESPONSE: " + response.toString());
        if (response.hasFailures()) { throw new ElasticsearchException("Bulk deleting from " + index + " failed: " + response.buildFailureMessage()); }
    }

    /**
     * Makes recent writes visible to search. Shard failures are logged, never thrown.
     */
    protected static void refreshIndex(Client client, String index) {
        // refresh target idx
        RefreshRequest refreshRequest = new RefreshRequest(index);
        RefreshResponse response = client.execute(RefreshAction.INSTANCE, refreshRequest).actionGet("5m");
        int totalShards = response.getTotalShards();
        int successfulShards = response.getSuccessfulShards();
        int failedShards = response.getFailedShards();
        DefaultShardOperationFailedException[] failures = response.getShardFailures();
        logger.debug("REFRESHRESPONSE: : " + response.getStatus());
        if (failedShards > 0) {
            logger.error( "REFRESH: totalShards: " + totalShards + "successfulShards: " + successfulShards + "failedShards: " + failedShards);
        }
        Arrays.stream(failures).forEach(s -> logger.info("Failed: " + s.toString()));
    }

    @Override
    public String getType() {
        return PROCESSOR_TYPE;
    }

    public final static class ProcessorFactory implements Processor.Factory {
        private SirenConsolidatorPlugin plugin;
        ProcessorFactory(SirenConsolidatorPlugin plugin) {
            this.plugin = plugin;
        }
        @SuppressWarnings("unchecked")
        public ConsolidatorProcessor createProcessor(Map<String, Processor.Factory> factories, String tag,
                                             String description, Map<String, Object> config) throws Exception {
            // idFields and processorId are required. indexField and docField are optional, and
            // createNewDocs defaults to true.
            return new ConsolidatorProcessor(
                tag,
                description,
                this.plugin,
                ConfigurationUtils.readOptionalStringProperty(PROCESSOR_TYPE, tag, config, "indexField"),
                ConfigurationUtils.readMap(PROCESSOR_TYPE, tag, config, "idFields"),
                ConfigurationUtils.readOptionalStringProperty(PROCESSOR_TYPE, tag, config, "docField"),
                ConfigurationUtils.readBooleanProperty(PROCESSOR_TYPE, tag, config, "excludeSourceIdField", false),
                ConfigurationUtils.readBooleanProperty(PROCESSOR_TYPE, tag, config, "createNewDocs", true),
                ConfigurationUtils.readBooleanProperty(PROCESSOR_TYPE, tag, config, "clearCache", false),
                ConfigurationUtils.readStringProperty(PROCESSOR_TYPE, tag, config, "processorId")
            );
        }

        @Override
        public Processor create(Map<String, Processor.Factory> factories, String tag,
                                String description, Map<String, Object> config) throws Exception {
            return createProcessor(factories, tag, description, config);
        }
    }
}
