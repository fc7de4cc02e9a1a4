/*
 * Error kinds for configuration failures; each constant overrides getMessage with its own fixed
 * text, exposed through IngestExceptionType.
 */
package com.obvedor.insync.ingest.config;

import com.obvedor.insync.ingest.exception.IngestExceptionType;

public enum ConfigExceptionType implements IngestExceptionType
{
	
	CONFIG_CREATION_ERROR
	{
		public String getMessage()
		{
			return "Could not create config.";
		}
	},
	IO_ERROR
	{
		public String getMessage()
		{
			return "IO error occurred.";
		}
	},
	XML_ERROR
	{
		public String getMessage()
		{
			return "XML error occurred.";
		}		
	},
	CONFIG_ERROR
	{
		public String getMessage()
		{
			return "Config error occurred.";
		}
	},
	/**
	 * CONFIG_NULL is for a missing config as a whole, while NO_CHILD_AT_ERROR is for a missing
	 * child under a given key.
	 */
	CONFIG_NULL
	{
		public String getMessage()
		{
			return "Config is null.";
		}
	},
	NO_CHILD_AT_ERROR
	{
		public String getMessage()
		{
			return "No child defined at given location.";
		}
	},
	TEMPLATING_ERROR
	{
		public String getMessage()
		{
			return "Templating error occurred.";
		}
	},
	/**
	 * REQUIRED_FIELD_NULL and REQUIRED_OPTION_NULL carry near-identical messages, so the constant,
	 * not the text, tells them apart.
	 */
	REQUIRED_FIELD_NULL
	{
		public String getMessage()
		{
			return "Required field missing in config.";
		}
	},
	CONFIG_OPTION_PROVISIONING_ERROR
	{
		public String getMessage()
		{
			return "Error provisioning configuration value.";
		}
	},
	REQUIRED_OPTION_NULL
	{
		public String getMessage()
		{
			return "Required field not found in configuration.";
		}
	},
	JSON_ERROR
	{
		public String getMessage()
		{
			return "A JSON parsing error occurred.";
		}
	}
}
