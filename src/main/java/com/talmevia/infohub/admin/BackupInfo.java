package com.talmevia.infohub.admin;

import java.util.List;

/** Summary of one saved backup set. */
public record BackupInfo(String id,
	long createdAt,
	String admin,
	int changes,
	List<String> files) {

	public BackupInfo {
		// A null list becomes empty, and the copy keeps the record's list unmodifiable.
		files = files == null ? List.of() : List.copyOf(files);
	}
}
