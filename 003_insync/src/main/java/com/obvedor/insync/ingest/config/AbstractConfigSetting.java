/*
 * Typed view of one key in a TemplatedIngestConfig: each accessor reads the value afresh through
 * the shared config and path and converts it, so later config changes show up. Nested settings
 * come back as configs through configurationAt and configurationsAt.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.UncheckedIngestException;
import com.obvedor.insync.ingest.util.PathUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AbstractConfigSetting
{
	private TemplatedIngestConfig config;
	private String path;
	private PathUtils pathUtils;

	public AbstractConfigSetting(TemplatedIngestConfig config, String path, PathUtils pathUtils)
	{
		this.path = path;
		this.config = config;
		this.pathUtils = pathUtils;
	}

	public boolean isEmpty()
	{
		return config.getString(path) == null;
	}

	public String asString()
	{
		return config.getString(path);
	}
	
	public Boolean asBoolean()
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case and false for null or
		// anything else, so false is what most inputs yield.
		Boolean val = false;
		
		try
		{
			val = Boolean.parseBoolean(config.getString(path));
		}
		catch(Exception e)
		{}
		
		return val;
	}

	public JSONObject asJSONObject()
	{
		return new JSONObject(config.getString(path));
	}

	public JSONArray asJSONArray()
	{
		return new JSONArray(config.getString(path));
	}

	public Path asPath()
	{
		String value = asString();
		return pathUtils.resolve(Paths.get(value));
	}

	public URI asURI()
	{
		String value = asString();

		try 
		{
			return new URI(value);
		}
		catch (URISyntaxException e)
		{
			// A malformed URI is rethrown unchecked.
			throw new UncheckedIngestException(e);
		}	
	}

	public List<String> asStrings()
	{
		return config.getStrings(path);
	}

	public TemplatedIngestConfig asConfig()
	{
		return config.configurationAt(path);
	}

	public List<TemplatedIngestConfig> asConfigList()
	{
		return config.configurationsAt(path);
	}

	public List<String> asList()
	{
		try
		{
			String value = config.getString(path);
			List<String> strs = new LinkedList<>();
			Object parsed = new JSONTokener(value).nextValue();
			JSONArray json;

			// Example: {"a":1} gives one element, the object's JSON text; [1,"x"] gives "1" and
			// "x"; a scalar such as 5 gives the raw string "5".
			if(parsed instanceof JSONObject)
			{
				json = new JSONArray().put(parsed.toString());
			}
			else if(parsed instanceof JSONArray)
			{
				json = (JSONArray) parsed;
			}
			else
			{
				json = new JSONArray().put(value);
			}

			for(int i = 0; i < json.length(); ++i)
			{
				Object thing = json.get(i);
				strs.add(thing.toString());
			}

			return strs;
		}
		catch(Exception e)
		{
			// Any failure while reading or parsing yields an empty list instead of an exception.
			return new ArrayList<>();
		}
	}

	public String toString()
	{
		return asString();
	}
}
