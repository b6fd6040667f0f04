/*
 * Runs the consolidation ingest processor end to end on one node. Each test builds a central index
 * with keyword email and phone fields and registers a pipeline whose single processor comes from a
 * JSON snippet. It then sends source documents through that pipeline and reads the central index
 * back. The helpers chain together: json restores double quotes, putPipeline wraps a processor
 * config, index pushes a document through a pipeline, and hits, source and values read results as
 * order-free sets. Merges sit in a cache until a flush pipeline, the cache size limit or a timer
 * writes them, so assertions come only after one of those. Two tests call plugin or processor code
 * directly, with no node involved.
 */
package io.siren.sirenConsolidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.carrotsearch.randomizedtesting.annotations.ThreadLeakScope;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsModule;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.test.ESSingleNodeTestCase;

/**
 * One test a job, run through a node that loads the plugin. The caches and flush tasks are static
 * and outlive a test, so each test has central indices of its own and ends with its caches flushed.
 */
// the processors' flush executors are never shut down
@ThreadLeakScope(ThreadLeakScope.Scope.NONE)
public class SirenConsolidatorPluginTests extends ESSingleNodeTestCase {

    /** Consolidates on email into the index named by the document's central field. */
    private static final String BY_EMAIL = "{'idFields':{'email':'email'},'processorId':'crm','indexField':'central'}";

    /**
     * Loads the plugin into the test node, which makes the siren-consolidator processor type and
     * its node settings available.
     */
    @Override
    protected Collection<Class<? extends Plugin>> getPlugins() {
        return Collections.singletonList(SirenConsolidatorPlugin.class);
    }

    /**
     * The cache size of five is what testSizeFlush depends on: its fifth cached document triggers
     * the write.
     */
    @Override
    protected Settings nodeSettings() {
        // a flush inside the pipeline needs a second write thread
        return Settings.builder()
                .put("node.processors", 2)
                .put("siren.consolidator.max_cache_size", 5)
                .build();
    }

    /** Single quotes stand for double quotes, to keep the JSON readable. */
    private static String json(String text) {
        // For example {'a':1} becomes {"a":1}; an apostrophe inside a value would also turn into a
        // double quote.
        return text.replace('\'', '"');
    }

    private void putPipeline(String id, String processorConfig) {
        // With BY_EMAIL this yields
        // {'processors':[{'siren-consolidator':{'idFields':{'email':'email'},...}}]}.
        String pipeline = "{'processors':[{'siren-consolidator':" + processorConfig + "}]}";
        // The call blocks, so a rejected processor config surfaces here as an exception, which
        // testPipelineDefinition relies on.
        client().admin().cluster().preparePutPipeline(id, new BytesArray(json(pipeline)), XContentType.JSON).get();
    }

    private void index(String index, String id, String pipeline, String source) {
        // A null id lets Elasticsearch assign one, as testProcessorOptions does.
        client().prepareIndex(index, "_doc", id).setPipeline(pipeline).setSource(json(source), XContentType.JSON).get();
    }

    private void createCentral(String index, String... docs) {
        // Maps email and phone, the two fields the tests use as ids, as keyword fields.
        createIndex(index, Settings.EMPTY, "_doc", "email", "type=keyword", "phone", "type=keyword");
        for (int i = 0; i < docs.length; i++) {
            // Ids c1, c2, ... follow argument order, and the immediate refresh makes each doc
            // searchable before any pipeline run has to find it.
            client().prepareIndex(index, "_doc", "c" + (i + 1)).setSource(json(docs[i]), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE).get();
        }
    }

    /** Writes every cache through a clearCache processor. */
    private void flushCaches() {
        // The empty idFields and clearCache make this run write out every cache; the document
        // indexed into "flushes" only carries the pipeline run, and each call re-puts the same
        // pipeline id.
        putPipeline("flush", "{'idFields':{},'processorId':'flush','clearCache':true}");
        index("flushes", "f", "flush", "{}");
    }

    private SearchHit[] hits(String index) {
        // Raises the default page of ten so every central doc comes back.
        return client().prepareSearch(index).setSize(100).get().getHits().getHits();
    }

