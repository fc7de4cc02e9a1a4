/*
 * Builds one string by passing the input setting as the only argument to the format setting and
 * hands the result to contribute; format "%s.xml" with input "clip" yields "clip.xml".
 */
package com.obvedor.insync.ingest.task.concrete;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.obvedor.insync.ingest.config.ConfigSetting;
import com.obvedor.insync.ingest.task.AbstractTask;

public final class FormatStringTask extends AbstractTask {
	private ConfigSetting inputSetting;
	private ConfigSetting formatSetting;

	@Inject
	public FormatStringTask(@Named("FORMAT_STRING_TASK_INPUT") ConfigSetting inputSetting, 
			@Named("FORMAT_STRING_TASK_FORMAT") ConfigSetting formatSetting) {
		this.inputSetting = inputSetting;
		this.formatSetting = formatSetting;
	}

	@Override
	protected void apply() {
		String formatted = String.format(formatSetting.asString(), inputSetting.asString());
		contribute(formatted);
	}
}
