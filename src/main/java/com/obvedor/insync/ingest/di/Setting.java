/*
 * Lists the configuration values the ingest code reads, each with an id, a path into the
 * configuration and an annotation naming which config it belongs to. IngestApplicationModule binds
 * one @Named(id) ConfigSetting per constant, and reads CONTEXT's path directly when it builds the
 * root templating context. Constants built without an annotation default to RootConfig. Pipe-level
 * ones use PipeConfig and task-level ones TaskConfig, the same annotations that mark the pipe and
 * task InterpolatedIngestConfig bindings.
 */
package com.obvedor.insync.ingest.di;

import java.lang.annotation.Annotation;

public enum Setting {

	/**
	 * ROOT_DIR, TRANSCODING_PROFILES and SMITHERS_LOCATION sit under the same "context" section
	 * whose keys getRootTemplatedConfig copies into the templating map.
	 */
	CONTEXT("CONTEXT", "context"),
	ROOT_DIR("ROOT_DIR", "context/root"),
	TRANSCODING_PROFILES("TRANSCODING_PROFILES", "context/transcoding_profiles"),

	PIPE_DIRS("PIPE_DIRS", "pipes/pipe/folders/folder"),
	PIPE_CONFIGS("PIPE_CONFIGS", "pipes/pipe"),
	SMITHERS_LOCATION("SMITHERS_LOCATION", "context/smithers"),
	INCUBATION_DIR("INCUBATION_DIR", "folders/folder[@name=\"incubation\"]"),
	BACKUP_DIR("BACKUP_DIR", "folders/folder[@name=\"backup\"]"),

	LOG_NAME("LOG_NAME", "logging/name"),
	LOG_PATTERN("LOG_PATTERN", "logging/pattern"),
	LOG_FILE("LOG_FILE", "logging/file"),
	LOG_LEVEL("LOG_LEVEL", "logging/level"),

	/**
	 * Root and pipe paths can coincide: LOG_PATTERN and PIPE_LOGGING_PATTERN both use
	 * logging/pattern and differ only by id and annotation.
	 */
	VALIDATION_SCHEMA("VALIDATION_SCHEMA", "schema", PipeConfig.class),
	ALL_DIRS("ALL_DIRS", "folders/folder", PipeConfig.class),
	INPUT_DIR("INPUT_DIR", "folders/folder[@name=\"input\"]", PipeConfig.class),
	TMP_DIR("TMP_DIR", "folders/folder[@name=\"tmp\"]", PipeConfig.class),
	FAILED_DIR("FAILED_DIR", "folders/folder[@name=\"failed\"]", PipeConfig.class),
	COMPLETED_DIR("COMPLETED_DIR", "folders/folder[@name=\"completed\"]", PipeConfig.class),

	PIPE_NAME("PIPE_NAME", "@name", PipeConfig.class),
	PIPE_LOGGING_PATTERN("INGEST_LOGGING_PATTERN", "logging/pattern", PipeConfig.class),

	TASKS_CONFIGS("TASK_CONFIGS", "tasks/task", PipeConfig.class),
	TASK_NAME("TASK_NAME", "@name", TaskConfig.class),
	TASK_DEPENDS("TASK_DEPENDS", "@depends", TaskConfig.class),
	TASK_TYPE("TASK_TYPE", "@type", TaskConfig.class),

	TASK_CONTRIBUTES("TASK_CONTRIBUTES", "@contributes", TaskConfig.class),
	FILE_NAME_KEY("FILE_NAME_KEY", "file-name-key", TaskConfig.class),
	FILE_TARGET_KEY("FILE_TARGET_KEY", "file-target-key", TaskConfig.class),

	FORMAT_STRING_TASK_INPUT("FORMAT_STRING_TASK_INPUT", "input", TaskConfig.class),
	FORMAT_STRING_TASK_FORMAT("FORMAT_STRING_TASK_FORMAT", "format", TaskConfig.class),

