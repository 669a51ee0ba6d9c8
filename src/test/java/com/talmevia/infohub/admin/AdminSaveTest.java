/*
 * Drives the admin draft's save path end to end against a temporary data folder: plain saves,
 * conflicts with edits made on disk, forced saves, rollback after a failed write or reload, undo
 * from the newest backup, and files that stop parsing. Before each test, every FileId's default is
 * written to disk, the draft registry gets a context that counts reloads, and the admin's draft is
 * opened. After each test, the context is cleared. Each test edits the draft's working set,
 * commits with a direct executor, and then checks the CommitResult against the files on disk, the
 * backups folder, the reload count and the draft's change flag.
 */
package com.talmevia.infohub.admin;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.talmevia.infohub.config.JsonStore;
import com.talmevia.infohub.config.RulesConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static com.talmevia.infohub.admin.CommitResult.Status.*;
import static org.junit.jupiter.api.Assertions.*;

/** The admin window's save jobs, through the draft and committer as AdminShell and GeneralTab drive them. */
class AdminSaveTest {

    /**
     * JUnit gives each test a fresh folder. Ctx reads this field only when dataFolder is called,
     * so the injection happening after the fields are built does no harm.
     */
    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance per method by default, so the reload counter and failure
     * switch start at zero in every test.
     */
    private final Ctx ctx = new Ctx();
    /**
     * The first permission set holds InfoAdminAccess.ADMIN. The random UUID is the key the
     * registry files this admin's draft under.
     */
    private final PlayerRef admin = new PlayerRef(UUID.randomUUID(), "alice", "en-US",
            Set.of(InfoAdminAccess.ADMIN), Set.of(), null);
    private InfoDraft draft;

    /** The context the registry hands every draft; reloads are counted and can be made to fail. */
    private final class Ctx implements AdminContext {
        /**
         * The counter goes up before the failure check, so a reload made to fail is still counted.
         */
        int reloads;
        boolean failReload;

        @Override public Path dataFolder() { return dir; }
        @Override public String serverLanguage() { return "en-US"; }
        @Override public ValidationEnv env() { return ValidationEnv.permissive(); }
        @Override public void reloadLive() {
            reloads++;
            if (failReload) throw new IllegalStateException("reload failed");
        }
        @Override public void acceptRuleCorrections(RulesConfig rules, Set<String> keys) {}
    }

    @BeforeEach
    void open() {
        // Every file starts from its default, so later assertions can rely on known content, such
        // as the default server name "My Server".
        for (FileId f : FileId.values()) JsonStore.write(dir.resolve(f.path()), f.newDefault(), f.type(), null);
        InfoDraftRegistry.setContext(ctx);
        draft = InfoDraftRegistry.of(admin.getUuid());
    }

    @AfterEach
    void close() {
        // The registry's context is static, so clearing it keeps this test's folder and counter
        // from reaching the next test.
        InfoDraftRegistry.setContext(null);
    }

    /** ih:save (force = ih:saveforce), completing on the calling thread. */
    private CommitResult save(boolean force) {
        // Runnable::run runs the commit on this thread, so join returns a result that is already
        // complete.
        return draft.commitAsync(admin, force, Runnable::run).join();
    }

    /** A field edit as a tab makes it: mutate the working set, then mark the draft edited. */
    private void rename(String name) {
        draft.working().serverInfo().server.name = name;
        draft.markEdited();
    }

    private String read(FileId f) throws Exception {
        return Files.readString(dir.resolve(f.path()));
    }

    private String diskName() {
        // Reads through a fresh ContentSet.load, not the draft, so the result is what is actually
        // on disk.
        return ContentSet.load(dir).serverInfo().server.name;
    }

    @Test
    void saveWritesTheFileAndBacksUpTheOldOne() throws Exception {
        // Captured before the edit so the backup can be compared with the pre-save text exactly.
        String before = read(FileId.SERVERINFO);
        rename("Talmevia");
        CommitResult r = save(false);

        assertEquals(SAVED, r.status());
        // Only serverinfo was edited, so it is the only path reported as written.
        assertEquals(List.of(FileId.SERVERINFO.path()), r.writtenFiles());
        assertEquals("Talmevia", diskName());
        // The backup copy sits under backups/<backupId>/files/<relative path> and holds the text
        // from before the save.
        assertEquals(before, Files.readString(dir.resolve("backups").resolve(r.backupId())
                .resolve("files").resolve(FileId.SERVERINFO.path())));
        assertEquals(1, ctx.reloads);
        // A successful save leaves the draft with no pending changes, so a second save would have
        // nothing to write.
        assertFalse(draft.hasChanges());
    }

