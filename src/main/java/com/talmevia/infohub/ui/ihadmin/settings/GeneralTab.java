/*
 * Renders the general settings tab and handles its actions: language choice, two permission node
 * fields, a read-only access summary, the content file list with per-file replace marks, and
 * backup, undo and reload-from-disk controls. render reads the working config via work(c) and the
 * saved config via saved(c), so each control can mark a difference, and fills a fixed number of UI
 * slots from the draft's file and backup lists. act edits work(c).main() and calls edited(c), or
 * starts a two-step flow. In that flow the first action opens c.confirm bound to a second action
 * ("replaceok:", "loadok:", "undook", "reloadok"), and the second action does the work. Row
 * actions carry a FileId ordinal or a backup list index, which act resolves again against the
 * current lists when the click arrives.
 */
package com.talmevia.infohub.ui.ihadmin.settings;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.BackupInfo;
import com.talmevia.infohub.admin.ContentSet.FileState;
import com.talmevia.infohub.admin.FileId;
import com.talmevia.infohub.admin.FileStatus;
import com.talmevia.infohub.admin.InfoAdminAccess;
import com.talmevia.infohub.admin.UndoResult;
import com.talmevia.infohub.config.InfoHubConfig.MainConfig;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Bind;
import com.talmevia.infohub.ui.ihadmin.IhUi;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.SetUi;
import com.talmevia.infohub.ui.ihadmin.Tone;
import com.talmevia.infohub.webeditor.CoreBridge;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

/**
 * Einstellungen / Allgemein — die Bereichsseite gliedert sich so:
 *
 * <ol>
 *   <li><b>Sprache des Inhalts</b> — mit KS-Einstellungen ein Button dorthin, ohne KS eine
 *       Chip-Liste pro Inhaltssprache.</li>
 *   <li><b>Berechtigungen</b> — Felder fuer die Rechteknoten zum Neuladen und zum Umgehen des
 *       Befehlsfilters.</li>
 *   <li><b>Dein Zugriff</b> — welche Rechte der Betrachter im Admin-Bereich hat (nur Anzeige).</li>
 *   <li><b>Content-Dateien</b> — die Objektdateien mit Status; beschaedigte Dateien lassen sich
 *       dateiweise ersetzen.</li>
 *   <li><b>Sicherung &amp; Rueckgaengig</b> — Liste der Sicherungen zum Laden, Rueckgaengig und
 *       Neuladen von der Platte.</li>
 * </ol>
 */
public final class GeneralTab extends SettingsTab {

    static final String DOC = "Pages/InfoHub/Admin/IhGeneral.ui";
    /**
     * Section keys shared by subOf, locate's focus and the section() calls in renderFiles and
     * renderBackups, so these must stay in step.
     */
    static final String FILES = "files";
    static final String BACKUPS = "backups";

    /**
     * Number of file row slots in the UI document; files past the eighth are not drawn, although
     * navCount still counts them.
     */
    private static final int FILE_ROWS = 8;
    /**
     * Number of backup row slots; the index i bound as "load:i" points into the same list that
     * backup(c, i) reads.
     */
    private static final int BACKUP_ROWS = 5;
    /**
     * Day and month without a year, followed by a 24-hour time; when() applies it in the server's
     * default time zone.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM. HH:mm");

    // Mindestbreite der Schaltflaechen und Breite des Wer-Texts in den Sicherungszeilen.
    private static final int BUTTON_MIN = 160;
    private static final int BACKUP_TEXT = 260;

    @Override
    public String id() {
        // Every Bind.action in this class targets this id, so renaming it changes the address of
        // all the tab's buttons and fields.
        return "general";
    }

    @Override
    protected String prefix() {
        // The selectors written in render all start with "#Gn", matching this prefix.
        return "Gn";
    }

    @Override
    protected String document() {
        return DOC;
    }

    @Override
    protected int subOf(String key) {
        // A null key is rejected before FileId.ofPath is called.
        if (key == null) {
            return -1;
        }
        if (FILES.equals(key) || BACKUPS.equals(key) || "main".equals(key) || "permissions".equals(key)) {
            return 0;           // gehoeren alle zum ungeteilten Allgemein-Reiter
        }
        // Any key that parses as a content file path also maps to the single sub-tab 0; every
        // other key gives -1.
        return FileId.ofPath(key) != null ? 0 : -1;
    }

    @Override
    protected boolean locate(String key) {
        // Only when the base class accepts the key and the key is a file path is the focus moved
        // to the files section; other accepted keys keep whatever focus super.locate set.
        boolean ok = super.locate(key);
        // Ein Dateipfad fokussiert den Bereich "Content-Dateien".
        if (ok && FileId.ofPath(key) != null) {
            focus = FILES;
        }
        return ok;
    }

    /** {@code !N}, wenn N Content-Dateien beschaedigt sind. */
    @Override
    public String navCount(AdminCtx c) {
        // Counts over the whole file status list, not only the drawn rows; for example two broken
        // files give "!2", and none gives an empty string.
        int broken = 0;
        for (FileStatus f : c.draft().fileStatus()) {
            if (f.state() == FileState.BROKEN) {
                broken++;
            }
        }
        return broken > 0 ? "!" + broken : "";
    }