    private static Map<String, Object> source(SearchHit[] hits, String id) {
        // Throws if no hit has this id, which fails the test.
        return Arrays.stream(hits).filter(h -> h.getId().equals(id)).findFirst().get().getSourceAsMap();
    }

    private static Collection<Object> values(Object field) {
        // A merged field may hold one value or a list; wrapping both in a set compares them
        // regardless of form or order, so "Ann" becomes {"Ann"}.
        return new HashSet<>(field instanceof List ? (List<Object>) field : Collections.singletonList(field));
    }

    /**
     * Expects defaults of 50 and 10000, and expects each registered setting to reject 0 with a
     * message naming its key.
     */
    public void testNodeSettings() {
        SirenConsolidatorPlugin plugin = new SirenConsolidatorPlugin(Settings.EMPTY);
        assertEquals(50L, plugin.getMaxMergeSize());
        assertEquals(10000L, plugin.getMaxCacheSize());
        for (String key : plugin.getSettings().stream().map(s -> s.getKey()).collect(Collectors.toList())) {
            Settings tooLow = Settings.builder().put(key, 0).build();
            IllegalArgumentException e = expectThrows(IllegalArgumentException.class,
                () -> new SettingsModule(tooLow, plugin.getSettings(), Collections.emptyList(), Collections.emptySet()));
            assertTrue(e.getMessage(), e.getMessage().contains(key));
        }
    }

    /**
     * An empty idFields map still counts as present; only a missing key is rejected.
     */
    public void testPipelineDefinition() {
        putPipeline("defined", "{'idFields':{'email':'email'},'processorId':'crm'}");
        ElasticsearchParseException e = expectThrows(ElasticsearchParseException.class,
            () -> putPipeline("noIds", "{'processorId':'crm'}"));
        assertEquals("[idFields] required property is missing", e.getMessage());
        e = expectThrows(ElasticsearchParseException.class, () -> putPipeline("noProcessorId", "{'idFields':{}}"));
        assertEquals("[processorId] required property is missing", e.getMessage());
    }

    /**
     * Central docs are c1 (ann@x), c2 (phone 555) and c3 (bob@x). s1 matches c1 by email and s2
     * matches c2 by phone. s3 carries both ids, so c1 and c2 collapse into c1 and c2 leaves the
     * index. s4's zzz exists only in the merged email list.
     */
    public void testConsolidation() {
        createCentral("people4", "{'email':'ann@x','name':'Ann'}", "{'phone':555,'name':'A. Smith'}", "{'email':'bob@x'}");
        putPipeline("consolidate4", "{'idFields':{'email':'email','phone':'phone'},'processorId':'crm','indexField':'central'}");
        index("crm", "s1", "consolidate4", "{'central':'people4','email':'ann@x','city':''}");
        index("crm", "s2", "consolidate4", "{'central':'people4','phone':555,'name':'Ann'}");
        // every value of an id list matches; this doc joins the two above
        index("crm", "s3", "consolidate4", "{'central':'people4','email':['ann@x','zzz'],'phone':555}");
        // and every value of the merged doc's lists still finds it in the cache
        index("crm", "s4", "consolidate4", "{'central':'people4','email':'zzz'}");
        index("crm", "s5", "consolidate4", "{'central':'people4','email':'ann@x'}");
        flushCaches();

        SearchHit[] hits = hits("people4");
        assertEquals(Arrays.asList("c1", "c3"), Arrays.stream(hits).map(h -> h.getId()).sorted().collect(Collectors.toList()));
        Map<String, Object> doc = source(hits, "c1");
        assertEquals(new HashSet<>(Arrays.asList("Ann", "A. Smith")), values(doc.get("name")));
        assertEquals(new HashSet<>(Arrays.asList("zzz", "ann@x")), values(doc.get("email")));
        // The phone 555 from c2, s2 and s3 collapses to one value instead of a list.
        assertEquals(555, doc.get("phone"));
        // The empty city string from s1 never reaches the central doc.
        assertFalse(doc.containsKey("city"));
        assertEquals("crm", doc.get("_siren_consolidated_sources"));
        assertEquals(new HashSet<>(Arrays.asList("s1", "s2", "s3", "s4", "s5")), values(doc.get("_siren_consolidated_sourceIds")));
        // All five source documents count toward the one merged doc.
        assertEquals(5, doc.get("_siren_consolidated_sourceIds_count"));
    }

