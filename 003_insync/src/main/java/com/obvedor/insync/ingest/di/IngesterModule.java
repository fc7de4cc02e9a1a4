/*
 * Wires the ingest pipeline into Guice. It creates three Scope objects, binds each as an
 * injectable instance under a marker annotation, and registers each as the scope for its scoped
 * annotation; configs, the ingest logger service and the state are then bound to seeded providers
 * inside those scopes. It installs assisted-inject factories, a map from task name to TaskFactory
 * built from Task.Mapping, and one named ConfigSetting per Setting constant, each created lazily
 * by ConfigSettingFactory. Provider methods build the singletons (path helper, loggers, caching
 * HTTP client, XML tools, transcoding profiles) and the main, error and success handlers. The
 * constructor's config and root path feed getRootTemplatedConfig and getPathUtils.
 */
package com.obvedor.insync.ingest.di;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.obvedor.insync.files.DeleteActionFactory;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConcreteConfigSettingFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigSettingFactory;
import com.obvedor.insync.ingest.config.ConfigTemplatingContext;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.handler.IngestHandler;
import com.obvedor.insync.ingest.handler.IngestHandlerFactory;
import com.obvedor.insync.ingest.io.ConcreteIO;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.jsonschema.CachingSchemaClient;
import com.obvedor.insync.ingest.logging.DefaultLoggerService;
import com.obvedor.insync.ingest.logging.IngestLoggerService;
import com.obvedor.insync.ingest.logging.IngestLoggerServiceFactory;
import com.obvedor.insync.ingest.logging.LoggerService;
import com.obvedor.insync.ingest.network.RequestRetryHandler;
import com.obvedor.insync.ingest.smithers.ConcreteSmithers;
import com.obvedor.insync.ingest.smithers.Smithers;
import com.obvedor.insync.ingest.state.IngestState;
import com.obvedor.insync.ingest.task.Task;
import com.obvedor.insync.ingest.task.TaskExecutor;
import com.obvedor.insync.ingest.task.TaskExecutorFactory;
import com.obvedor.insync.ingest.task.TaskFactory;
import com.obvedor.insync.ingest.task.TasksService;
import com.obvedor.insync.ingest.templating.JsonPathTemplateFunctionFactory;
import com.obvedor.insync.ingest.util.PathUtils;
import com.obvedor.insync.ingest.xml.XMLAlertFactory;
import com.obvedor.insync.ingest.xml.XMLUtils;
import com.obvedor.insync.ingest.xml.XMLValidationResultFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;
import org.apache.log4j.Level;
import org.everit.json.schema.loader.SchemaLoader;
import org.w3c.dom.Document;

public class IngesterModule extends AbstractModule {
    
    /**
     * Raw configuration given at construction; only getRootTemplatedConfig reads it, deriving the
     * root config with the context section added to the templating context.
     */
    private TemplatedIngestConfig config;
    
    /**
     * Base directory handed to the single PathUtils, against which relative paths such as the
     * logging file are resolved.
     */
    private Path rootPath;
    
    @Inject
    public IngesterModule(TemplatedIngestConfig config, Path rootPath) {
        this.config = config;
        this.rootPath = rootPath;
    }
    
