/*
 * FreeMarker method that returns the value of the process environment variable named by its first
 * argument, so templates can read settings from the environment.
 */
package com.obvedor.insync.ingest.templating;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

public class GetEnvironmentVariableTemplateFunction implements
	TemplateMethodModelEx {

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List args)	throws TemplateModelException {
	if (!args.isEmpty()) {
	    TemplateScalarModel varName = (TemplateScalarModel) args.get(0);
	    // Only the first argument is read; System.getenv gives null when the variable is unset.
	    return System.getenv(varName.getAsString());
	}
	throw new TemplateModelException("No arguments passed to GetEnvironmentVariableTemplateFunction.exec()!");
	
    }

}
