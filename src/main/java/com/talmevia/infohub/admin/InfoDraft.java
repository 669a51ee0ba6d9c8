package com.talmevia.infohub.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.config.InfoHubConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * The <strong>single source of truth</strong> for one admin's pending set of changes. Every UI
 * screen edits the working set held here instead of the live plugin fields, so any number of open
 * screens show the same data and edits never reach the disk until the admin commits. There is one
 * instance per admin ({@link InfoDraftRegistry}).
 *
 * <p>It holds:
 * <ul>
 *   <li>the <em>base</em> — the last-saved {@link ContentSet} it was opened from, the anchor for
 *       {@linkplain #changes() change tracking};
 *   <li>the <em>working</em> set every screen edits, which accumulates changes via the operations
 *       below until {@link #commit(PlayerRef) commit} writes it or {@link #discard()} drops it;
 *   <li>the not-yet-saved field {@linkplain #setInputError(String, Issue) error}s a screen has
 *       raised, so the {@linkplain #validate() validation list} includes inputs that cannot be
 *       written to the working set at all;
 *   <li>the per-save options: a rules {@linkplain #setRuleCorrectionOnly(boolean)
 *       correction mode} and a {@linkplain #setReplaceBroken(FileId, boolean) replace-broken}
 *       flag per file.
 * </ul>
 *
 * <p>This class is the public face; it delegates to the package pieces — {@link DraftOps} for the
 * object CRUD behind the operation methods, {@link DraftCommitter} for saving and backups,
 * {@link DraftDiff} for change tracking and a change's {@link #revert revert}, and
 * {@link ContentValidator} for the validation list — and keeps only the state plus the small
 * operations (text and join access) directly.
 *
 * <p><strong>Thread-safety:</strong> the state accessors and mutators are {@code synchronized} on
 * the instance; the asynchronous variants run their blocking file IO on {@link AdminIo#executor()}
 * and complete on the caller-supplied executor. Mutator methods stamp {@code lastEditAt} (and
 * touch the registry entry) so the draft is not evicted mid-edit.
 */
public final class InfoDraft {

    private final UUID owner;
    private final AdminContext ctx;
    private ContentSet base;
    private ContentSet work;
    /** True while a console grant is in force for this session (a hint only; the rights applied
     *  are re-derived on every commit and undo). */
    private boolean mayConsole;
    /** While on, rule saves only apply corrections. */
    private boolean ruleCorrectionOnly;
    /** Files the next save overwrites even while the disk copy reads as broken. */
    private final Set<FileId> replaceBroken = EnumSet.noneOf(FileId.class);

    /**
     * Field-level input errors a screen raised for values it could not even write to the working
     * set — keyed per input field so one field's feedback never clears another's. They are part
     * of validation and are discarded on rebase.
     */
    private final Map<String, Issue> inputErrors = new LinkedHashMap<>();

    private long startedAt;
    private long lastEditAt;

    public InfoDraft(UUID owner, AdminContext ctx) {
        this.owner = owner;
        this.ctx = ctx;
        // Loads base and working copy before the constructor returns, so neither set is ever null
        // afterwards. It does not call touched(), so constructing a draft never touches the
        // registry entry.
        rebase();
    }

    /** The UUID of the admin who owns this draft (the {@link InfoDraftRegistry} key). */
    public UUID owner() { return owner; }

    /** The working set every screen edits. Mutate it through the methods below so change tracking
     *  stays correct; reading it is fine. Held by reference. */
    public synchronized ContentSet working() { return work; }

    /** The last-saved set this draft was opened from / last committed — the change-tracking anchor. */
    public synchronized ContentSet base() { return base; }

    /** Epoch-millis the working set was last (re)based. */
    public synchronized long startedAt() { return startedAt; }

    /** Epoch-millis of the last change (0 = no changes yet). */
    public synchronized long lastEditAt() { return lastEditAt; }

    /** Records that a screen mutated the working set in place — stamps {@link #lastEditAt()} and
     *  touches the registry entry. */
    public synchronized void markEdited() { touched(); }

    /** Marks whether a console grant should be in force for this session. A hint only — the
     *  rights actually applied are re-derived at every commit and undo. */
    public synchronized void setMayConsole(boolean mayConsole) { this.mayConsole = mayConsole; }

    /** Whether a console grant is in force for this session. */
    public synchronized boolean mayConsole() { return mayConsole; }

    /**
     * Records (or clears, with {@code null}) a field-level input error. Recorded errors are marked
     * as in-draft and stay part of validation until cleared.
     *
     * @param fieldKey stable per-field identifier; {@code null} is ignored
     * @param issue    the error, or {@code null} to clear {@code fieldKey}'s entry
     */
    public synchronized void setInputError(String fieldKey, Issue issue) {
        // A null key has nowhere to be stored, so the call does nothing at all.
        if (fieldKey == null) return;
        // Only this field's entry goes away; entries recorded by other fields stay untouched.
        if (issue == null) inputErrors.remove(fieldKey);
        else inputErrors.put(fieldKey, issue.withInDraft(true));
    }

    /** The recorded field-level input errors; package-private read for the validator. */
    synchronized List<Issue> inputErrors() { return new ArrayList<>(inputErrors.values()); }

    /** The server-wide public language — the untranslated fallback target. */
    public String serverLanguage() { return ctx.serverLanguage(); }

    /** The backing context. */
    AdminContext ctx() { return ctx; }

    // ---------------------------------------------------------------- save options

    /** Whether corrections-only applies to rule saves. */
    public synchronized boolean ruleCorrectionOnly() { return ruleCorrectionOnly; }

    /** Turns the Rules-tab correction mode; only flips the option — whether rules actually
     *  changed is answered by {@link #ruleImpact} from the two sets. */
    public synchronized void setRuleCorrectionOnly(boolean on) {
        // The flag is the only state changed here. Nothing in the working set is altered, so base
        // vs work stays as it was.
        ruleCorrectionOnly = on;
        touched();
    }

    /** What the rules facet does to this session, derived from base vs work and the correction
     *  option. */
    public synchronized RuleImpact ruleImpact() {
        // Rule impact is recomputed from both sets on every call; no result is cached.
        return RuleChanges.impact(base, work, ruleCorrectionOnly);
    }

    /** Marks (or unmarks) a broken file for overwrite replacing it on the next save. */
    public synchronized void setReplaceBroken(FileId file, boolean replace) {
        // Flags are kept even for files that are not broken. changes() lists a flag only while the
        // file's base state is BROKEN.
        if (replace) replaceBroken.add(file);
        else replaceBroken.remove(file);
        touched();
    }

    /** The files flagged for corrupt-duplicate-and-replace on the next save. */
    public synchronized Set<FileId> replaceBroken() { return Collections.unmodifiableSet(EnumSet.copyOf(replaceBroken)); }

    // ---------------------------------------------------------------- files, changes, validation

    /** The content files with their loaded state, corrupt-duplicate presence, pending-change flag
     *  and "will be replaced" flag — the Files tab's data. */
    public synchronized List<FileStatus> fileStatus() {
        List<FileStatus> out = new ArrayList<>();
        // Computed once before the loop rather than diffed again per file.
        Set<FileId> changed = DraftDiff.changedFiles(base, work);
        for (FileId f : FileId.values()) {
            // Loaded state and error come from the base, the files as last read or saved, not from
            // the working set.
            ContentSet.FileInfo info = base.info(f);
            out.add(new FileStatus(f, info.state(), info.error(),
                    DraftCommitter.corruptCopy(ctx.dataFolder(), f), changed.contains(f),
                    replaceBroken.contains(f)));
        }
        return out;
    }

    /** The full pending-change list, base vs working, plus an option entry for an active
     *  correction mode and for each broken file flagged for replacement. */
    public synchronized List<Change> changes() {
        List<Change> out = DraftDiff.changes(base, work);
        // The correction-mode entry appears only while the mode is on and a corrections-only save
        // would actually change rules. Turning the mode on with no rule edits lists nothing.
        if (ruleCorrectionOnly && !RuleChanges.impact(base, work, true).changed().isEmpty()) out.add(new Change(Kind.SETTINGS, "rulesOptions", Change.Op.OPTION, "correctionOnly", "", null, null, JumpTarget.settings("rulesOptions", "correctionOnly")));
        
        // The entry's objectId is f.path(); revert() maps it back with FileId.ofPath. Entries
        // follow the EnumSet's declaration order.
        for (FileId f : replaceBroken) if (base.state(f) == ContentSet.FileState.BROKEN) out.add(new Change(Kind.SETTINGS, f.path(), Change.Op.OPTION, "replaceBroken", f.path(), null, null, JumpTarget.file(f)));
        return out;
    }

    /** Number of pending changes — save options are not counted. */
    public synchronized int changeCount() {
        // OPTION entries are excluded. So toggling correction mode or replace-broken alone leaves
        // the count at 0 and hasChanges() false.
        return (int) changes().stream().filter(c -> c.op() != Change.Op.OPTION).count();
    }

    /** Whether the working set has pending changes (save options alone do not count). */
    public synchronized boolean hasChanges() {
        // Calls into other synchronized methods on the same instance; the monitor is reentrant.
        return changeCount() > 0;
    }

    /** The pending-change state of one object. */
    public synchronized Change.Op state(Kind kind, String id) {
        return DraftDiff.state(base, work, kind, id);
    }

    /** The always-current validation list over the working set. */
    public synchronized List<Issue> validate() {
        return ContentValidator.validate(this);
    }

    /** The issues concerning one object. */
    public synchronized List<Issue> validate(Kind kind, String id) {
        // Runs the whole validation and filters it; there is no per-object shortcut.
        return validate().stream().filter(i -> i.concerns(kind, id)).toList();
    }

    /** The subset of {@link #validate()} that blocks a save. */
    public synchronized List<Issue> blockingIssues() {
        return validate().stream().filter(Issue::blocking).toList();
    }

    // ---------------------------------------------------------------- commit / discard

    /** Saves the working set when the editor's access rules grant it. */
    public synchronized CommitResult commit(PlayerRef editor) {
        return commit(editor, false);
    }

    /** {@link #commit(PlayerRef)} plus an explicit overwrite of external on-disk changes — a
     *  screen passes {@code true} only once its admin has confirmed it. */
    public synchronized CommitResult commit(PlayerRef editor, boolean overwriteConflicts) {
        // Rights are derived from the editor on every commit. The mayConsole hint plays no part
        // here.
        InfoAdminAccess.Rules rights = InfoAdminAccess.rules(editor);
        // A null editor is recorded under the name "?".
        return DraftCommitter.commit(this, editor != null ? editor.getUsername() : "?", rights.mayWrite(), rights.mayConsole(), overwriteConflicts);
    }

    /** Asynchronous commit: prepares under the draft lock, writes on the admin IO executor and
     *  finishes on {@code completeOn}. An early result from preparation skips the write. */
    public CompletableFuture<CommitResult> commitAsync(PlayerRef editor, boolean overwriteConflicts,
            Executor completeOn) {
        // Rights are resolved before taking the lock, so the lock covers only preparation.
        InfoAdminAccess.Rules rights = InfoAdminAccess.rules(editor);
        String name = editor != null ? editor.getUsername() : "?";
        Object prepared;
        // Only preparation holds the draft lock. The file writes in run() happen on the IO
        // executor without it, so other screens' calls do not wait on disk IO.
        synchronized (this) {
            prepared = DraftCommitter.prepare(this, name, rights.mayWrite(), rights.mayConsole(), overwriteConflicts);
        }
        // prepare() returns either a finished CommitResult or a Job; an early result means nothing
        // is written.
        if (prepared instanceof CommitResult early) {
            // An early result still completes on completeOn, so callers always observe completion
            // on the same executor.
            return CompletableFuture.supplyAsync(() -> early, completeOn);
        }
        DraftCommitter.Job job = (DraftCommitter.Job) prepared;
        return CompletableFuture.supplyAsync(() -> DraftCommitter.run(job), AdminIo.executor())
                .thenApplyAsync(ran -> DraftCommitter.finish(this, ran), completeOn);
    }

    /** Asynchronous backup load: reads the backup on the admin IO executor and applies it to the
     *  working set on {@code completeOn}. */
    public CompletableFuture<UndoResult> loadBackupAsync(PlayerRef editor, String backupId, Executor completeOn) {
        UndoResult refused;
        synchronized (this) {
            // null means the load may proceed. Any other value is the refusal to report.
            refused = DraftCommitter.checkBackup(this, InfoAdminAccess.mayWrite(editor));
        }
        if (refused != null) {
            return CompletableFuture.supplyAsync(() -> refused, completeOn);
        }
        // Reading the backup does not touch draft state, so it runs unlocked on the IO executor.
        // Applying it takes the draft lock again on completeOn.
        return CompletableFuture.supplyAsync(() -> DraftCommitter.readBackup(ctx, backupId), AdminIo.executor())
                .thenApplyAsync(read -> {
                    UndoResult result;
                    synchronized (this) {
                        result = DraftCommitter.applyBackup(this, read);
                    }
                    return result;
                }, completeOn);
    }

    /** Asynchronous {@link #reloadFromDisk(PlayerRef)}: reloads the live state on the admin IO
     *  executor, then discards the draft on {@code completeOn}. */
    public CompletableFuture<Outcome> reloadFromDiskAsync(PlayerRef editor, Executor completeOn) {
        // Access is checked before any IO. A denial still completes on completeOn.
        if (!InfoAdminAccess.mayWrite(editor)) {
            return CompletableFuture.supplyAsync(() -> Outcome.fail("ihadmin.ops.denied"), completeOn);
        }
        // The IO step yields null on success or a failure Outcome, which the next stage passes
        // through unchanged.
        return CompletableFuture.supplyAsync(() -> {
            try {
                ctx.reloadLive();
                return null;
            } catch (RuntimeException e) {
                // String.valueOf turns a null exception message into "null" instead of failing.
                return Outcome.fail("ihadmin.ops.reload_failed", String.valueOf(e.getMessage()));
            }
        }, AdminIo.executor()).thenApplyAsync(fail -> {
            if (fail != null) {
                return fail;
            }
            // Discard runs only after a successful reload. On failure the draft keeps all its
            // pending changes.
            discard();
            return Outcome.ok(null, "ihadmin.ops.reloaded");
        }, completeOn);
    }

    /** Variant for callers whose console right was already decided; write access is granted. */
    public synchronized CommitResult commit(String adminName, boolean consoleRight, boolean overwriteConflicts) {
        // Write access is passed as true unconditionally; only the console right comes from the
        // caller.
        return DraftCommitter.commit(this, adminName, true, consoleRight, overwriteConflicts);
    }

    /** Abandons all pending changes — reopens from disk. No disk writes. */
    public synchronized void discard() {
        // rebase() sets lastEditAt to 0, and touched() then sets it to now. After a discard,
        // lastEditAt is therefore the discard time, not 0.
        rebase();
        touched();
    }

    /** Drops the pending changes confined to one object, restoring it to the saved base copy. */
    public synchronized void revertObject(Kind kind, String id) {
        DraftDiff.revertObject(base, work, kind, id);
        touched();
    }

    /**
     * Reverts ONE change, leaving every other pending change untouched. An option entry switches
     * its option off (correction mode, or the file's replace-broken flag); any other change goes
     * back to its base value.
     */
    public synchronized void revert(Change change) {
        if (change == null) return;
        if (change.op() == Change.Op.OPTION) {
            // Both option fields are checked independently; an entry naming neither changes no
            // option.
            if ("correctionOnly".equals(change.field())) {
                this.ruleCorrectionOnly = false;
            }
            if ("replaceBroken".equals(change.field())) {
                this.replaceBroken.remove(FileId.ofPath(change.objectId()));
            }
        } else {
            // Only this one change returns to its base value; other changes on the same object
            // stay.
            DraftDiff.revert(base, work, change);
        }
        touched();
    }

    // ---------------------------------------------------------------- backups / reload

    /** Load the newest backup back into the working set (uncommitted). */
    public synchronized UndoResult undoLastCommit(PlayerRef editor) {
        // A null backup id selects the newest backup.
        return DraftCommitter.loadBackup(this, null, InfoAdminAccess.mayWrite(editor));
    }

    /** Load {@code backupId} back into the working set; null = newest. */
    public synchronized UndoResult loadBackup(PlayerRef editor, String backupId) {
        return DraftCommitter.loadBackup(this, backupId, InfoAdminAccess.mayWrite(editor));
    }

    /** Programmatic variant for callers that already enforce access themselves. */
    public synchronized UndoResult loadBackup(String backupId) {
        return DraftCommitter.loadBackup(this, backupId, true);
    }

    /** The backup history. */
    public synchronized List<BackupInfo> backups() {
        return BackupStore.list(ctx.dataFolder());
    }

    /**
     * Reloads the live state from disk and then discards the draft, so it reopens from the files
     * as they are now — picks up files changed on disk outside the panel. Pending changes are lost.
     */
    public synchronized Outcome reloadFromDisk(PlayerRef editor) {
        // Returns the same denial and failure keys as reloadFromDiskAsync.
        if (!InfoAdminAccess.mayWrite(editor)) return Outcome.fail("ihadmin.ops.denied");
        try {
            ctx.reloadLive();
        } catch (RuntimeException e) {
            return Outcome.fail("ihadmin.ops.reload_failed", String.valueOf(e.getMessage()));
        }
        discard();
        return Outcome.ok(null, "ihadmin.ops.reloaded");
    }

    // ---------------------------------------------------------------- browsing

    /** The working set's index-ordered items of one kind (optionally scoped) for list screens. */
    public synchronized List<DraftItem> items(Kind kind, String parentId) {
        // Each item's change state is recomputed against the base, so list rows always reflect the
        // current diff.
        List<DraftItem> raw = Lookup.items(work, kind, parentId);
        List<DraftItem> out = new ArrayList<>(raw.size());
        for (DraftItem i : raw) {
            out.add(new DraftItem(i.kind(), i.id(), i.index(), i.value(),
                    DraftDiff.state(base, work, kind, i.id())));
        }
        return out;
    }

    /** Base items gone from the working set (pending removals), for ✖ tombstone rows. */
    public synchronized List<DraftItem> deleted(Kind kind, String parentId) {
        List<DraftItem> out = new ArrayList<>();
        for (DraftItem i : Lookup.items(base, kind, parentId)) {
            // An id missing from the working set counts as removed. A renamed object therefore
            // also shows a tombstone under its old id.
            if (Lookup.find(work, kind, i.id()) == null) {
                out.add(new DraftItem(i.kind(), i.id(), i.index(), i.value(), Change.Op.REMOVED));
            }
        }
        return out;
    }

    /** The live working object behind one id of a kind, or {@code null}. */
    public synchronized Object find(Kind kind, String id) {
        Lookup.Slot s = Lookup.find(work, kind, id);
        return s != null ? s.value() : null;
    }

    /** Typed working-object access; {@code null} when absent or of another type. */
    public synchronized <T> T find(Kind kind, String id, Class<T> type) {
        Object o = find(kind, id);
        // isInstance is false for null, so an absent object yields null rather than a cast error.
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /** The last-saved object behind one id, or {@code null} when nothing was saved. */
    public synchronized Object saved(Kind kind, String id) {
        Lookup.Slot s = Lookup.find(base, kind, id);
        return s != null ? s.value() : null;
    }

    /** Display label for a reference target (working object, else the saved one). */
    public synchronized String label(Kind kind, String id) {
        Object o = find(kind, id);
        // Falls back to the saved object, so references to a pending removal still get a label.
        if (o == null) o = saved(kind, id);
        return Lookup.label(kind, id, o);
    }

    // ---------------------------------------------------------------- object operations

    public synchronized Outcome create(Kind kind, String parentId) {
        // touched() runs whatever the Outcome. A failed operation still stamps lastEditAt and
        // refreshes the registry entry.
        Outcome o = DraftOps.create(work, kind, parentId);
        touched();
        return o;
    }

    public synchronized Outcome duplicate(Kind kind, String id) {
        Outcome o = DraftOps.duplicate(work, kind, id);
        touched();
        return o;
    }

    public synchronized Outcome delete(Kind kind, String id, boolean removeRefs) {
        Outcome o = DraftOps.delete(work, kind, id, removeRefs);
        touched();
        return o;
    }

    public synchronized Outcome rename(Kind kind, String oldId, String newId, boolean pullRefs) {
        Outcome o = DraftOps.rename(work, kind, oldId, newId, pullRefs);
        touched();
        return o;
    }

    public synchronized Outcome move(Kind kind, String id, int delta) {
        Outcome o = DraftOps.move(work, kind, id, delta);
        touched();
        return o;
    }

    /** What references an object, over the working set. */
    public synchronized List<Reference> references(Kind kind, String id) {
        return ReferenceFinder.find(work, kind, id);
    }

    // ---------------------------------------------------------------- texts

    /** The working text of a field ({@code null} language = the plain text); null when the object
     *  is gone. */
    public synchronized String text(Kind kind, String id, String field, String lang) {
        Object o = find(kind, id);
        if (o == null) return null;
        // A null lang reads the plain field; any other value reads that language's translation.
        return lang == null ? TextAccess.plain(o, field) : Texts.get(TextAccess.i18n(o), field, lang);
    }

    /** Sets one language of a field ({@code null} language = the plain text). */
    public synchronized void setText(Kind kind, String id, String field, String lang, String value) {
        Object o = find(kind, id);
        // An object that is gone makes this a no-op, with no edit stamp.
        if (o == null) return;
        if (lang == null) {
            TextAccess.setPlain(o, field, value);
        } else {
            TextAccess.setI18n(o, Texts.set(TextAccess.i18n(o), field, lang, value));
        }
        touched();
    }

    /** The text shown for a language, with fallback to the server language and the plain text;
     *  empty when nothing applies. */
    public synchronized String shownText(Kind kind, String id, String field, String lang) {
        Object o = find(kind, id);
        // Empty rather than null, so callers can render the value directly.
        if (o == null) return "";
        String shown = Texts.shown(TextAccess.i18n(o), field, TextAccess.plain(o, field),
                lang, ctx.serverLanguage());
        return shown != null ? shown : "";
    }

    /**
     * The translation status of one field in one language, comparing the working object against
     * its saved copy (or against itself when nothing was saved). {@code MISSING} when the object
     * is gone.
     */
    public synchronized Texts.Status textStatus(Kind kind, String id, String field, String lang) {
        Object o = find(kind, id);
        if (o == null) return Texts.Status.MISSING;
        Object s = saved(kind, id);
        // With no saved copy, the comparison uses a null saved translation map and the object's
        // own plain text as the saved plain text.
        return Texts.status(TextAccess.i18n(o), field, lang, TextAccess.plain(o, field),
                s != null ? TextAccess.i18n(s) : null, s != null ? TextAccess.plain(s, field) : TextAccess.plain(o, field));
    }

    /** Clears all of a field's translations. */
    public synchronized void removeTranslations(Kind kind, String id, String field) {
        Object o = find(kind, id);
        if (o == null) return;
        TextAccess.setI18n(o, Texts.removeField(TextAccess.i18n(o), field));
        touched();
    }

    // ---------------------------------------------------------------- join message

    /**
     * The working join-message lines for one language; {@code lang} {@code null} = the untagged
     * plain fallback lines. Empty when unset.
     */
    public synchronized List<String> joinLines(String lang) {
        InfoHubConfig.JoinMessageConfig join = work.main().joinMessage;
        if (lang == null) {
            // Returns copies, so callers cannot change the working lists without going through
            // setJoinLines.
            return join.message != null ? List.copyOf(join.message) : List.of();
        }
        List<String> lines = join.i18n != null ? join.i18n.get(lang) : null;
        return lines != null ? List.copyOf(lines) : List.of();
    }

    /**
     * Sets the working join-message lines for one language; {@code lang} {@code null} rewrites the
     * untagged plain fallback lines instead. A null/empty list REMOVES that language so it falls
     * back to the plain lines.
     */
    public synchronized void setJoinLines(String lang, List<String> lines) {
        InfoHubConfig.JoinMessageConfig join = work.main().joinMessage;
        if (lang == null) {
            // For the plain lines, null becomes an empty list rather than a removal.
            join.message = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
        } else {
            // Builds a new map instead of mutating the existing one, then assigns it back.
            Map<String, List<String>> map = join.i18n != null
                    ? new LinkedHashMap<>(join.i18n) : new LinkedHashMap<>();
            if (lines == null || lines.isEmpty()) {
                map.remove(lang);
            } else {
                map.put(lang, new ArrayList<>(lines));
            }
            // An emptied map is stored as null, the same as when no translation was ever set.
            join.i18n = map.isEmpty() ? null : map;
        }
        touched();
    }

    // ---------------------------------------------------------------- internals

    /** (Re)opens from disk: fresh base + an independent working copy; all save options and input
     *  errors cleared. */
    synchronized void rebase() {
        // The load goes through AdminSaveLock, serialising it with any other work that takes that
        // lock.
        base = AdminSaveLock.call(() -> ContentSet.load(ctx.dataFolder()));
        // The working set must be an independent copy. Edits that reached the base would vanish
        // from change tracking.
        work = base.copy();
        ruleCorrectionOnly = false;
        replaceBroken.clear();
        inputErrors.clear();
        startedAt = System.currentTimeMillis();
        // 0 marks "no edits since (re)base".
        lastEditAt = 0L;
    }

    /** Post-commit rebase: the saved set becomes the base and a copy of it the working set; save
     *  options and input errors are cleared. */
    synchronized void rebaseTo(ContentSet saved) {
        // The saved set becomes the base by reference; only the working set is a copy.
        base = saved;
        work = saved.copy();
        ruleCorrectionOnly = false;
        replaceBroken.clear();
        inputErrors.clear();
        startedAt = System.currentTimeMillis();
        lastEditAt = 0L;
    }

    synchronized void replaceWork(ContentSet next) {
        // Swaps the whole working set, as when a backup is loaded; the base is kept, so the loaded
        // content shows up as pending changes.
        work = next;
        touched();
    }

    synchronized void touched() {
        lastEditAt = System.currentTimeMillis();
        // Refreshes the registry TTL. It does nothing if the entry was already dropped or
        // replaced.
        InfoDraftRegistry.touch(owner);
    }
}