    /**
     * docField reads ids and content from the nested person object, so the top-level other field
     * is not carried over; excludeSourceIdField leaves the email id out of the written doc.
     */
    public void testProcessorOptions() {
        // without indexField the document's own index is the central index
        createCentral("people5");
        putPipeline("docField5", "{'idFields':{'email':'email'},'processorId':'crm','docField':'person'}");
        index("people5", "r1", "docField5", "{'person':{'email':'ann@x','name':'Ann'},'other':'x'}");
        // a document indexed without an id merges too
        index("people5", null, "docField5", "{'person':{'email':'ann@x','name':'Annie'}}");
        createCentral("central5");
        putPipeline("exclude5", "{'idFields':{'email':'email'},'processorId':'crm','indexField':'central','excludeSourceIdField':true}");
        index("crm", "s1", "exclude5", "{'central':'central5','email':'bob@x','name':'Bob'}");
        index("crm", "s2", "exclude5", "{'central':'central5','email':'bob@x','name':'Rob'}");
        flushCaches();

        // people5 can also hold the documents sent through the pipeline, so the consolidated doc
        // is picked by its sources field.
        List<SearchHit> consolidated = Arrays.stream(hits("people5"))
            .filter(h -> h.getSourceAsMap().containsKey("_siren_consolidated_sources")).collect(Collectors.toList());
        assertEquals(1, consolidated.size());
        Map<String, Object> doc = consolidated.get(0).getSourceAsMap();
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Annie")), values(doc.get("name")));
        assertEquals("ann@x", doc.get("email"));
        assertFalse(doc.containsKey("other"));

        SearchHit[] hits = hits("central5");
        assertEquals(1, hits.length);
        assertEquals(new HashSet<>(Arrays.asList("Bob", "Rob")), values(hits[0].getSourceAsMap().get("name")));
        assertFalse(hits[0].getSourceAsMap().containsKey("email"));
    }

    /**
     * Indexing alone leaves the cache unwritten. Closing people6 makes the timed flushes during
     * the 21 second sleep fail. After reopening, a later timed flush must write the doc within 30
     * seconds.
     */
    public void testPeriodicFlush() throws Exception {
        createCentral("people6");
        putPipeline("consolidate", BY_EMAIL);
        index("crm", "s1", "consolidate", "{'central':'people6','email':'ann@x'}");
        assertEquals(0, hits("people6").length);
        // the flushes while the index is closed fail, and a later one writes the cache
        client().admin().indices().prepareClose("people6").get();
        Thread.sleep(21000);
        client().admin().indices().prepareOpen("people6").get();
        assertBusy(() -> assertEquals(1, hits("people6").length), 30, TimeUnit.SECONDS);
    }

    /**
     * Four docs stay below the cache limit of five from nodeSettings. The fifth reaches it, and
     * the write happens inside that index call, so no flush pipeline is needed.
     */
    public void testSizeFlush() {
        createCentral("people7");
        putPipeline("consolidate", BY_EMAIL);
        for (int i = 1; i < 5; i++) {
            index("crm", "s" + i, "consolidate", "{'central':'people7','email':'" + i + "@x'}");
        }
        assertEquals(0, hits("people7").length);
        index("crm", "s5", "consolidate", "{'central':'people7','email':'5@x'}");
        assertEquals(5, hits("people7").length);
    }

    /**
     * Two caches exist, one per central index. Blocking writes on people8b makes the clearCache
     * flush fail with a message naming that index. After unblocking, the retried flush writes both
     * caches.
     */
    public void testClearCache() {
        createCentral("people8a");
        createCentral("people8b");
        putPipeline("consolidate", BY_EMAIL);
        index("crm", "s1", "consolidate", "{'central':'people8a','email':'ann@x'}");
        index("crm", "s2", "consolidate", "{'central':'people8b','email':'ann@x'}");
        putPipeline("flush8", "{'idFields':{'email':'email'},'processorId':'flush','clearCache':true}");
        // a write that fails fails the flush, and the cache keeps its docs for the next one
        client().admin().indices().prepareUpdateSettings("people8b").setSettings(Settings.builder().put("index.blocks.write", true)).get();
        Exception e = expectThrows(Exception.class, () -> index("flushes8", "f", "flush8", "{'email':'ann@x'}"));
        assertTrue(e.getMessage(), e.getMessage().contains("Bulk indexing to people8b failed"));
        client().admin().indices().prepareUpdateSettings("people8b").setSettings(Settings.builder().put("index.blocks.write", false)).get();
        index("flushes8", "f", "flush8", "{'email':'ann@x'}");

        assertEquals(1, hits("people8a").length);
        assertEquals(1, hits("people8b").length);
        // The carrier document is stored with its source unchanged, with no consolidation fields
        // added.
        assertEquals(Collections.singletonMap("email", "ann@x"), client().prepareGet("flushes8", "_doc", "f").get().getSourceAsMap());
    }

