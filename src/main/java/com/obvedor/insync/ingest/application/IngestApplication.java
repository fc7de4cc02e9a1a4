/*
 * Watches the input directory of each configured pipe and feeds every JSON file found there
 * through a chain of handlers. The constructor reads the incubation directory and the list of pipe
 * configs from settings. run first creates every directory listed under each pipe's all-dirs
 * setting. It then scans and watches each pipe's input dir on the io scheduler, moves each JSON
 * file into the incubation dir under a temp name and wraps it as an Ingest. The ingests are merged
 * back into one sequence and handled one at a time in the pipe scope, so the shared scope and log
 * writer never serve two ingests at once.
 */
package com.obvedor.insync.ingest.application;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.ConfigUtils;
import com.obvedor.insync.ingest.config.InterpolatedIngestConfig;
import com.obvedor.insync.ingest.di.ErrorHandler;
import com.obvedor.insync.ingest.di.PipeConfig;
import com.obvedor.insync.ingest.di.PipeLogContents;
import com.obvedor.insync.ingest.di.PipeScope;
import com.obvedor.insync.ingest.di.RootConfig;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.di.Setting;
import com.obvedor.insync.ingest.di.SuccessHandler;
import com.obvedor.insync.ingest.handler.IngestHandler;
import com.obvedor.insync.ingest.ingest.Ingest;
import com.obvedor.insync.ingest.ingest.IngestFactory;
import com.obvedor.insync.ingest.logging.PipeLogConfiguration;
import com.obvedor.insync.ingest.util.ObservableFileIOUtils;
import com.obvedor.insync.ingest.util.PathUtils;