	CREATE_DIRECTORY_STRUCTURE_TASK_OVERWRITE("CREATE_DIRECTORY_STRUCTURE_TASK_OVERWRITE", "overwrite", TaskConfig.class),
	CREATE_DIRECTORY_STRUCTURE_TASK_STRUCTURE("CREATE_DIRECTORY_STRUCTURE_TASK_STRUCTURE", "structure", TaskConfig.class),
	CREATE_DIRECTORY_STRUCTURE_TASK_NON_NDA_PERMISSIONS("CREATE_DIRECTORY_STRUCTURE_TASK_NON_NDA_PERMISSIONS", "permissions", TaskConfig.class),
	CREATE_DIRECTORY_STRUCTURE_TASK_NDA_PERMISSIONS("CREATE_DIRECTORY_STRUCTURE_TASK_NDA_PERMISSIONS", "nda-permissions", TaskConfig.class),
	CREATE_DIRECTORY_STRUCTURE_TASK_NDA_SERVER("CREATE_DIRECTORY_STRUCTURE_TASK_NDA_SERVER", "nda-server", TaskConfig.class),
	CREATE_DIRECTORY_STRUCTURE_TASK_PERMISSIONS_SERVER("CREATE_DIRECTORY_STRUCTURE_TASK_PERMISSIONS_SERVER", "permissions-server", TaskConfig.class),

	API_ACTION_TASK_ENDPOINT("API_ACTION_TASK_ENDPOINT", "endpoint", TaskConfig.class),
	API_ACTION_TASK_PAYLOAD("API_ACTION_TASK_PAYLOAD", "payload", TaskConfig.class),
	API_ACTION_TASK_PARSE("API_ACTION_TASK_PARSE", "parse", TaskConfig.class),
	API_ACTION_TASK_ID_PATH("API_ACTION_TASK_ID_PATH", "id-path", TaskConfig.class),

	MOVE_FILES_TASK_FROM("MOVE_FILES_TASK_FROM", "from", TaskConfig.class),
	MOVE_FILES_TASK_TO("MOVE_FILES_TASK_TO", "to", TaskConfig.class),
	MOVE_FILES_TASK_NON_NDA_PERMISSIONS("MOVE_FILES_TASK_NON_NDA_PERMISSIONS", "permissions", TaskConfig.class),
	MOVE_FILES_TASK_NDA_PERMISSIONS("MOVE_FILES_TASK_NDA_PERMISSIONS", "nda-permissions", TaskConfig.class),
	MOVE_FILES_TASK_NDA_SERVER("MOVE_FILES_TASK_NDA_SERVER", "nda-server", TaskConfig.class),
	MOVE_FILES_TASK_PERMISSIONS_SERVER("MOVE_FILES_TASK_PERMISSIONS_SERVER", "permissions-server", TaskConfig.class),
	MOVE_FILES_TASK_FILES("MOVE_FILES_TASK_FILES", "files", TaskConfig.class),
	MOVE_FILES_TASK_OVERWRITE("MOVE_FILES_TASK_OVERWRITE", "overwrite", TaskConfig.class),

	TRANSCODE_VIDEOS_INPUT("TRANSCODE_VIDEOS_INPUT", "input", TaskConfig.class),
	/**
	 * files/set selects set elements nested under files, unlike MOVE_FILES_TASK_FILES and
	 * INCUBATE_FILES_TASK_FILES, whose paths stop at files.
	 */
	TRANSCODE_VIDEOS_FILES("TRANSCODE_VIDEOS_FILES", "files/set", TaskConfig.class),
	TRANSCODE_VIDEOS_TARGET("TRANSCODE_VIDEOS_SMITHERS_TARGET", "smithers-target", TaskConfig.class),
	TRANSCODE_VIDEOS_TEMPLATE("TRANSCODE_VIDEOS_TEMPLATE", "template", TaskConfig.class),

