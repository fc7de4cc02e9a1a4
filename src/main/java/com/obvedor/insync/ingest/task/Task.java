/*
 * Defines the contract every ingest task meets. Its Mapping enum ties each type name used in task
 * configuration to its implementing class, and each name equals the simple name of its class.
 * TaskExecutorFactory looks up a TaskFactory by a mapping's name, so a mapping works only when
 * that name is a key of the injected factory map. AbstractTask enforces the order of calls this
 * interface describes.
 */
package com.obvedor.insync.ingest.task;

import com.obvedor.insync.ingest.task.concrete.ApiActionTask;
import com.obvedor.insync.ingest.task.concrete.ApiTask;
import com.obvedor.insync.ingest.task.concrete.CleanDirectoryTask;
import com.obvedor.insync.ingest.task.concrete.CreateDirectoryStructureTask;
import com.obvedor.insync.ingest.task.concrete.CreateStageTask;
import com.obvedor.insync.ingest.task.concrete.DeleteFilesTask;
import com.obvedor.insync.ingest.task.concrete.DeleteSmithersRefsTask;
import com.obvedor.insync.ingest.task.concrete.EXIFPhotoTask;
import com.obvedor.insync.ingest.task.concrete.ErrorTask;
import com.obvedor.insync.ingest.task.concrete.FilesExistTask;
import com.obvedor.insync.ingest.task.concrete.FormatStringTask;
import com.obvedor.insync.ingest.task.concrete.IncubateFilesTask;
import com.obvedor.insync.ingest.task.concrete.MoveFilesTask;
import com.obvedor.insync.ingest.task.concrete.RenameFilesTask;
import com.obvedor.insync.ingest.task.concrete.SuccessTask;
import com.obvedor.insync.ingest.task.concrete.TestErrorTask;
import com.obvedor.insync.ingest.task.concrete.TestTask;
import com.obvedor.insync.ingest.task.concrete.TranscodeVideosTask;
import com.obvedor.insync.ingest.task.concrete.ValidateTask;

public interface Task {
	/**
	 * Each constant pairs a type name with a class: getName is the lookup key and getClazz is the
	 * implementation.
	 */
	public enum Mapping {
		ERROR_TASK("ErrorTask", ErrorTask.class),
		TEST_ERROR_TASK("TestErrorTask", TestErrorTask.class),
		SUCCESS_TASK("SuccessTask", SuccessTask.class),
		VALIDATE("ValidateTask", ValidateTask.class),
		FORMAT_STRING_TASK("FormatStringTask", FormatStringTask.class),
		CREATE_DIRECTORY_STRUCTURE_TASK("CreateDirectoryStructureTask",
				CreateDirectoryStructureTask.class),
		API_ACTION_TASK("ApiActionTask", ApiActionTask.class),
		API_TASK("ApiTask", ApiTask.class),
		MOVE_FILES_TASK("MoveFilesTask", MoveFilesTask.class),
		TRANSCODE_VIDEOS_TASK("TranscodeVideosTask", TranscodeVideosTask.class),
		DELETE_SMITHERS_REFS_TASK("DeleteSmithersRefsTask",
				DeleteSmithersRefsTask.class),
		DELETE_FILES_TASK("DeleteFilesTask", DeleteFilesTask.class),
		INCUBATE_FILES_TASK("IncubateFilesTask", IncubateFilesTask.class),
		RENAME_FILES_TASK("RenameFilesTask", RenameFilesTask.class),
		CREATE_STAGE_TASK("CreateStageTask", CreateStageTask.class),
		CLEAN_DIRECTORY_TASK("CleanDirectoryTask", CleanDirectoryTask.class),
		FILES_EXIST_TASK("FilesExistTask", FilesExistTask.class),
		TEST_TASK("TestTask", TestTask.class),
		EXIF_PHOTO_TASK("EXIFPhotoTask", EXIFPhotoTask.class),;

		private String name;
		private Class<? extends Task> clazz;

		private Mapping(String name, Class<? extends Task> clazz) {
			this.name = name;
			this.clazz = clazz;
		}

		public String getName() {
			return name;
		}

		public Class<? extends Task> getClazz() {
			return clazz;
		}
	}

	/**
	 * Executes steps for the task. Prepares things for a possible rollback.
	 */
	void execute() throws Exception;

	/**
	 * Rolls steps for the task back. Undo prepatory steps done in execute.
	 */
	void rollback() throws Exception;

	/**
	 * Closes the task. Clears variables, destroys
	 * temporary files, all steps after rollback becomes impossible.
	 */
	void close() throws Exception;

	/**
	 * In AbstractTask this turns true once close has finished, after which execute and rollback
	 * are refused.
	 */
	boolean closed();

	/**
	 * In AbstractTask this turns true once execute has run without an exception, and it stays true
	 * after a rollback.
	 */
	boolean completed();

	/**
	 * The value the task produced for the ingest state, or null. TaskExecutor stores a non-null
	 * value under the executor's contributes key and fails if no key is set.
	 */
	Object getContribution();
}
