/*
 * Returns the environment variable named by the first argument, which is null when the variable is
 * unset; a call with no arguments raises a TemplateModelException.
 */
package com.obvedor.insync.ingest.templating;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

/**
 * Freemarker template function that returns the value of the named environment variable.
 *
 */
public class GetEnvironmentVariableTemplateFunction implements
		TemplateMethodModelEx {

	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List args) throws TemplateModelException {

		if (!args.isEmpty()) {
			TemplateScalarModel varName = (TemplateScalarModel)args.get(0); 
			// Arguments past the first are ignored.
			return System.getenv(varName.getAsString());
		}
		
		throw new TemplateModelException("No arguments passed to GetEnvironmentVariableTemplateFunction.exec()!");
	}

}
