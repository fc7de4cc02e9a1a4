/*
 * Configures the Guice injector for the ingest application. It creates two custom scopes, one for
 * pipes and one for tasks, and binds scope-provided pipe and task objects, assisted-inject
 * factories, a name-keyed map of task factories and one named ConfigSetting per Setting constant.
 * Provider methods then build shared objects from the root config and root path passed to the
 * constructor: a templated root config, a caching HTTP client, transcoding profiles fetched with
 * that client, and the main, error and success handlers made from task executors. Singleton
 * providers run at most once per injector, while unscoped ones such as the main handler are
 * rebuilt on every injection.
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
import com.obvedor.insync.files.GroupActionFactory;
import com.obvedor.insync.files.PermissionsActionFactory;
import com.obvedor.insync.files.RenameActionFactory;
import com.obvedor.insync.ingest.config.ConcreteConfigSettingFactory;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigSettingFactory;
import com.obvedor.insync.ingest.config.ConfigTemplatingContext;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.exception.IngestException;
import com.obvedor.insync.ingest.handler.IngestHandler;
import com.obvedor.insync.ingest.handler.IngestHandlerFactory;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.io.ConcreteIO;
import com.obvedor.insync.ingest.io.IO;
import com.obvedor.insync.ingest.jsonschema.CachingSchemaClient;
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
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.http.HttpHeaders;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;
import org.apache.logging.log4j.LogManager;
import org.everit.json.schema.loader.SchemaLoader;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class IngestApplicationModule extends AbstractModule {

	private InterpolatedIngestConfig config;

	/**
	 * Base directory handed to the single PathUtils instance.
	 */
	private Path rootPath;

	private Logger logger = Logger.getLogger(this.getClass().getName());

	@Inject
	public IngestApplicationModule(InterpolatedIngestConfig config, Path rootPath) {
		this.config = config;
		this.rootPath = rootPath;
	}

	@Override
	protected void configure() {

		// Each scope is bound twice. As an annotated instance, code can inject the Scope object
		// itself. As the implementation of its scope annotation, bindings marked PipeScoped or
		// TaskScoped are resolved through it.
		Scope pipeScope = new Scope();
		bind(Scope.class).annotatedWith(PipeScope.class).toInstance(pipeScope);

		Scope taskScope = new Scope();
		bind(Scope.class).annotatedWith(TaskScope.class).toInstance(taskScope);

		bindScope(TaskScoped.class, taskScope);
		bindScope(PipeScoped.class, pipeScope);

		// Task and pipe configs, Ingest and IngestState get their providers from
		// Scope.seededKeyProvider rather than a concrete class, and each is marked with the scope
		// it lives in.
		bind(InterpolatedIngestConfig.class)
			.annotatedWith(TaskConfig.class)
			.toProvider(Scope.<InterpolatedIngestConfig>seededKeyProvider())
			.in(TaskScoped.class);

		bind(InterpolatedIngestConfig.class)
			.annotatedWith(PipeConfig.class)
			.toProvider(Scope.<InterpolatedIngestConfig>seededKeyProvider())
			.in(PipeScoped.class);

		bind(Ingest.class)
			.toProvider(Scope.<Ingest>seededKeyProvider()).in(PipeScoped.class);

		bind(IngestState.class)
			.toProvider(Scope.<IngestState>seededKeyProvider()).in(TaskScoped.class);

		bind(Smithers.class)
			.to(ConcreteSmithers.class);

		bind(ConfigSettingFactory.class)
			.to(ConcreteConfigSettingFactory.class);

		bind(IO.class)
			.to(ConcreteIO.class);

		// Each FactoryModuleBuilder generates the implementation of a factory interface whose
		// create methods mix assisted parameters with injected dependencies.
		install(new FactoryModuleBuilder()
			.build(JsonPathTemplateFunctionFactory.class));

		install(new FactoryModuleBuilder()
			.build(IngestHandlerFactory.class));

		install(new FactoryModuleBuilder()
			.build(RenameActionFactory.class));

		install(new FactoryModuleBuilder()
			.build(DeleteActionFactory.class));

		install(new FactoryModuleBuilder()
			.build(XMLAlertFactory.class));

		install(new FactoryModuleBuilder()
			.build(XMLValidationResultFactory.class));

		install(new FactoryModuleBuilder()
			.build(PermissionsActionFactory.class));

		install(new FactoryModuleBuilder()
			.build(GroupActionFactory.class));

		//additional parameters are passed into constructor for tasks
		MapBinder<String, TaskFactory> mapbinder = MapBinder.newMapBinder(binder(), String.class, TaskFactory.class);
		// For every Task.Mapping, a factory that creates that mapping's own Task class is bound
		// under @Named(mapping name). The same factory is also added to a Map<String, TaskFactory>
		// so callers can choose one by a name string. Two mappings sharing a name would make
		// injector creation fail with a duplicate binding.
		for (Task.Mapping mapping : Task.Mapping.values()) {
			Key<TaskFactory> factory = Key.get(TaskFactory.class, Names.named(mapping.getName()));
			install(new FactoryModuleBuilder()
				.implement(Task.class, mapping.getClazz())
				.build(factory));
			// getProvider returns a lookup that resolves only after the injector is built, so it
			// can refer to the factory bound just above.
			mapbinder.addBinding(mapping.getName()).toProvider(getProvider(factory));
		}

		//bind every setting as a ConfigSetting named by its id

		for (final Setting s: Setting.values()) {
			// These bindings are unscoped, so every @Named(id) ConfigSetting injection gets a
			// fresh object from the factory. Guice injects the settingFactory field of the
			// anonymous provider instance when the injector is created.
			bind(ConfigSetting.class)
				.annotatedWith(Names.named(s.getId()))
				.toProvider(new Provider<ConfigSetting>(){

					@Inject
					ConfigSettingFactory settingFactory;

					@Override
					public ConfigSetting get() {
						// s is captured from the loop, so each provider creates the setting for
						// its own constant.
						return settingFactory.create(s);
					}

				});
		}
	}

	@Provides
	@PipeLogContents
	@Singleton
	public StringWriter provideLogWriter() {
		return new StringWriter();
	}

	@Provides
	@Singleton
	public PathUtils getPathUtils() {
		return new PathUtils(rootPath);
	}

	/**
	 * This provider is unscoped, so every injection re-reads the task list from TasksService. The
	 * checked IngestException is wrapped unchecked because the provider method cannot throw it,
	 * and Guice then reports it as a provisioning failure.
	 */
	@Provides
	public IngestHandler getIngestHandler(IngestHandlerFactory factory, TasksService tasksService) {
		try {
			return factory.create(tasksService.getTasks());
		} catch (IngestException e) {
			throw new RuntimeException("Cant retrieve tasks", e);
		}
	}

	/**
	 * Builds a handler holding one executor named "move" of the ERROR_TASK mapping; the success
	 * handler below follows the same pattern with "success" and SUCCESS_TASK.
	 */
	@Provides
	@ErrorHandler
	public IngestHandler getErrorHandler(IngestHandlerFactory factory, TaskExecutorFactory taskFactory) {
		List<TaskExecutor> tasks = new ArrayList<>();
		TaskExecutor errorTask = taskFactory.create("move", Task.Mapping.ERROR_TASK, null);
		tasks.add(errorTask);
		return factory.create(tasks);
	}

	@Provides
	@SuccessHandler
	public IngestHandler getSuccessHandler(IngestHandlerFactory factory, TaskExecutorFactory taskFactory) {
		List<TaskExecutor> tasks = new ArrayList<>();
		TaskExecutor successTask = taskFactory.create("success", Task.Mapping.SUCCESS_TASK, null);
		tasks.add(successTask);
		return factory.create(tasks);
	}

	@Provides
	@RootConfig
	@Singleton
	public InterpolatedIngestConfig getRootTemplatedConfig() {
		//add values in the context tag as a map called "context" in the config

		InterpolatedIngestConfig contextConfig = null;
		try {
			// If the "context" section can't be read, the exception is rethrown unchecked, so
			// injecting @RootConfig fails.
			contextConfig = config.configurationAt(Setting.CONTEXT.getPath());
		} catch (IngestException e) {
			throw new RuntimeException(e);
		}
		// Every key under the context section is copied into contextMap as a string, and templates
		// then see that map under the name "context"; an empty section gives an empty map.
		Iterator<String> contextEntries = contextConfig.baseConfig().getKeys();
		Map<String, Object> contextMap = new HashMap<>();
		while (contextEntries.hasNext()) {
			String key = contextEntries.next();
			String val = contextConfig.getString(key);
			contextMap.put(key, val);
		}
		ConfigTemplatingContext context = config.getContext();
		ConfigTemplatingContext newContext = ConfigTemplatingContext.of(context).set("context", contextMap).build();
		return InterpolatedIngestConfig.of(config).setContext(newContext).build();
	}

	//XML Document annotated with TRANSCODING_PROFILES
	@Provides
	@Singleton
	@TranscodingProfiles
	public Document getTranscodingProfiles(
		@Named("TRANSCODING_PROFILES") ConfigSetting transcodingProfilesSetting,
		CloseableHttpClient client,
		XMLUtils xmlUtils) {
		// If TRANSCODING_PROFILES has no value, injection stops with a RuntimeException before any
		// request is sent.
		String transcodingProfilesLoc = transcodingProfilesSetting.
			asString().
			orElseThrow(() -> new RuntimeException("No location specified for transcoding profiles."));
		logger.info("transcoding profiles location = " + transcodingProfilesLoc);
		HttpUriRequest request = RequestBuilder
				.get(transcodingProfilesLoc)
				.setHeader(HttpHeaders.CONTENT_TYPE, "text/xml")
				.build();
		// Try-with-resources closes the response after parsing. Any I/O or XML parse error is
		// rethrown unchecked, and because the method is @Singleton the document is fetched at most
		// once per injector.
		try (CloseableHttpResponse response = client.execute(request)) {
			return xmlUtils.toDocument(response.getEntity().getContent());
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new RuntimeException(e);
		}
	}

	@Provides
	@Singleton
	public TransformerFactory provideTransformerFactory() {
		return new TransformerFactoryImpl();
	}

	@Provides
	@Singleton
	public XPath getXPath() {
		return XPathFactory.newInstance().newXPath();
	}

	/**
	 * One client is shared by every consumer in the injector. It caches up to 1000 responses of at
	 * most 8192 bytes each and uses 30 s timeouts (30 * 1000 ms) for connect and socket. Retries
	 * go through RequestRetryHandler, and LaxRedirectStrategy follows redirects for POST requests
	 * as well.
	 */
	@Provides
	@Singleton
	public CloseableHttpClient getHttpClient() {
		CacheConfig cacheConfig = CacheConfig.custom()
			.setMaxCacheEntries(1000)
			.setMaxObjectSize(8192)
			.build();

		RequestConfig requestConfig = RequestConfig.custom()
			.setConnectTimeout(30 * 1000)
			.setSocketTimeout(30 * 1000)
			.build();

		HttpRequestRetryHandler retryHandler = new RequestRetryHandler(LogManager.getLogger(RequestRetryHandler.class));

		return CachingHttpClients.custom()
			.setCacheConfig(cacheConfig)
			.setDefaultRequestConfig(requestConfig)
			.setMaxConnPerRoute(10000)
			.setRetryHandler(retryHandler)
			.setRedirectStrategy(new LaxRedirectStrategy())
			.build();
	}

	/**
	 * The builder is a singleton, so any change one caller makes to it is seen by every other
	 * caller. Remote schema references it loads are fetched through CachingSchemaClient.
	 */
	@Provides
	@Singleton
	public SchemaLoader.SchemaLoaderBuilder getSchemaLoaderBuilder(CachingSchemaClient client) {
		return SchemaLoader.builder().httpClient(client);
	}

}
