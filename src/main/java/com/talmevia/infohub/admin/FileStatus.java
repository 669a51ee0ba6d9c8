package com.talmevia.infohub.admin;

/**
 * Status of one managed file.
 */
public record FileStatus(FileId file, ContentSet.FileState state, String error, String corruptCopy,
                         boolean changedInDraft, boolean replaceBroken) {
}
