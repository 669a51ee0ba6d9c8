package com.talmevia.infohub.admin;

import java.util.List;

/**
 * Outcome of an undo (rollback) attempt. {@code key}/{@code args} carry a
 * translation-keyed message.
 *
 * <p>On success {@code backupId} is the rolled-back snapshot and {@code files} lists
 * the files it restored.</p>
 */
public record UndoResult(boolean ok, String key, Object[] args,
                         String backupId, List<String> files) {

    public UndoResult {
        // Null args become an empty array and null files an empty list. Both are copied so later
        // caller changes don't leak in.
        args = args == null ? new Object[0] : args.clone();
        files = files == null ? List.of() : List.copyOf(files);
    }

    /**
     * A clone on every read keeps the stored array fixed.
     */
    public Object[] args() {
        return args.clone();
    }

    /**
     * A failure never carries a backup id or files.
     */
    static UndoResult fail(String key, Object... args) {
        return new UndoResult(false, key, args, null, List.of());
    }
}