import de.helmbold.rxfilewatcher.PathObservables;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IngestApplication {

  /**
   * The logger
   */
  private final Logger logger = LogManager.getLogger(getClass());

  private final IngestFactory ingestFactory;

  /**
   * Read once in the constructor; run starts one folder-creation and watch flow per entry.
   */
  private final List<InterpolatedIngestConfig> pipeConfigs;

  /**
   * Shared by all pipes; every moved file lands here regardless of which pipe's input dir it came
   * from.
   */
  private final Path incubationDir;
  
  private final InterpolatedIngestConfig config;
  
  private final Scope scope;
  
  private final PathUtils pathUtils;
  
  private final Provider<IngestHandler> successHandlerProvider;
  
  private final Provider<IngestHandler> errorHandlerProvider;
  
  private final Provider<IngestHandler> handlerProvider;
  
  /**
   * The same writer is reused for every ingest when pipe logging is configured.
   */
  private final StringWriter logWriter;

  @Inject
  public IngestApplication(
      @Named("INCUBATION_DIR") ConfigSetting incubationDir,
      @Named("PIPE_CONFIGS") ConfigSetting pipeConfigs, 
      @RootConfig InterpolatedIngestConfig config,
      PathUtils pathUtils,
      @PipeScope Scope scope,
      IngestFactory ingestFactory,
      Provider<IngestHandler> handlerProvider,
      @SuccessHandler Provider<IngestHandler> successHandlerProvider,
      @ErrorHandler Provider<IngestHandler> errorHandlerProvider,
      @PipeLogContents StringWriter logWriter) {
    
    this.config = config;
    this.scope = scope;
    this.pathUtils = pathUtils;
    this.incubationDir = ConfigUtils.requiredPath(incubationDir);
    this.pipeConfigs = ConfigUtils.requiredConfigs(pipeConfigs);
    this.ingestFactory = ingestFactory;
    this.handlerProvider = handlerProvider;
    this.successHandlerProvider = successHandlerProvider;
    this.errorHandlerProvider = errorHandlerProvider;
    this.logWriter = logWriter;
  }

  private static Flowable<Path> scanAndWatchDirectory(Path dir)
      throws IOException {
    // The listing picks up files that were already in the directory before the watch started.
    Observable<Path> scanner = ObservableFileIOUtils.list(dir);
    Observable<Path> watcher =
        PathObservables
            .watchNonRecursive(dir)
            // the watch blocks the thread it is subscribed on: give each pipe its own
            .subscribeOn(Schedulers.newThread())
            .filter(
                e -> e.kind() == StandardWatchEventKinds.ENTRY_CREATE)
            .map(e -> dir.resolve(e.context().toString()));
    
    // The suffix test is case-sensitive, so "data.JSON" is dropped. BUFFER keeps every path
    // however slowly downstream consumes.
    return Observable
        .merge(scanner, watcher)
        .filter(p -> p.toString().endsWith(".json"))
        .toFlowable(BackpressureStrategy.BUFFER);
  }

  public void run() {
    // Emits each pipe config only after all of its directories have been created, because toList
    // waits for the inner sequence to complete. The final map then swaps the list for cfg. A pipe
    // with no dirs listed yields an empty list and is still emitted.
    Observable<InterpolatedIngestConfig> folderCreator =
        Observable
            .fromIterable(pipeConfigs)
            .switchMap(
                cfg -> Observable
                    .fromIterable(cfg.getStrings(Setting.ALL_DIRS.getPath()))
                    .map(pathUtils::get)
                    .switchMap(
                        p -> ObservableFileIOUtils.createDirectories(p)
                            .toObservable())
                    .doOnNext(p -> logger.info("Created path " + p))
                    .toList()
                    .toObservable()
                    .map(p -> cfg));

    // Parallel rails on the io scheduler let each pipe's long-running watch be set up without
    // waiting on the others.
    folderCreator
        .toFlowable(BackpressureStrategy.BUFFER)
        .parallel()
        .runOn(Schedulers.io())
        .flatMap(
            cfg -> {
              // Taken from this pipe's own config, not the root config.
              Path inputDir = pathUtils.resolve(Paths.get(cfg.getString(Setting.INPUT_DIR.getPath())));
              // Each JSON path waits 500 ms, then is moved to the incubation dir. The temp prefix
              // is the file name up to ".json" plus "_ingest__", so "orders.json" gives the prefix
              // "orders_ingest__" and the suffix ".json".
              return Flowable
                  .just(inputDir)
                  .doOnNext(
                      dir -> logger.info("Watching pipe input dir "
                          + inputDir))
                  .switchMap(IngestApplication::scanAndWatchDirectory)
                  .delay(500, TimeUnit.MILLISECONDS)
                  .doOnNext(
                      p -> logger.info("Moving new ingest file " + p
                          + " to incubation dir " + incubationDir))
                  .switchMap(ingestFile -> 
                    ObservableFileIOUtils
                        .moveToTmpFile(
                            ingestFile,
                            incubationDir,
                            ingestFile
                                .getFileName().toString()
                                .substring(0, ingestFile
                                		.getFileName()
                                		.toString().lastIndexOf(".json")
                                    		) + "_ingest__",
                            ".json")
                        .map(tmp -> {
                        	// The factory gets the pipe config, the path where the file arrived
                        	// and the temp path it was moved to.
                        	return ingestFactory.create(cfg, ingestFile, tmp);
                        })
                        .toFlowable());
            }).sequential()
        .observeOn(Schedulers.io())
        .onBackpressureBuffer()
        .concatMap(
            ingest -> {
            	
              // Handling runs inside fromCallable, so concatMap starts the next ingest only after
              // this one has fully returned.
              return Single.<Path> fromCallable(() -> {
            	  
            	// enter must come before the seeds and the provider lookups. Only then do the
            	// handlers created below resolve this ingest's config and Ingest from the pipe
            	// scope.
            	scope.enter();
            	
  				scope.seed(
  						Key.get(InterpolatedIngestConfig.class, PipeConfig.class), ingest.getConfig());
  				
  				scope.seed(Key.get(Ingest.class), ingest);
  				
  				// Runs for every ingest, after the scope is seeded and before any handler is
  				// created.
  				PipeLogConfiguration.configure(config, logWriter);
  				
                IngestHandler defaultHandler = handlerProvider.get();
              	IngestHandler errorHandler = errorHandlerProvider.get();
              	IngestHandler successHandler = successHandlerProvider.get();
              	
              	// An exception from the default or success handler sends the original ingest, not
              	// the handled one, to the error handler. If the error handler itself throws, the
              	// exception escapes the callable and ends the stream once the scope is exited.
              	try {
              		Ingest handled = defaultHandler.handle(ingest);
					successHandler.handle(handled);
				} catch (Exception e) {
					errorHandler.handle(ingest);
				} finally {
					// Runs whether or not a handler throws, so every enter above is paired with an
					// exit.
					scope.exit();
				}
				
            	return ingest.getPath();
              })
              .toFlowable();
            } 
        )
        // subscribe synchronously
        .blockingSubscribe();

  }

}
