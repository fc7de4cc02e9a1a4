/*
 * Supplies a FreeMarker template method that returns the current time as text, in a fixed UTC
 * pattern or in a pattern given as the first argument.
 */
package com.obvedor.insync.ingest.templating;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateTemplateFunction implements TemplateMethodModelEx {

	private DateFormat defaultDate;

	public DateTemplateFunction() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// This formatter is built once and reused by every call made without arguments.
		defaultDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		defaultDate.setTimeZone(tz);
	}
	
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args)throws TemplateModelException {
		DateFormat format;
		if (args.size() == 0) { 
			format = defaultDate;
		} else {
			TemplateScalarModel dateModel = (TemplateScalarModel) args.get(0);
			// A pattern passed by the caller gets a new formatter in the JVM default time zone,
			// not UTC.
			format = new SimpleDateFormat(dateModel.getAsString());
		}
		
		Date today = new Date();
		
		return format.format(today);
	}

}