    @Override
    protected void configure() {
        // Each Scope object is also bound as an instance under its marker annotation, so code
        // outside the module can inject the same object that backs the matching scoped annotation
        // below.
        Scope ingesterScope = new Scope();
        bind(Scope.class).annotatedWith(IngesterScope.class).toInstance(ingesterScope);
        
        Scope ingestScope = new Scope();
        bind(Scope.class).annotatedWith(IngestScope.class).toInstance(ingestScope);
        
        Scope taskScope = new Scope();
        bind(Scope.class).annotatedWith(TaskScope.class).toInstance(taskScope);
        
        // Each scoped annotation must be paired with the instance bound under its marker above;
        // mixing them would make an injected @TaskScope Scope unrelated to the @TaskScoped
        // bindings.
        bindScope(IngesterScoped.class, ingesterScope);
        bindScope(TaskScoped.class, taskScope);
        bindScope(IngestScoped.class, ingestScope);
        
        
        // Guice does not construct these three configs; each value comes through seededKeyProvider
        // from the scope named in its in(...) clause.
        bind(TemplatedIngestConfig.class).annotatedWith(IngesterConfig.class).toProvider(Scope.seededKeyProvider()).in(IngesterScoped.class);
        bind(TemplatedIngestConfig.class).annotatedWith(TaskConfig.class).toProvider(Scope.seededKeyProvider()).in(TaskScoped.class);
        bind(TemplatedIngestConfig.class).annotatedWith(IngestConfig.class).toProvider(Scope.seededKeyProvider()).in(IngestScoped.class);

        
        // Same mechanism: the logger service lives per ingest scope, the state per task scope.
        bind(IngestLoggerService.class).toProvider(Scope.seededKeyProvider()).in(IngestScoped.class);        
        bind(IngestState.class).toProvider(Scope.seededKeyProvider()).in(TaskScoped.class);
        
        
        bind(Smithers.class).to(ConcreteSmithers.class);
        bind(ConfigSettingFactory.class).to(ConcreteConfigSettingFactory.class);
        bind(IO.class).to(ConcreteIO.class);

        // Guice generates each factory's implementation, whose create methods combine injected
        // dependencies with the caller's arguments.
        install(new FactoryModuleBuilder().build(JsonPathTemplateFunctionFactory.class));
        install(new FactoryModuleBuilder().build(IngestHandlerFactory.class));
        install(new FactoryModuleBuilder().build(RenameActionFactory.class));
        install(new FactoryModuleBuilder().build(DeleteActionFactory.class));
        install(new FactoryModuleBuilder().build(IngestLoggerServiceFactory.class));
        install(new FactoryModuleBuilder().build(XMLAlertFactory.class));
        install(new FactoryModuleBuilder().build(XMLValidationResultFactory.class));
        
        
        // Lets code look up a task factory by its mapping name string.
        MapBinder<String,TaskFactory> mapbinder = MapBinder.newMapBinder(binder(), String.class, TaskFactory.class);
                
        
        //populate task factories
        for (Task.Mapping mapping : Task.Mapping.values()) {
            // A separate named key per mapping lets many TaskFactory bindings coexist, each
            // producing the mapping's own Task class.
            Key<TaskFactory> factory = Key.get(TaskFactory.class,Names.named(mapping.getName()));     
            install(new FactoryModuleBuilder()
                .implement(Task.class, mapping.getClazz())
                .build(factory));                
            
            // The map entry points at the named binding through getProvider, so lookup by map or
            // by @Named gives the same factory.
            mapbinder.addBinding(mapping.getName()).toProvider(getProvider(factory));
        }
        
        //populates named instances of ConfigSettings from ConfigSettingFactory
        for (Setting s : Setting.values()) {
            // One binding per constant, named by its id, not its constant name:
            // Setting.LOGGING_FILE becomes @Named("LOGGING_FILE"), but HANDLER_DIRS becomes
            // @Named("INGEST_DIRS").
            bind(ConfigSetting.class).annotatedWith(Names.named(s.getId())).toProvider(new Provider<ConfigSetting>() {

                // Guice injects members of provider instances passed to toProvider, so
                // settingFactory is set before get is called.
                @Inject
                ConfigSettingFactory settingFactory;

                @Override
                public ConfigSetting get() {
                    // The binding has no scope, so each injection point calls create again and
                    // gets its own ConfigSetting.
                    return settingFactory.create(s);
                
                }
                
            });
        }
    }
    
    /**
     * Singleton, so every consumer shares one PathUtils rooted at rootPath.
     */
    @Provides @Singleton 
    public PathUtils getPathUtils() {
        return new PathUtils(rootPath);
    }
    
    
    /**
     * Unscoped: every injection asks TasksService for the current tasks and builds a new handler
     * over them.
     */
    @Provides
    public IngestHandler getIngestHandler(IngestHandlerFactory factory, TasksService tasksService) {
        return factory.create(tasksService.getTasks());
    }
    
    @Provides @ErrorHandler
    public IngestHandler getErrorHandler(IngestHandlerFactory factory, TaskExecutorFactory taskFactory) {
        // The error handler runs exactly one task, named "move", of the ERROR_TASK mapping.
        List<TaskExecutor> tasks = new ArrayList<>();
                
        TaskExecutor errorTask = taskFactory.create("move",Task.Mapping.ERROR_TASK, null);
        tasks.add(errorTask);
        
        return factory.create(tasks);
    }

    @Provides @SuccessHandler
    public IngestHandler getSuccessHandler(IngestHandlerFactory factory, TaskExecutorFactory taskFactory) {
        // Mirrors the error handler with a single task named "success" of the SUCCESS_TASK
        // mapping.
        List<TaskExecutor> tasks = new ArrayList<>();
                
        TaskExecutor successTask = taskFactory.create("success",Task.Mapping.SUCCESS_TASK, null);
        tasks.add(successTask);
        
        return factory.create(tasks);
    }
    
    /**
     * Adds the context from config to templating context
     */
    @Provides @RootConfig @Singleton
    public TemplatedIngestConfig getRootTemplatedConfig() {
        //add context to config templating context
        TemplatedIngestConfig contextConfig = config.configurationAt(Setting.CONTEXT.getPath());
        // Each key under the context section is copied into a flat map, with every value read as a
        // String.
        Iterator<String> contextEntries = contextConfig.baseConfig().getKeys();
        Map<String,Object> contextMap = new HashMap<>();
        while (contextEntries.hasNext()) {
            String key = contextEntries.next();
            String val = contextConfig.getString(key);
            contextMap.put(key,val);
        }
        
        // The existing templating context is extended with the map under the name "context", so
        // templates can refer to those entries; the result wraps the same config with the new
        // context.
        ConfigTemplatingContext context = config.getContext();
        ConfigTemplatingContext newContext = ConfigTemplatingContext.of(context).set("context",contextMap).build(); 
        
        return TemplatedIngestConfig.of(config).setContext(newContext).build();
    }
    