    // ---------- Eingaben & Aktionen ----------

    @Override
    protected boolean act(String action, String value, AdminCtx c) {
        // Fetched once before dispatch; the "lang:" branch and the "in:" cases write into it.
        // Prefixed actions are tested before the switch because they carry a payload after the
        // colon.
        MainConfig m = work(c).main();
        if (action.startsWith("lang:")) {
            String lang = action.substring("lang:".length());
            // A language that is no longer among the content languages is refused without any
            // edit, and false is returned.
            if (!c.contentLanguages().contains(lang)) {
                return false;
            }
            m.language = lang;
            edited(c);
            return true;
        }
        if (action.startsWith("replace:")) {
            // fileAt bounds-checks the parsed number, so an out-of-range ordinal yields null and
            // the action returns false.
            FileId f = fileAt(parse(action.substring("replace:".length())));
            if (f == null) {
                return false;
            }
            // Toggle: an unmarked file asks first and is marked only through
            // "replaceok:<ordinal>"; an already marked file is unmarked at once.
            boolean now = c.draft().replaceBroken().contains(f);
            if (!now) {                         // Bestaetigung nur fuers Anhaken, Zuruecknehmen ist frei
                c.confirm(c.t("ihadmin.set.general.replace.title"),
                        c.t("ihadmin.set.general.replace.ask", f.path()),
                        c.t("ihadmin.set.general.replace.ok"), Bind.action(id(), "replaceok:" + f.ordinal()), true);
            } else {
                c.draft().setReplaceBroken(f, false);
            }
            return true;
        }
        if (action.startsWith("replaceok:")) {
            // The ordinal is resolved again; an invalid one leaves the draft untouched, but the
            // action still counts as handled.
            FileId f = fileAt(parse(action.substring("replaceok:".length())));
            if (f != null) {
                c.draft().setReplaceBroken(f, true);
            }
            return true;
        }
        if (action.startsWith("load:")) {
            // The index comes from renderBackups' row number and is checked against the current
            // backup list; an out-of-range index returns false.
            BackupInfo b = backup(c, parse(action.substring("load:".length())));
            if (b == null) {
                return false;
            }
            // writeAllowed has already posted the reason, so true is returned to show the action
            // was handled.
            if (!writeAllowed(c)) {               // ohne Schreibrecht nur die Statusmeldung
                return true;
            }
            // Laden nur ueber den Bestaetigungsdialog.
            c.confirm(c.t("ihadmin.set.general.load.title"),
                    c.t("ihadmin.set.general.load.ask", when(b.createdAt()), b.admin()),
                    c.t("ihadmin.set.general.load.ok"),
                    Bind.action(id(), "loadok:" + b.id()), false);
            return true;
        }
        if (action.startsWith("loadok:")) {
            // Write permission is checked again here, because the confirm step runs as a separate
            // action.
            if (!writeAllowed(c)) {
                return true;
            }
            String backupId = action.substring("loadok:".length());
            // The backup id from the action string is passed unchanged to loadBackupAsync; the
            // result is reported through undone.
            c.runAsync("ihadmin.status.loading_backup", ex -> c.draft().loadBackupAsync(c.playerRef(), backupId, ex),
                    r -> undone(c, r));
            return true;
        }
        // Cases that do not return fall through to the final return true.
        switch (action) {
            case "ks" -> {
                // If the core settings could not be opened, a warning is shown and true is
                // returned; when they did open, this returns false.
                if (!CoreBridge.openKsSettings(c.player(), c.playerRef(), c.ref(), c.store(), "language")) {
                    c.status(c.t("ihadmin.set.general.lang.no_core"), Tone.WARN);
                    return true;
                }
                return false;
            }
            case "in:reload" -> {
                // Whitespace-only input stores null, and any other input is trimmed, so "  node "
                // is saved as "node".
                m.permissions.adminReload = blankToNull(value);
                edited(c);
            }
            case "in:bypass" -> {
                m.permissions.bypassCommandFilter = blankToNull(value);
                edited(c);
            }
            case "undo" -> {                        // Rueckgaengig = explizit nachgefragt
                if (!writeAllowed(c)) {
                    return true;
                }
                // With unsaved draft changes, undo stops at a warning and no confirmation is
                // shown.
                if (c.draft().hasChanges()) {
                    // Mit offenem Entwurf kein Rueckgaengig, nur ein Hinweis.
                    c.status(c.t("ihadmin.set.general.undo.draft_open"), Tone.WARN);
                    return true;
                }
                c.confirm(c.t("ihadmin.set.general.undo.title"), c.t("ihadmin.set.general.undo.ask"),
                        c.t("ihadmin.set.general.undo.ok"), Bind.action(id(), "undook"), false);
            }
            case "undook" -> {
                if (!writeAllowed(c)) {
                    return true;
                }
                c.runAsync("ihadmin.status.loading_backup",
                        ex -> c.draft().loadBackupAsync(c.playerRef(), null, ex), r -> undone(c, r));
            }
            case "reload" -> {
                if (!writeAllowed(c)) {
                    return true;
                }
                // Mit offenem Entwurf nennt die Rueckfrage die Zahl der Aenderungen.
                int n = c.draft().changeCount();
                c.confirm(c.t("ihadmin.set.general.reload.title"),
                        n > 0 ? c.t("ihadmin.set.general.reload.ask_draft", n)
                                : c.t("ihadmin.set.general.reload.ask"),
                        c.t("ihadmin.set.general.reload.ok"), Bind.action(id(), "reloadok"), n > 0);
            }
            case "reloadok" -> {
                if (!writeAllowed(c)) {
                    return true;
                }
                // Das Lesen der Dateien laeuft asynchron.
                c.runAsync("ihadmin.status.reloading", ex -> c.draft().reloadFromDiskAsync(c.playerRef(), ex),
                        o -> c.status(c.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared by "loadok:" and "undook": success shows in gold, failure as BAD.
     */
    private static void undone(AdminCtx c, UndoResult r) {
        c.status(c.t(r.key(), r.args()), r.ok() ? Tone.GOLD : Tone.BAD);
    }

    /**
     * Prueft das Schreibrecht; ohne Recht meldet es in der Statuszeile, ob der Betrachter nur
     * Showcase-Besucher ist oder kein Schreibrecht hat.
     */
    private static boolean writeAllowed(AdminCtx c) {
        // Without write access, a showcase visitor gets the view-only message and everyone else
        // gets the no-write message; callers then return true.
        if (c.mayWrite()) {
            return true;
        }
        c.status(c.t(InfoAdminAccess.isShowcaseVisitor(c.playerRef()) ? "ihadmin.status.view_only"
                : "ihadmin.status.no_write"), Tone.BAD);
        return false;
    }

    // ---------- Zeichnen ----------

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean push) {
        // m holds the working values and s the saved ones; the sections compare the two to show
        // change markers, and push is forwarded to the permission fields.
        MainConfig m = work(c).main();
        MainConfig s = saved(c).main();
        head(ui, ev, c);
        renderLanguage(ui, ev, c, m, s);
        renderPermissions(ui, ev, c, m, s, push);
        renderAccess(ui, c);
        renderFiles(ui, ev, c);
        renderBackups(ui, ev, c);
    }

    private void renderLanguage(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, MainConfig m, MainConfig s) {
        section(ui, c, "Lang", "ihadmin.set.general.sec.lang", "main", false);
        // With core settings available, the tab shows a link there and returns early; the chip
        // container is hidden, so the chip slots are left as they were.
        boolean core = CoreBridge.hasKsSettings();
        String current = c.languageName(c.serverLanguage());
        ui.set("#GnLangText.Text", core
                ? c.t("ihadmin.set.general.lang.core", current)
                : c.t("ihadmin.set.general.lang.local"));
        ui.set("#GnLangCore.Visible", core);
        ui.set("#GnLangPills.Visible", !core);
        if (core) {
            SetUi.link(ui, ev, "#GnLangKs", c.t("ihadmin.set.general.lang.open"),
                    Bind.action(id(), "ks"));
            return;
        }
        List<String> langs = c.contentLanguages();
        // Fixed nine chip slots; unused slots are hidden and languages past the ninth get no chip.
        // A chip is marked selected when it matches m.language, ignoring case.
        for (int i = 0; i < 9; i++) {                       // bis 9 Sprachchips
            String sel = "#GnLang" + i;
            boolean show = i < langs.size();
            ui.set(sel + ".Visible", show);
            if (show) {
                String l = langs.get(i);
                IhUi.slot(ui, sel, LangChips.code(l), l.equalsIgnoreCase(m.language), 40);
                Bind.click(ev, sel + " #P", Bind.action(id(), "lang:" + l));
            }
        }
        // The change marker compares working and saved language with Objects.equals, so null on
        // both sides counts as unchanged.
        ui.set("#GnLangCd.Visible", !Objects.equals(m.language, s.language));
    }

    private void renderPermissions(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c,
                                   MainConfig m, MainConfig s, boolean push) {
        section(ui, c, "Perm", "ihadmin.set.general.sec.perm", "permissions", false);
        // Each field gets its working value, a fixed node string, a changed flag from comparing
        // working and saved values, and an issue text from issueText for its config path.
        SetUi.field(ui, ev, "#GnReload", c.t("ihadmin.set.general.perm.reload"),
                c.t("ihadmin.set.general.perm.legacy"), m.permissions.adminReload,
                "infohub.admin.reload",
                !Objects.equals(m.permissions.adminReload, s.permissions.adminReload),
                issueText(c, "permissions", "adminReload"), push, Bind.action(id(), "in:reload"));
        ui.set("#GnReloadNote.Text", c.t("ihadmin.set.general.perm.reload_note", "ks.info.admin"));
        SetUi.field(ui, ev, "#GnBypass", c.t("ihadmin.set.general.perm.bypass"),
                null, m.permissions.bypassCommandFilter, "infohub.bypass.commandfilter",
                !Objects.equals(m.permissions.bypassCommandFilter, s.permissions.bypassCommandFilter),
                issueText(c, "permissions", "bypassCommandFilter"), push, Bind.action(id(), "in:bypass"));
        ui.set("#GnBypassNote.Text", c.t("ihadmin.set.general.perm.bypass_note"));
    }

    private void renderAccess(UICommandBuilder ui, AdminCtx c) {
        section(ui, c, "Access", "ihadmin.set.general.sec.access", null, true);
        // Row 0 is admin, row 1 is console and row 2 is the showcase visitor row.
        boolean admin = c.mayAdmin();
        boolean console = c.mayConsole();
        boolean visitor = InfoAdminAccess.isShowcaseVisitor(c.playerRef());
        access(ui, c, 0, admin, "ks.info.admin | infohub.admin", "ihadmin.set.general.access.admin");
        access(ui, c, 1, console, "ks.core.admin.dialog.console", "ihadmin.set.general.access.console");
        // Die Besucherzeile erscheint nur fuer Showcase-Besucher.
        ui.set("#GnAcc2.Visible", visitor);
        if (visitor) {
            // The visitor row always shows "no", and its node text is translated, while rows 0 and
            // 1 show literal node strings.
            access(ui, c, 2, false, c.t("ihadmin.set.general.access.showcase_node"),
                    "ihadmin.set.general.access.showcase");
        }
    }

    /**
     * Fills slot #GnAcc<i>; the "yes" and "no" colour pairs are the same pairs renderFiles uses
     * for OK and MISSING chips.
     */
    private static void access(UICommandBuilder ui, AdminCtx c, int i, boolean has, String node, String textKey) {
        String p = "#GnAcc" + i;
        SetUi.chip(ui, p + "Chip", c.t(has ? "ihadmin.set.general.access.yes" : "ihadmin.set.general.access.no"),
                has ? "#43c98bff" : "#938f86ff", has ? "#24513cff" : "#2a3240ff");
        ui.set(p + "Node.Text", node);
        ui.set(p + "Text.Text", c.t(textKey));
    }

    private void renderFiles(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        section(ui, c, "Files", "ihadmin.set.general.sec.files", FILES, true);
        List<FileStatus> files = c.draft().fileStatus();
        for (int i = 0; i < FILE_ROWS; i++) {
            String p = "#GnF" + i;
            // Rows past the end of the list are hidden and skipped.
            FileStatus f = i < files.size() ? files.get(i) : null;
            ui.set(p + ".Visible", f != null);
            if (f == null) {
                continue;
            }
            ui.set(p + "Path.Text", f.file().path());
            ui.set(p + "Dot.Visible", f.changedInDraft());
            switch (f.state()) {
                case OK -> SetUi.chip(ui, p + "State", c.t("ihadmin.set.general.file.ok"),
                        "#43c98bff", "#24513cff");
                case MISSING -> SetUi.chip(ui, p + "State", c.t("ihadmin.set.general.file.missing"),
                        "#938f86ff", "#2a3240ff");
                case BROKEN -> SetUi.chip(ui, p + "State",
                        c.t(f.replaceBroken() ? "ihadmin.set.general.file.replace"
                                : "ihadmin.set.general.file.broken"),
                        "#f18da0ff", "#9a3346ff");
                // Any other state leaves the chip as it was drawn before.
                default -> {
                }
            }
            // Fehlertext bzw. Hinweis in der Zeile unter dem Pfad.
            boolean broken = f.state() == FileState.BROKEN;
            // For a broken file the note is the error, cut to 80 characters, plus the corrupt-copy
            // text when there is one. A missing file gets a hint. OK files get an empty note,
            // which hides the line.
            String note = broken
                    ? c.t("ihadmin.set.general.file.broken_note", IhUi.ellipsis(IhUi.nz(f.error()), 80))
                      + (f.corruptCopy() != null ? " " + c.t("ihadmin.set.general.file.copy", f.corruptCopy()) : "")
                    : f.state() == FileState.MISSING ? c.t("ihadmin.set.general.file.missing_note") : "";
            ui.set(p + "Note.Visible", !note.isEmpty());
            ui.set(p + "Note.Text", note);
            ui.set(p + "Note.Style.TextColor", broken ? "#f18da0ff" : "#5f6470ff");
            // Der Ersetzen-Knopf nur bei beschaedigten Dateien.
            ui.set(p + "Fix.Visible", broken);
            if (broken) {
                SetUi.link(ui, ev, p + "Replace",
                        c.t(f.replaceBroken() ? "ihadmin.set.general.file.keep"
                                : "ihadmin.set.general.file.replace_btn"),
                        Bind.action(id(), "replace:" + f.file().ordinal()));
            }
        }
    }

    /**
     * Sicherung &amp; Rueckgaengig: die Liste der Sicherungen, je mit Wann, Wer und Umfang und einem
     * eigenen Lade-Knopf. Der Wer-Text wird auf {@link #BACKUP_TEXT} gekuerzt.
     */
    private void renderBackups(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c) {
        section(ui, c, "Backups", "ihadmin.set.general.sec.backups", BACKUPS, true);
        ui.set("#GnBackupHint.Text", c.t("ihadmin.set.general.backups.hint"));
        List<BackupInfo> list = c.draft().backups();
        // Read once; without write access the load, undo and reload links are given a null action.
        boolean write = c.mayWrite();
        for (int i = 0; i < BACKUP_ROWS; i++) {
            String p = "#GnB" + i;
            BackupInfo b = i < list.size() ? list.get(i) : null;
            ui.set(p + ".Visible", b != null);
            if (b != null) {
                ui.set(p + "When.Text", when(b.createdAt()));
                String who = c.t("ihadmin.set.general.backups.who",
                        IhUi.nz(b.admin()), b.changes(), b.files().size());
                // The who text is fitted to BACKUP_TEXT using text width measured at size 11.
                ui.set(p + "Who.Text", BookModel.fitWidth(who, BACKUP_TEXT, s -> BookModel.textWidth(s, 11)));
                SetUi.link(ui, ev, p + "Load", c.t("ihadmin.set.general.backups.load"),
                        write ? Bind.action(id(), "load:" + i) : null);
            }
        }
        ui.set("#GnBackupNone.Visible", list.isEmpty());
        if (list.isEmpty()) {
            ui.set("#GnBackupNone.Text", c.t("ihadmin.set.general.backups.none"));
        }
        String undo = c.t("ihadmin.set.general.undo.button");
        // Undo needs write access and at least one backup, while reload from disk needs only write
        // access; both buttons are at least BUTTON_MIN wide and 28 high.
        SetUi.link(ui, ev, "#GnUndo", undo, write && !list.isEmpty() ? Bind.action(id(), "undo") : null,
                IhUi.buttonWidth(undo, BUTTON_MIN), 28);
        String reload = c.t("ihadmin.set.general.reload.button");
        SetUi.link(ui, ev, "#GnReloadDisk", reload, write ? Bind.action(id(), "reload") : null,
                IhUi.buttonWidth(reload, BUTTON_MIN), 28);
        ui.set("#GnReloadDiskNote.Text", c.t("ihadmin.set.general.reload.note"));
    }

    // ---------- Helfer ----------

    private static FileId fileAt(int ordinal) {
        FileId[] all = FileId.values();
        // Negative or too-large ordinals give null instead of throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }

    private static BackupInfo backup(AdminCtx c, int i) {
        List<BackupInfo> list = c.draft().backups();
        // Same bounds rule as fileAt, applied to the draft's current backup list.
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    private static String when(long millis) {
        return WHEN.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
