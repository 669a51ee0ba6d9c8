package com.talmevia.infohub.admin;

import com.google.gson.JsonElement;
import com.talmevia.infohub.config.JsonStore;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.RulesConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The admin save protocol, in this order:
 * <ol>
 *   <li>start lock</li>
 *   <li>re-read actual state (drift check)</li>
 *   <li>merge/overwrite per file (broken files only with explicit replacement)</li>
 *   <li>check console tile permission on the result</li>
 *   <li>write backup</li>
 *   <li>write files (rolled back from the backup on failure)</li>
 *   <li>store rule corrections</li>
 *   <li>reload runtime (rolled back from the backup on failure)</li>
 *   <li>end lock — done by the {@link AdminSaveLock#call} wrapper in the caller</li>
 * </ol>
 *
 * Pure logic including the save lock; no messages, no players — every outcome
 * is a {@link CommitResult} / {@link UndoResult} that the page view turns into
 * localized text.
 */
final class DraftCommitter {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private DraftCommitter() {}

    /**
     * raw is the live parsed tree passed to the write, or null when a broken file is replaced.
     */
    private record Planned(FileId file, Object value, JsonElement raw) {}

    // === Types ===

    /**
     * Everything the save worker needs, gathered in {@link #prepare}: the
     * revision base, a frozen copy of the draft and the resolved permissions.
     */
    record Job(AdminContext ctx,
               String adminName,
               boolean mayConsole,
               boolean overwrite,
               Set<FileId> files,
               int changeCount,
               ContentSet base,
               ContentSet work,
               /** True when all changes are rule corrections: on success their
                 *  keys are stored as corrections without re-acknowledgement. */
               boolean correctionOnly,
               /** Broken files the draft may replace outright. */
               Set<FileId> replaceBroken) {}

    /** The worker's verdict plus the saved state the draft re-bases to. */
    record Ran(CommitResult result, ContentSet saved) {}

    // === Main ===

    /**
     * Synchronous path: prepare, run on the calling thread, finish.
     */
    static CommitResult commit(InfoDraft d, String adminName, boolean mayWrite,
                               boolean mayConsole, boolean overwrite) {
        // prepare returns either a terminal CommitResult or a Job.
        Object prepared = prepare(d, adminName, mayWrite, mayConsole, overwrite);
        if (prepared instanceof CommitResult early) {
            return early;
        }
        Job job = (Job) prepared;
        return finish(d, run(job));
    }

    /**
     * First phase: permission and draft-level gates, plus a working-set copy
     * frozen for the worker. Returns either the terminal CommitResult (gate
     * failure) or a Job.
     */
    static Object prepare(InfoDraft d, String adminName, boolean mayWrite,
                          boolean mayConsole, boolean overwrite) {
        if (!mayWrite) {
            return CommitResult.of(CommitResult.Status.NOT_ALLOWED, "ihadmin.commit.denied");
        }
        ContentSet base = d.base();
        ContentSet work = d.working();

        Set<FileId> files = DraftDiff.changedFiles(base, work);
        // Broken files flagged for replacement are saved even when the draft diff shows no change
        // for them.
        for (FileId f : d.replaceBroken()) {
            // Only files still broken in the base are replaced outright.
            if (base.state(f) == ContentSet.FileState.BROKEN) {
                files.add(f);
            }
        }
        if (files.isEmpty()) {
            return CommitResult.of(CommitResult.Status.NOTHING_TO_SAVE, "ihadmin.commit.nothing");
        }

        // Changed console tiles need the console grant before any byte is written.
        if (TileConsole.changed(base.quickAccess(), work.quickAccess()) && !mayConsole) {
            return CommitResult.of(CommitResult.Status.NOT_ALLOWED,
                    "ihadmin.commit.console_denied", "ks.core.admin.dialog.console");
        }

        // Blocking validation errors stop the save before any backup.
        List<Issue> blocking = ContentValidator.validate(d, mayConsole).stream()
                .filter(Issue::blocking).toList();
        if (!blocking.isEmpty()) {
            return new CommitResult(CommitResult.Status.BLOCKED, "ihadmin.commit.blocked",
                    new Object[]{blocking.size()}, 0, blocking, List.of(), List.of(),
                    null, false, List.of());
        }

        // The working set is copied, so edits made while the worker runs do not reach the save.
        return new Job(d.ctx(), adminName, mayConsole, overwrite, files,
                d.changeCount(), base, work.copy(), d.ruleCorrectionOnly(),
                Set.copyOf(d.replaceBroken()));
    }

    /**
     * Worker phase: the actual protocol under {@link AdminSaveLock}, with a
     * log line for the outcome. Touches no player state and opens no page.
     */
    static Ran run(Job job) {
        long t0 = System.nanoTime();
        // The measured time includes waiting for the lock.
        Ran ran = AdminSaveLock.call(() -> saveLocked(job));
        // Integer division truncates, so 2_700_000 ns gives 2 ms.
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        CommitResult r = ran.result();
        if (r.status() == CommitResult.Status.SAVED) {
            LOGGER.info("[InfoHub] Admin save by " + job.adminName()
                    + ": " + job.changeCount() + " change(s), files " + r.writtenFiles()
                    + ", backup " + r.backupId()
                    + (r.conflicts().isEmpty() ? "" : ", overwrote " + r.conflicts().size() + " conflict(s)")
                    + (r.correctedRules().isEmpty() ? ""
                    : ", corrections without re-acknowledgement: " + r.correctedRules())
                    + " in " + ms + " ms");
        } else {
            LOGGER.info("[InfoHub] Admin save by " + job.adminName()
                    + " ended " + r.status() + " (" + r.key() + ") in " + ms + " ms");
        }
        return ran;
    }

    /**
     * Final phase after a worker run: on success the draft re-bases to the
     * saved state; on failure nothing changes.
     */
    static CommitResult finish(InfoDraft d, Ran ran) {
        // saved is non-null only on the SAVED path, which the status check already covers.
        if (ran.result().status() == CommitResult.Status.SAVED && ran.saved() != null) {
            d.rebaseTo(ran.saved());
        }
        return ran.result();
    }

    /** The locked protocol; see class docs for the order. Returns the verdict
     *  plus the saved state (null on failure). */
    private static Ran saveLocked(Job job) {
        AdminContext ctx = job.ctx();
        Path data = ctx.dataFolder();
        ContentSet base = job.base();
        ContentSet work = job.work();

        // (2) re-read actual state
        ContentSet live = ContentSet.load(data);

        // (3) merge per file
        Map<FileId, Planned> plan = new EnumMap<>(FileId.class);
        List<String> conflicts = new ArrayList<>();
        for (FileId f : job.files()) {
            ContentSet.FileInfo b = base.info(f);
            ContentSet.FileInfo l = live.info(f);

            // Checked before the base state. A file broken on disk now is replaced only when the
            // job allows it, whatever the base said.
            if (l.state() == ContentSet.FileState.BROKEN) {
                if (!job.replaceBroken().contains(f)) {
                    return fail(CommitResult.of(CommitResult.Status.FAILED,
                            "ihadmin.commit.broken_file", f.path()));
                }
                // Replacing a broken file: target content only.
                plan.put(f, new Planned(f, work.get(f), null));
                continue;
            }
            // Reached only when live parses. A base that was broken holds defaults, not the
            // content being edited, so it cannot serve as a merge base.
            if (b.state() == ContentSet.FileState.BROKEN) {
                // Broken in the base but parses now: it was repaired externally
                // while the draft was open.
                return fail(CommitResult.of(CommitResult.Status.FAILED,
                        "ihadmin.commit.file_repaired", f.path()));
            }
            // Also true when the file is missing both then and now, because both hashes are empty.
            if (l.hash().equals(b.hash())) { // unchanged on disk -> overwriting is not lost work
                plan.put(f, new Planned(f, work.get(f), l.raw()));
                continue;
            }

            // changed fields win, untouched live fields survive
            JsonMerge.Result m = JsonMerge.merge(base.tree(f), work.tree(f), live.tree(f), f.path());
            // Conflicts from all files are collected before the overwrite decision below.
            conflicts.addAll(m.conflicts());
            // The merged tree is bound back to the POJO type and written with the live raw tree.
            Object merged = ContentSet.GSON.fromJson(m.merged(), f.type());
            plan.put(f, new Planned(f, merged, l.raw()));
        }
        // With overwrite, the merged trees are used as they are, and the conflicts are only
        // reported in the result.
        if (!conflicts.isEmpty() && !job.overwrite()) {
            return fail(new CommitResult(CommitResult.Status.CONFLICT,
                    "ihadmin.commit.conflict", new Object[]{conflicts.size()},
                    0, List.of(), conflicts, List.of(), null, false, List.of()));
        }

        // (4) console tile permission on the merged result
        QuickAccessConfig after = plan.containsKey(FileId.QUICKACCESS)
                ? (QuickAccessConfig) plan.get(FileId.QUICKACCESS).value()
                : live.quickAccess();
        // Compared against live, not base, because the merged result may differ from what the
        // draft checked in prepare.
        boolean console = TileConsole.changed(live.quickAccess(), after);
        if (console && !job.mayConsole()) {
            return fail(CommitResult.of(CommitResult.Status.NOT_ALLOWED,
                    "ihadmin.commit.console_denied", "ks.core.admin.dialog.console"));
        }

        // (5) backup before any write
        List<String> paths = new ArrayList<>();
        for (FileId f : plan.keySet()) {
            paths.add(f.path());
        }
        String backupId;
        try {
            backupId = BackupStore.create(data, job.adminName(), job.changeCount(), console, paths);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "[InfoHub] Admin save: backup failed, nothing written", e);
            // Nothing has been written yet, so no rollback is needed.
            return fail(CommitResult.of(CommitResult.Status.FAILED,
                    "ihadmin.commit.backup_failed", String.valueOf(e.getMessage())));
        }

        // (6) write files; a failed write restores the backup
        List<String> written = new ArrayList<>();
        // EnumMap iterates in FileId declaration order, so files are always written in that fixed
        // order.
        for (Planned p : plan.values()) {
            JsonElement result = JsonStore.write(
                    data.resolve(p.file().path()), p.value(), p.file().type(), p.raw());
            // A null result signals a failed write. Files written earlier in this loop are
            // restored from the backup.
            if (result == null) {
                rollback(ctx, backupId, true);
                return fail(CommitResult.of(CommitResult.Status.FAILED,
                        "ihadmin.commit.write_failed", p.file().path()));
            }
            written.add(p.file().path());
        }

        // (7) rule corrections. Keys are stored only for changes that were
        //     untouched on disk and written as drafted. Stored before the reload.
        List<String> corrected = new ArrayList<>();
        if (job.correctionOnly() && plan.containsKey(FileId.RULES)) {
            RulesConfig saved = (RulesConfig) plan.get(FileId.RULES).value();
            Set<String> keys = correctionKeys(base, work, live, saved);
            if (!keys.isEmpty()) {
                try {
                    ctx.acceptRuleCorrections(saved, keys);
                    corrected.addAll(keys);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "[InfoHub] Admin save: rule corrections not stored", e);
                }
            }
        }

        // (8) reload runtime
        try {
            ctx.reloadLive();
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "[InfoHub] Admin save: reload failed, restoring backup " + backupId, e);
            // Restores the backup and reloads again, so the runtime goes back to the pre-save
            // files.
            rollback(ctx, backupId, true);
            return fail(CommitResult.of(CommitResult.Status.FAILED,
                    "ihadmin.commit.reload_failed", String.valueOf(e.getMessage())));
        }

        // Report; changed command names need a restart.
        ContentSet savedState = ContentSet.load(data);
        // Compares the pre-save live names with the saved ones.
        boolean restart = CommandNames.differ(live, savedState);
        if (console) {
            LOGGER.info("[InfoHub] Admin save by " + job.adminName() + " changed console tiles");
        }
        int n = job.changeCount();
        return new Ran(new CommitResult(CommitResult.Status.SAVED,
                restart ? "ihadmin.commit.saved_restart" : "ihadmin.commit.saved",
                new Object[]{n}, n, List.of(), conflicts, written, backupId, restart, corrected),
                savedState);
    }

    /**
     * Failures carry no saved state, so finish leaves the draft as it is.
     */
    private static Ran fail(CommitResult r) {
        return new Ran(r, null);
    }

    // === Helpers ===

    /**
     * The rule keys changed between base and draft that can be stored as
     * corrections: the rule is unchanged on disk relative to the base, and
     * the written text carries the same content hash as the draft.
     */
    static Set<String> correctionKeys(ContentSet base, ContentSet work,
                                      ContentSet live, RulesConfig saved) {
        Map<String, String> before = RuleChanges.hashes(base.rules());
        Map<String, String> draft = RuleChanges.hashes(work.rules());
        Map<String, String> onDisk = RuleChanges.hashes(live.rules());
        Map<String, String> written = RuleChanges.hashes(saved);
        Set<String> keys = new LinkedHashSet<>();
        for (String key : RuleChanges.impact(base, work, true).changed()) {
            // A rule absent from both base and disk also counts as untouched, since Objects.equals
            // treats two nulls as equal.
            boolean untouchedOnDisk = Objects.equals(onDisk.get(key), before.get(key));
            // False when a merge changed the rule's text, so that rule is not stored as a
            // correction.
            boolean savedAsDrafted = Objects.equals(written.get(key), draft.get(key));
            if (untouchedOnDisk && savedAsDrafted) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static void rollback(AdminContext ctx, String backupId, boolean reload) {
        try {
            // If restore throws, the delete below is skipped and the backup stays on disk.
            BackupStore.restore(ctx.dataFolder(), backupId);
            // The backup of a failed save is dropped after restoring it.
            BackupStore.delete(ctx.dataFolder(), backupId);
        } catch (IOException | RuntimeException e) {
            // A failed rollback is only logged. The caller still returns its own failure result.
            LOGGER.log(Level.SEVERE, "[InfoHub] Admin save: rollback from backup "
                    + backupId + " failed", e);
        }
        if (reload) {
            try {
                ctx.reloadLive();
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "[InfoHub] Admin save: reload after rollback failed", e);
            }
        }
    }

    // === Backup load into the draft (two-phase as well) ===

    /**
     * Result of a backup read: either the failure or the materialized backup
     * content ready to apply.
     */
    record BackupRead(UndoResult failure, BackupInfo info, ContentSet content) {}

    /**
     * Synchronous path: check, read, apply.
     */
    static UndoResult loadBackup(InfoDraft d, String backupId, boolean mayWrite) {
        UndoResult refused = checkBackup(d, mayWrite);
        if (refused != null) return refused;
        BackupRead read = readBackup(d.ctx(), backupId);
        return applyBackup(d, read);
    }

    /**
     * Gate for loading a backup: rights and draft state.
     * Returns null when the read may proceed.
     */
    static UndoResult checkBackup(InfoDraft d, boolean mayWrite) {
        if (!mayWrite) {
            return UndoResult.fail("ihadmin.undo.denied");
        }
        if (d.hasChanges()) {
            // Never put backup work on top of unsaved edits.
            return UndoResult.fail("ihadmin.undo.draft_open");
        }
        return null;
    }

    /**
     * Reads a backup into an in-memory ContentSet: the backup is materialized
     * into a temporary folder under {@link AdminSaveLock} and then read through
     * {@link ContentSet#load}, so corrupt files show up as broken.
     *
     * @param backupId a specific backup, or null for the newest
     */
    static BackupRead readBackup(AdminContext ctx, String backupId) {
        Path data = ctx.dataFolder();
        // A null id selects the newest backup, and an unknown id yields the "none" failure.
        BackupInfo info = (backupId == null
                ? BackupStore.newest(data)
                : BackupStore.find(data, backupId)).orElse(null);
        if (info == null) {
            return new BackupRead(UndoResult.fail("ihadmin.undo.none"), null, null);
        }
        Path tmp = null;
        try {
            // The temporary folder is deleted in finally, after ContentSet.load has read every
            // file into memory.
            tmp = Files.createTempDirectory("ihadmin-undo-");
            Path target = tmp;
            // The lock covers only copying out of the backup store. Parsing the copy runs without
            // it.
            AdminSaveLock.run(() -> {
                try {
                    BackupStore.materialize(data, info.id(), target);
                } catch (IOException ex) {
                    // Wrapped because the lambda cannot throw checked exceptions. It is caught
                    // below as a RuntimeException.
                    throw new UncheckedIOException(ex);
                }
            });
            return new BackupRead(null, info, ContentSet.load(tmp));
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "[InfoHub] Loading backup " + info.id() + " failed", e);
            return new BackupRead(
                    UndoResult.fail("ihadmin.undo.failed", String.valueOf(e.getMessage())), info, null);
        } finally {
            if (tmp != null) BackupStore.deleteTree(tmp);
        }
    }

    /**
     * Applies a materialized backup: its content replaces the working set as
     * an open draft; nothing is written.
     */
    static UndoResult applyBackup(InfoDraft d, BackupRead read) {
        if (read.failure() != null) {
            return read.failure();
        }
        if (d.hasChanges()) {
            // Draft might have changed while the read ran: never stack backup
            // work on unsaved edits.
            return UndoResult.fail("ihadmin.undo.draft_open");
        }
        d.replaceWork(read.content());
        // Counted after the swap, so it reflects the backup content now in the draft.
        int lines = d.changeCount();
        LOGGER.info("[InfoHub] Admin draft of " + d.owner() + " loaded backup "
                + read.info().id() + " (" + lines + " changes)");
        return new UndoResult(true, "ihadmin.undo.as_draft",
                new Object[]{read.info().admin(), lines}, read.info().id(), read.info().files());
    }

    /**
     * The file name of the newest ".corrupt-" copy of a file next to it, or
     * null if there is none.
     */
    static String corruptCopy(Path dataFolder, FileId file) {
        Path target = dataFolder.resolve(file.path());
        Path dir = target.getParent();
        // A path with no parent, or a parent that is not a directory, has no copies.
        if (dir == null || !Files.isDirectory(dir)) {
            return null;
        }
        // For a target named rules.json the prefix is rules.json.corrupt-.
        String prefix = target.getFileName() + ".corrupt-";
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith(prefix))
                    .max(String::compareTo)
                    .orElse(null);
        } catch (IOException e) {
            // A listing error is reported as no copy.
            return null;
        }
    }
}