    @Provides @Singleton
    public DefaultLoggerService getLoggerService(PathUtils pathUtils, 
                                         @Named("LOGGING_NAME") ConfigSetting loggingName,
                                         @Named("LOGGING_PATTERN") ConfigSetting loggingPattern,  
                                         @Named("LOGGING_FILE") ConfigSetting loggingFile) {

        // The log file setting is resolved through PathUtils, so a relative value lands under
        // rootPath; the threshold is fixed at DEBUG.
        Path loggingPath = pathUtils.get(loggingFile.asString());
        
        return DefaultLoggerService.builder().setPattern(loggingPattern.asString())
                                              .setOutputFile(loggingPath)
                                              .setTreshold(Level.DEBUG)
                                              .build();
    }
    
    @Provides @Singleton
    public LoggerService getLogger(PathUtils pathUtils, @Named("LOGGING_FILE") ConfigSetting fileSetting,
                                                        @Named("LOGGING_PATTERN") ConfigSetting patternSetting,
                                                        @Named("LOGGING_NAME") ConfigSetting loggingName) {
        
        // Unlike getLoggerService, this one sets a name from LOGGING_NAME; it is the LoggerService
        // the HTTP client's retry handler logs through.
        Path output = pathUtils.get(fileSetting.asString());
        
        return DefaultLoggerService.builder().setName(loggingName.asString())
                                             .setOutputFile(output)
                                             .setPattern(patternSetting.asString())
                                             .build();
    }
        
                        
    @Provides @Singleton @TranscodingProfiles
    public Document getTranscodingProfiles(@Named("TRANSCODING_PROFILES") ConfigSetting transcodingProfilesSetting,
                                                        CloseableHttpClient client, XMLUtils xmlUtils) {

        // Fetched once, since the provider is a singleton, using the shared caching client.
        String transcodingProfilesLoc = transcodingProfilesSetting.asString();
        System.out.println("GETTING TRANSCODING PROFILES AT = " + transcodingProfilesSetting.asString());

        HttpUriRequest request = RequestBuilder.get(transcodingProfilesLoc).build();
        // Parsing happens inside the try, so the response body is read before try-with-resources
        // closes the response.
        try (CloseableHttpResponse response = client.execute(request)) {
            return xmlUtils.toDocument(response.getEntity().getContent());
                    
        } catch (IOException e) {                                    
            // IOException is wrapped unchecked, so a failed fetch surfaces when this Document is
            // first injected.
            throw new UncheckedIngestException(e);                     
        }
        
    }
    
    /**
     * Saxon is named explicitly rather than left to the JAXP factory lookup.
     */
    @Provides @Singleton
    public TransformerFactory provideTransformerFactory() {
        //use saxon transformer factory
        return new TransformerFactoryImpl();
    }
    
    @Provides @Singleton
    public XPath getXPath() {
        // Uses the default JAXP XPathFactory lookup; one instance is shared by all consumers.
        return XPathFactory.newInstance().newXPath();        
    }
    
    
    @Provides @Singleton
    public CloseableHttpClient getHttpClient(LoggerService loggerService) {
        
        // Caches up to 1000 responses, each at most 8192 bytes; larger bodies are not cached.
        CacheConfig cacheConfig = CacheConfig.custom()
            .setMaxCacheEntries(1000)
            .setMaxObjectSize(8192)
            .build();

        
        // 30 * 1000 = 30000 ms, i.e. 30 seconds for both connecting and waiting on socket reads.
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(30 * 1000)
            .setSocketTimeout(30 * 1000)
            .build();
        

        // The retry handler logs through a logger obtained for its own class from the singleton
        // LoggerService.
        HttpRequestRetryHandler retryHandler = new RequestRetryHandler(loggerService.get(RequestRetryHandler.class));
                
        // LaxRedirectStrategy follows redirects for more request methods than the default
        // strategy; up to 10000 connections are allowed per route.
        return CachingHttpClients.custom()
                .setCacheConfig(cacheConfig)
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnPerRoute(10000)
                .setRetryHandler(retryHandler)
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build();

    }
    
    @Provides @Singleton
    public SchemaLoader.SchemaLoaderBuilder getSchemaLoaderBuilder(CachingSchemaClient client) {
        // Schema loaders built from this shared builder fetch remote schema references through
        // CachingSchemaClient.
        return SchemaLoader.builder().httpClient(client);
    }

    
}
