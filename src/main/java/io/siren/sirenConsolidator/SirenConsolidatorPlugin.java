/*
 * Registers the consolidator ingest processor and supplies it with node settings and the cluster
 * client. The constructor reads the merge-size and cache-size limits from node settings,
 * defaulting to 50 and 10000. getSettings declares both settings so the node accepts them, each
 * with a minimum of 1. createComponents stores the client the node hands over, so getClient
 * returns null until it has run. Processors read the client and both limits through the getters on
 * every document they execute.
 */
package io.siren.sirenConsolidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.collect.MapBuilder;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.repositories.RepositoriesService;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.watcher.ResourceWatcherService;

public class SirenConsolidatorPlugin extends Plugin implements IngestPlugin {

    Client client;
    private static final Logger logger = LogManager.getLogger(SirenConsolidatorPlugin.class);
    long maxCacheSize;
    long maxMergeSize;

    /**
     * These defaults must match the ones in getSettings. maxMergeSize bounds how many list values
     * mergeDocs adds to one field. maxCacheSize is the cached-doc count at which consolidate
     * flushes at once, e.g. the 10000th cached doc triggers a flush.
     */
    public SirenConsolidatorPlugin(Settings settings) {
        this.maxMergeSize = settings.getAsLong("siren.consolidator.max_merge_size", 50L);
        this.maxCacheSize = settings.getAsLong("siren.consolidator.max_cache_size", 10000L);
        logger.debug("siren.consolidator.max_merge_size: " + maxMergeSize);
        logger.debug("siren.consolidator.max_cache_size: " + maxCacheSize);
    }
    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        // The factory keeps this plugin rather than copies of its values, so the client set later
        // by createComponents is still seen.
        return MapBuilder.<String, Processor.Factory>newMapBuilder()
                .put(ConsolidatorProcessor.PROCESSOR_TYPE, new ConsolidatorProcessor.ProcessorFactory(this))
                .immutableMap();
    }

    public Client getClient() {
        return this.client;
    }

    public long getMaxCacheSize() {
        return this.maxCacheSize;
    }

    public long getMaxMergeSize() {
        return this.maxMergeSize;
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment,
                                               NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        // The client is kept here because the node only supplies it at this point. No extra
        // components are returned.
        this.client = client;
        return Collections.emptyList();
    }

    public List<Setting<?>> getSettings() {
        return Arrays.asList(
                Setting.longSetting("siren.consolidator.max_merge_size", 50L, 1L, Setting.Property.NodeScope),
                Setting.longSetting("siren.consolidator.max_cache_size", 10000L, 1L, Setting.Property.NodeScope)
           );
    }
}