    /**
     * Two docs of 30 distinct tags give 60 values; the merged list is capped at the default of 50
     * and flagged as truncated.
     */
    public void testMergeCap() {
        createCentral("people9");
        putPipeline("consolidate", BY_EMAIL);
        for (int i = 0; i < 2; i++) {
            String tags = IntStream.range(i * 30, i * 30 + 30).mapToObj(t -> "'t" + t + "'").collect(Collectors.joining(","));
            index("crm", "s" + i, "consolidate", "{'central':'people9','email':'ann@x','tags':[" + tags + "]}");
        }
        flushCaches();

        Map<String, Object> doc = hits("people9")[0].getSourceAsMap();
        assertEquals(50, ((List<?>) doc.get("tags")).size());
        assertEquals(true, doc.get("_siren_consolidation_truncated"));
    }

    /**
     * With createNewDocs false, a document that matches no central doc is neither cached nor
     * written, so only c1 remains.
     */
    public void testCreateNewDocsFalse() {
        createCentral("people10", "{'email':'ann@x'}");
        putPipeline("consolidate10", "{'idFields':{'email':'email'},'processorId':'crm','indexField':'central','createNewDocs':false}");
        // matches nothing, so nothing is cached and the flush finds no cache for people10
        index("crm", "s1", "consolidate10", "{'central':'people10','email':'bob@x'}");
        flushCaches();
        assertEquals(1, hits("people10").length);

        // This one matches c1 by email, so Ann is merged into c1 instead of making a new doc.
        index("crm", "s2", "consolidate10", "{'central':'people10','email':'ann@x','name':'Ann'}");
        flushCaches();
        SearchHit[] hits = hits("people10");
        assertEquals(1, hits.length);
        assertEquals("Ann", source(hits, "c1").get("name"));
    }

    /**
     * Fifty-two docs share one email. The first 50 merge into one doc with count 50, the default
     * merge size; the 51st and 52nd each become separate docs with count 1, giving sorted counts
     * [1, 1, 50].
     */
    public void testIdHitLimit() {
        createCentral("people11");
        putPipeline("consolidate", BY_EMAIL);
        for (int i = 1; i <= 52; i++) {
            index("crm", "s" + i, "consolidate", "{'central':'people11','email':'ann@x'}");
        }
        flushCaches();

        // the first 50 merge; from the 51st on, the value no longer matches
        List<Object> counts = Arrays.stream(hits("people11"))
            .map(h -> h.getSourceAsMap().get("_siren_consolidated_sourceIds_count")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(1, 1, 50), counts);
    }

    public void testResolveIdValues() {
        Map<String, Object> doc = new HashMap<>();
        doc.put("empty", "");
        doc.put("number", 7);
        doc.put("list", Arrays.asList("x", "y"));
        doc.put("decimal", 1.5);
        Map<String, String> idFields = new HashMap<>();
        for (String field : Arrays.asList("empty", "number", "list", "decimal", "missing")) {
            idFields.put(field, "t_" + field);
        }
        Map<String, List<String>> expected = new HashMap<>();
        expected.put("t_number", Collections.singletonList("7"));
        expected.put("t_list", Arrays.asList("x", "y"));
        // Keys are renamed to their idFields targets. The number 7 becomes "7" and the list keeps
        // both values. The empty string, the decimal 1.5 and the missing field all produce no
        // entry.
        assertEquals(expected, ConsolidatorProcessor.resolveIdValues(idFields, doc, null));
    }
}