	API_TASK_METHOD("API_TASK_METHOD", "method", TaskConfig.class),
	API_TASK_ENDPOINT("API_TASK_ENDPOINT", "endpoint", TaskConfig.class),
	API_TASK_PAYLOAD("API_TASK_PAYLOAD", "payload", TaskConfig.class),
	API_TASK_PARSE("API_TASK_PARSE", "parse", TaskConfig.class),
	API_TASK_PARSE_TYPE("API_TASK_PARSE_TYPE", "parse-type", TaskConfig.class),

	DELETE_SMITHERS_REFS_TASK_INPUT("DELETE_SMITHERS_REFS_TASK_INPUT", "input", TaskConfig.class),
	DELETE_SMITHERS_REFS_TASK_PATH("DELETE_SMITHERS_REFS_TASK_PATH", "path", TaskConfig.class),
	DELETE_SMITHERS_REFS_REMOVE_EMPTY_PARENT("DELETE_SMITHERS_REFS_REMOVE_EMPTY_PARENT", "remove-empty-parent", TaskConfig.class),

	DELETE_FILES_TASK_DIR("DELETE_FILES_TASK_DIR", "dir", TaskConfig.class),
	DELETE_FILES_TASK_FILES("DELETE_FILES_TASK_FILES", "files", TaskConfig.class),
	DELETE_FILES_REMOVE_EMPTY_PARENT("DELETE_FILES_REMOVE_EMPTY_PARENT", "remove-empty-parent", TaskConfig.class),
	DELETE_FILES_TASK_FAIL_NOT_EXISTS("DELETE_FILES_TASK_FAIL_NOT_EXISTS", "fail-not-exists", TaskConfig.class),

	INCUBATE_FILES_TASK_FROM("INCUBATE_FILES_TASK_FROM", "from", TaskConfig.class),
	INCUBATE_FILES_TASK_FILES("INCUBATE_FILES_TASK_FILES", "files", TaskConfig.class),

	RENAME_FILES_TASK_FROM("RENAME_FILES_TASK_FROM", "from", TaskConfig.class),
	RENAME_FILES_TASK_INPUT("RENAME_FILES_TASK_INPUT", "input", TaskConfig.class),

	CREATE_STAGE_TASK_TARGET_PATH("CREATE_STAGE_TASK_TARGET_PATH", "target", TaskConfig.class),
	CREATE_STAGE_TASK_PROJECT_PATH("CREATE_STAGE_TASK_PROJECT_PATH", "project-path", TaskConfig.class),

	CLEAN_DIRECTORY_TASK_DIR("CLEAN_DIRECTORY_TASK_DIR", "dir", TaskConfig.class),

	FILES_EXIST_TASK_DIR("FILES_EXIST_TASK_DIR", "dir", TaskConfig.class),
	FILES_EXIST_TASK_FILES("FILES_EXIST_TASK_FILES", "files", TaskConfig.class),

	PHOTOS_LOCATION("PHOTOS_LOCATION", "location", TaskConfig.class),
	PHOTOS_INPUT("PHOTOS_INPUT", "input", TaskConfig.class),
	PHOTOS_FILES("PHOTOS_FILES", "files/set", TaskConfig.class),

	/**
	 * The lone semicolon ends the constant list so that fields and constructors can follow; new
	 * constants belong above it.
	 */
	;
	
	private String id;
	private String path;
	private Class<? extends Annotation> configBinding;

	/**
	 * Two-argument form used by root-level settings; it delegates to the full constructor with
	 * RootConfig.
	 */
	private Setting(String id, String path) {
		this(id, path, RootConfig.class);
	}

	private Setting(String id, String path, Class<? extends Annotation> configBinding) {
		this.id = id;
		this.path = path;
		this.configBinding = configBinding;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public Class<? extends Annotation> getConfigBinding() {
		return configBinding;
	}

}
