/*
 * Runs one Ingester for each templated ingest config. Every run happens inside its own entry into
 * the ingester scope, and that scope is seeded with the config being processed. The ingester is
 * then obtained from the provider inside that scope, so it and its scoped dependencies see that
 * config.
 */
package com.obvedor.insync.ingest.application;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.config.TemplatedIngestConfig;
import com.obvedor.insync.ingest.di.IngesterConfig;
import com.obvedor.insync.ingest.di.IngesterScope;
import com.obvedor.insync.ingest.di.Scope;
import com.obvedor.insync.ingest.exception.CheckedIngestException;
import com.obvedor.insync.ingest.ingester.Ingester;
import com.obvedor.insync.ingest.xml.XMLUtils;

import java.util.List;

public class IngestApplication
{

	private ConfigSetting ingestConfigs;
	private Scope scope;
	private Provider<Ingester> ingesterProvider;

	@Inject
	public IngestApplication(@Named("INGEST_CONFIGS") ConfigSetting ingestConfigs, @IngesterScope Scope scope, Provider<Ingester> ingesterProvider, XMLUtils xmlUtils)
	{
		this.ingestConfigs = ingestConfigs;
		this.ingesterProvider = ingesterProvider;
		this.scope = scope;
	}

	public void run()
	{
		List<TemplatedIngestConfig> configs  = ingestConfigs.asConfigList();

		for(TemplatedIngestConfig config : configs)
		{
			scope.enter();
			// The seed has to come before ingesterProvider.get(), so that the scoped config
			// binding can be resolved while the ingester is built.
			scope.seed(Key.get(TemplatedIngestConfig.class, IngesterConfig.class), config);
			Ingester ingester = ingesterProvider.get();

			try
			{
				ingester.run();
			}
			catch (CheckedIngestException e)
			{
				// A checked failure is only printed, and the loop goes on to the next config.
				System.out.println("FATAL ERROR!");
				e.printStackTrace();
			}

			// Leaves the scope before the next config enters it again.
			scope.exit();
		}
	}
}
