/*
 * Escapes each space in a single string argument with a backslash; a null value becomes an empty
 * string, and a call with no arguments raises a TemplateModelException.
 */
package com.obvedor.insync.ingest.templating;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

/**
 * Freemarker template function that replaces all spaces <code><space></code> with <code>\<space></code>.
 *
 */
public class EscapeWhitespaceTemplateFunction implements TemplateMethodModelEx {

	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List args) throws TemplateModelException {
		String modelValue = null;
		
		if (args.size() > 0) {
			TemplateScalarModel model = (TemplateScalarModel)args.get(0);
			modelValue = model.getAsString();
			// The literal reaches replaceAll as two backslashes, which the replacement syntax
			// emits as one, so a b becomes a\ b.
			return (modelValue != null) ? modelValue.replaceAll(" ", "\\\\ ") : "";
		}
		
		throw new TemplateModelException("No arguments passed to EscapedWhitespaceTemplateFunctoin.exec()!");
		
	}

}