    @Test
    void changeOnDiskSinceTheDraftIsAConflictUntilForced() throws Exception {
        rename("Mine");
        // A second writer changes the same file after the draft was opened, touching the name the
        // admin also edited and a description the admin left alone.
        var theirs = ContentSet.load(dir).serverInfo();
        theirs.server.name = "Theirs";
        theirs.server.description = "Kept";
        JsonStore.write(dir.resolve(FileId.SERVERINFO.path()), theirs, FileId.SERVERINFO.type(), null);

        CommitResult r = save(false);
        assertEquals(CONFLICT, r.status());
        assertEquals(1, r.conflicts().size());
        // A conflict writes nothing and makes no backup, so the other writer's name stays on disk.
        assertEquals("Theirs", diskName());
        assertTrue(BackupStore.list(dir).isEmpty());

        // Forcing pushes through the same conflict without any new edit to the draft.
        assertEquals(SAVED, save(true).status());
        var saved = ContentSet.load(dir).serverInfo().server;
        assertEquals("Mine", saved.name);
        assertEquals("Kept", saved.description); // untouched by the admin: their change survives
    }

    @Test
    void failedWriteOrReloadRollsBackFromTheBackup() throws Exception {
        String main = read(FileId.MAIN);
        // Two files are now dirty. The main config is written before serverinfo, so the failure
        // below comes after one file has already changed.
        draft.working().main().infoItem.hotbarSlot = 3;
        rename("Lost");
        // config.json is written first; serverinfo.json cannot be, as its temp file is taken by a folder.
        Path blocker = Files.createDirectories(dir.resolve(FileId.SERVERINFO.path() + ".tmp/x"));

        CommitResult r = save(false);
        assertEquals(FAILED, r.status());
        assertEquals("ihadmin.commit.write_failed", r.key());
        // The main config was written and then restored from the backup, and that backup is not
        // kept as an undo point afterwards.
        assertEquals(main, read(FileId.MAIN));
        assertTrue(BackupStore.list(dir).isEmpty());
        // The draft keeps its edits, so the same save can be tried again once the blocker is gone.
        assertTrue(draft.hasChanges());

        // Both the inner folder and its parent must go before the temp path is free, so this retry
        // reaches the reload step.
        Files.delete(blocker);
        Files.delete(blocker.getParent());
        ctx.failReload = true;
        r = save(false);
        assertEquals("ihadmin.commit.reload_failed", r.key());
        // A failed reload restores every file written in this commit, so both the main config and
        // the server name are back to their defaults.
        assertEquals(main, read(FileId.MAIN));
        assertEquals("My Server", diskName());
    }

    @Test
    void undoLoadsTheLastBackupIntoTheDraftAndSavingRestoresIt() {
        rename("Oops");
        assertEquals(SAVED, save(false).status());

        rename("Pending");
        // Undo is refused while the draft holds an unsaved edit, and that edit is then thrown
        // away.
        assertEquals("ihadmin.undo.draft_open", draft.loadBackupAsync(admin, null, Runnable::run).join().key());
        draft.discard();

        // A null backup id loads the newest backup, which is the state before the first save, so
        // the working name returns to the default.
        UndoResult u = draft.loadBackupAsync(admin, null, Runnable::run).join();
        assertTrue(u.ok());
        assertEquals("My Server", draft.working().serverInfo().server.name);
        assertEquals(SAVED, save(false).status());
        assertEquals("My Server", diskName());
    }

    @Test
    void brokenFileIsReportedNotOverwritten() throws Exception {
        String broken = "{ \"server\": ";
        rename("X");
        // The file stops parsing after the draft was opened, so the draft still holds the content
        // it parsed earlier.
        Files.writeString(dir.resolve(FileId.SERVERINFO.path()), broken); // breaks while the draft is open

        CommitResult r = save(false);
        // The commit reports the broken file and writes nothing, so the broken text survives.
        assertEquals("ihadmin.commit.broken_file", r.key());
        assertEquals(broken, read(FileId.SERVERINFO));

        // Discarding rebuilds the draft from disk as it is now, including the file that no longer
        // parses.
        draft.discard(); // reopened on the broken file
        rename("X");
        r = save(false);
        // On a draft opened over a broken file, validation blocks the save before any write or
        // backup takes place.
        assertEquals(BLOCKED, r.status());
        assertEquals("ihadmin.issue.file_broken", r.issues().getFirst().key());
        assertEquals(broken, read(FileId.SERVERINFO));
        assertTrue(BackupStore.list(dir).isEmpty());
    }
}
