package com.talmevia.infohub.admin;

import java.util.List;

/**
 * What became of a save. Carries a translation key rather than finished text:
 * the pipeline decides what happened, the editor decides how to say it.
 */
public record CommitResult(Status status,
	String key,
	Object[] args,
	int savedChanges,
	List<Issue> issues,
	List<String> conflicts,
	List<String> writtenFiles,
	String backupId,
	boolean restartNeeded,
	List<String> correctedRules) {

	/** The outcome of a save. */
	public enum Status {
		SAVED,
		NOTHING_TO_SAVE,
		BLOCKED,
		CONFLICT,
		NOT_ALLOWED,
		FAILED
	}

	public CommitResult {
		// Cloned on the way in and in args(), so no caller can change the record's array.
		args = args == null ? new Object[0] : args.clone();
		issues = issues == null ? List.of() : List.copyOf(issues);
		conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
		writtenFiles = writtenFiles == null ? List.of() : List.copyOf(writtenFiles);
		correctedRules = correctedRules == null ? List.of() : List.copyOf(correctedRules);
	}

	public Object[] args() {
		return args.clone();
	}

	public boolean ok() {
		// NOTHING_TO_SAVE counts as success too.
		return status == Status.SAVED || status == Status.NOTHING_TO_SAVE;
	}

	static CommitResult of(Status status, String key, Object... args) {
		// For outcomes that touched nothing: zero changes, no backup, no restart.
		return new CommitResult(status, key, args, 0, List.of(), List.of(), List.of(), null, false, List.of());
	}
}
