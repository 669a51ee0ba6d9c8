package com.talmevia.infohub.ui.ihadmin.content;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Issue;
import com.talmevia.infohub.admin.JumpTarget;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.admin.Outcome;
import com.talmevia.infohub.admin.Severity;
import com.talmevia.infohub.ui.book.Ui;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.AdminTab;
import com.talmevia.infohub.ui.ihadmin.LangChips;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The base of every Content tab: a list board on the left (a marked, filterable,
 * searchable list), the form for the selected object on the right, and the picker and
 * refs modals. A subclass supplies its title, rows, form, and optionally header buttons,
 * a context card and list filters.
 */
public abstract class ContentTab implements AdminTab {

    // --- the contract every tab fills in --------------------------------------------

    /** The tab's heading. */
    protected abstract String title(AdminCtx c);

    /** The tab's subtitle. */
    protected abstract String sub(AdminCtx c);

    /**
     * The full list (or tree) at {@code filter}. Search is applied by the view;
     * selection resolves against this list; paging is over it.
     */
    protected abstract List<Row> rows(AdminCtx c, String filter);

    /** The form for the selected object, or null if it no longer exists. */
    protected abstract Form form(AdminCtx c, Sel sel);

    /** Header-bar buttons. */
    protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
        return List.of();
    }

    /** The selection a header verb targets (null = nothing to select). */
    protected Sel headButton(AdminCtx c, String verb) {
        return null;
    }

    /** The context card; null for none. */
    protected Card card(AdminCtx c) {
        return null;
    }

    /** Filter pills above the rows. */
    protected List<BoardView.Filter> filters(AdminCtx c) {
        return List.of();
    }

    protected String emptyList(AdminCtx c) {
        return c.t("ihadmin.content.list.empty");
    }

    protected String emptyForm(AdminCtx c) {
        return c.t("ihadmin.content.form.empty");
    }

    /** Resolve a foreign reference to one of this tab's objects; null = not ours. */
    protected Sel resolve(AdminCtx c, String arg) {
        return null;
    }

    /** The remove-confirm sentence for {@code sel}. */
    protected String deleteText(AdminCtx c, Sel sel) {
        return c.t("ihadmin.content.del.text", c.draft().label(sel.kind(), sel.id()));
    }

    // --- the runtime ----------------------------------------------------------------

    /** Language chips shared by every form (lives across re-renders). */
    protected final LangChips langs = new LangChips();

    private final BoardView board = new BoardView();
    private final FormView formView = new FormView();
    private final PickerModal picker = new PickerModal();
    private final RefsModal refs = new RefsModal();

    protected Sel sel;
    private final Set<String> inputErrors = new HashSet<>();
    private String query = "";
    private String filter = "all";
    private int page;
    private boolean followSelection = true;
    private String focusField;

    // --- lifecycle ------------------------------------------------------------------

    @Override
    public void open(String arg, AdminCtx c) {
        if (arg == null) return;
        Sel sel = resolve(c, arg);
        if (sel != null) select(sel);
    }

    @Override
    public void focus(JumpTarget target, AdminCtx c) {
        if (target == null) return;
        // A target that names both a kind and an object id selects it directly. Otherwise the
        // object id is passed to this tab's resolver, which may reject it.
        Sel sel = target.kind() != null && target.objectId() != null
                ? new Sel(target.kind(), target.objectId()) : resolve(c, target.objectId());
        if (sel != null) select(sel);
        focusField = target.field();
        query = "";
        // The search query is cleared for the same reason as the filter: it could hide the target.
        filter = "all"; // the kind filter may hide the target; a jump must always land
    }

    @Override
    public void mount(UICommandBuilder ui, AdminCtx c) {
        ui.append("#TabBody", "Pages/InfoHub/Admin/IhListBoard.ui");
        formView.reset();
        board.reset();
        picker.reset();
    }

    @Override
    public void render(UICommandBuilder ui, UIEventBuilder ev, AdminCtx c, boolean full) {
        String tab = id();
        if (full) {
            dropInputErrors(c);          // invalid digits don't survive a re-entry
        }
        // Filters are checked before rows are built, so rows() never sees a filter id that no pill
        // offers.
        List<BoardView.Filter> filters = filters(c);
        if (filters.stream().noneMatch(f -> f.id().equals(filter))) {
            filter = filters.isEmpty() ? "all" : filters.get(0).id();      // a stale id would match nothing
        }
        List<Row> all = rows(c, filter);
        List<Row> list = ListModel.search(all, query);

        // The selection survives re-renders; a selection that is gone falls back to the
        // first shown row, then to the first row at all.
        Form form = sel != null ? form(c, sel) : null;
        if (form == null) {
            sel = ListModel.first(list);
            // The fallback runs in two steps. First it tries the rows still visible after search,
            // then the whole list, so the form stays filled while a search shows nothing.
            if (sel == null) sel = ListModel.first(all);   // a search that hides everything still picks
            form = sel != null ? form(c, sel) : null;
            // A selection whose form cannot be built is dropped, not kept. Without this, the next
            // render would try it again.
            if (form == null) sel = null;
            langs.clear();
            followSelection = true;
        }

        board.header(ui, ev, tab, title(c), sub(c), buttons(c));
        int cardH = board.card(ui, ev, c, tab, card(c));       // the card takes height from the list
        int filterH = board.filters(ui, ev, tab, filters, filter, query, c.t("ihadmin.content.search"), full);

        // Paging fits what is left below the card and the filter row.
        List<List<Row>> pages = ListModel.pages(list, ListModel.LIST_HEIGHT - cardH - filterH);
        // The list jumps to the selection's page only once after a deliberate selection. After
        // that, manual paging is left alone.
        if (followSelection) {
            int pg = ListModel.pageOf(pages, sel);
            if (pg >= 0) page = pg;
            followSelection = false;
        }
        // Paging verbs only step the page by one. This clamp is what keeps page inside the current
        // page count.
        page = ListModel.clamp(page, pages.size());

        Marks marks = Marks.of(c.issues());
        board.rows(ui, ev, c, tab, pages.get(page), sel, marks, page, pages.size(),
                countObjects(list), emptyList(c));

        if (form != null) decorate(c, form);
        board.formHead(ui, ev, c, tab, form, emptyForm(c));
        formView.render(ui, ev, c, tab, langs, form, full);

        // Render whichever modal is open.
        String modal = c.modalDocument();
        // A modal renders only when the open document is its own and it still holds state. This
        // means a modal opened by another tab is not drawn here.
        if ("Pages/InfoHub/Admin/IhFormPicker.ui".equals(modal) && picker.isOpen()) picker.render(ui, ev, c, tab, full);
        if ("Pages/InfoHub/Admin/IhFormRefs.ui".equals(modal) && refs.isOpen()) refs.render(ui, ev, c, tab, full);
    }

    /**
     * The verbs every tab shares: select, add, filter, page, the header buttons, the
     * card, the two modals, input, and the language chips. Any other verb is a field
     * action on the current form.
     */
    @Override
    public boolean handle(String data, String value, AdminCtx c) {
        if (data == null) return false;
        int colon = data.indexOf(':');
        String key = colon < 0 ? data : data.substring(0, colon);
        String rest = colon < 0 ? "" : data.substring(colon + 1);
        switch (key) {
            case "sel" -> {
                Sel next = Sel.parse(rest);
                if (next == null) return false;
                // Language chips and the jump focus belong to one object, so they are reset only
                // when the selection actually changes.
                if (!next.equals(sel)) { sel = next; langs.clear(); focusField = null; }
                return true;
            }
            case "add" -> {
                Sel parent = Sel.parse(rest);
                if (parent == null) return false;
                // Only parents that offer an add button in the current rows accept it.
                if (rows(c, filter).stream().noneMatch(r -> parent.equals(r.add()))) return false;
                // An empty parent id stands for a top-level add and reaches the draft as null.
                create(c, parent.kind(), parent.id().isEmpty() ? null : parent.id());
                return true;
            }
            case "flt" -> { filter = rest; page = 0; followSelection = true; return true; }
            // Any value other than "next" steps back. The page can briefly leave its range until
            // render clamps it.
            case "pg" -> { page += "next".equals(rest) ? 1 : -1; return true; }
            case "hb" -> {
                Sel target = headButton(c, rest);
                if (target != null) select(target);
                return true;
            }
            case "cd" -> { return cardClick(c, rest); }
            case "fm" -> { return formAction(c, rest); }
            case "pm" -> { return picker.handle(rest, c, this); }
            case "rf" -> { return refs.handle(rest, c, this); }
            // Input always reports false, even when it has written to the draft.
            case "in" -> { input(c, rest, value); return false; }
            case "lang", "langdrop" -> { return langAction(c, data); }
            default -> { return fieldAction(c, key, rest, value); }
        }
    }

    @Override
    public void leave(AdminCtx c) {
        picker.close();
        refs.close();
    }

    // --- the runtime's outcomes -----------------------------------------------------

    /** Select {@code sel} deliberately (the list follows it to its page). */
    protected final void select(Sel sel) {
        if (sel == null) return;
        // Selecting the same object again keeps its language chips and focus field.
        if (!sel.equals(this.sel)) { langs.clear(); focusField = null; }
        this.sel = sel;
        followSelection = true;
    }

    /** Create through the draft and select the result; a rejection reaches the status bar. */
    protected final Sel create(AdminCtx c, Kind kind, String parentId) {
        Outcome o = c.draft().create(kind, parentId);
        if (o.ok() && o.objectId() != null) {
            Sel sel = new Sel(kind, o.objectId());
            select(sel);
            query = "";                     // the search must never hide the new object
            c.status(c.t("ihadmin.content.created", c.draft().label(kind, o.objectId())), Tone.OK);
            return sel;
        }
        status(c, o);
        return null;
    }

    /** Shows an outcome's message key on the status bar; outcomes without a key say nothing. */
    protected static void status(AdminCtx c, Outcome o) {
        if (o == null) return;
        if (o.key() == null) return;
        c.status(c.t(o.key(), o.args()), o.ok() ? Tone.OK : Tone.BAD);
    }

    // --- behavior -------------------------------------------------------------------

    private boolean cardClick(AdminCtx c, String rest) {
        Card card = card(c);
        if (card == null) return false;
        Card.Toggle toggle = null;
        // The card's click verb is either "sw" for the highlight or "t" followed by a toggle
        // index. For example, "t2" runs the third toggle.
        if ("sw".equals(rest)) toggle = card.highlight;
        else if (rest.startsWith("t")) {
            Integer i = Checks.number(rest.substring(1));
            // Out-of-range or non-numeric indices select nothing, so the click is ignored.
            if (i != null && i >= 0 && i < card.toggles.size()) toggle = card.toggles.get(i);
        }
        if (toggle == null || toggle.run() == null) return false;
        toggle.run().run();
        c.draft().markEdited();
        return true;
    }

    private boolean formAction(AdminCtx c, String rest) {
        if (sel == null) return false;
        InfoDraft draft = c.draft();
        Form form = form(c, sel);
        // The selection no longer exists, so the event is treated as handled. The next render then
        // falls back to another row.
        if (form == null) return true;
        switch (rest) {
            case "up", "down" -> {
                // A position of 0 means the form is not in an ordered list, since positions are
                // 1-based. A removed object cannot move.
                if (form.pos <= 0 || form.deleted) return false;
                int delta = "up".equals(rest) ? -1 : 1;
                Outcome o = draft.move(sel.kind(), sel.id(), delta);
                if (!o.ok()) { status(c, o); return true; }
                // The draft's reported id wins. If it gives none, movedId predicts the id, because
                // indexed ids change when their object changes position.
                sel = new Sel(sel.kind(), o.objectId() != null ? o.objectId() : movedId(sel, delta));
                followSelection = true;
                return true;
            }
            case "dup" -> {
                if (!form.canDuplicate) return false;
                Outcome o = draft.duplicate(sel.kind(), sel.id());
                status(c, o);
                if (o.ok() && o.objectId() != null) select(new Sel(sel.kind(), o.objectId()));
                return true;
            }
            case "del" -> {
                if (!form.canDelete) return false;
                refs.openDelete(c, sel, deleteText(c, sel));
                c.openModal("Pages/InfoHub/Admin/IhFormRefs.ui");
                return true;
            }
            case "ren" -> {
                if (!form.canRename) return false;
                refs.openRename(c, sel);
                c.openModal("Pages/InfoHub/Admin/IhFormRefs.ui");
                return true;
            }
            case "restore" -> {
                draft.revertObject(sel.kind(), sel.id());
                c.status(c.t("ihadmin.content.restored", draft.label(sel.kind(), sel.id())),
                        Tone.OK);
                return true;
            }
            case "view" -> {
                if (form.viewTarget != null) c.viewInBook(form.viewTarget);
                // The view verb returns false even when it opens the book.
                return false; // no draft change
            }
            default -> { return false; }
        }
    }

    /** Where a moved object now sits: simulate the index move (ids are parent-relative). */
    static String movedId(Sel sel, int delta) {
        Kind kind = sel.kind();
        int i = Ids.indexOf(kind, sel.id());
        // Non-indexed kinds, and ids that Ids cannot index, keep their id across a move.
        if (i < 0 || !isIndexed(kind)) return sel.id();
        // The target index is clamped at 0, so moving the first object up keeps index 0. Moving
        // index 2 by -1 gives index 1. No upper bound is applied here; the draft's own move rules
        // that.
        int j = Math.max(0, i + delta);
        return switch (kind) {
            // These kinds use a bare index as their id. The others rebuild the id under the same
            // parent, so only the trailing index changes.
            case MEMBER, STAT, CUSTOM_CMD -> Ids.indexed(j);
            case PAGE_ENTRY, GRID_ITEM -> Ids.pageItem(Ids.parentOf(kind, sel.id()), j);
            case TILE -> Ids.tile(Ids.parentOf(kind, sel.id()), j);
            case TILE_HEAD -> Ids.tileHead(Ids.parentOf(kind, sel.id()), j);
            default -> sel.id();
        };
    }

    static boolean isIndexed(Kind kind) {
        return switch (kind) {
            case MEMBER, STAT, CUSTOM_CMD, PAGE_ENTRY, GRID_ITEM, TILE, TILE_HEAD -> true;
            default -> false;
        };
    }

    /** The draft accepted a rename: select the successor. */
    void afterRename(Sel successor) {
        select(successor);
    }

    /** The draft removed the selection: let the list follow the next selection. */
    void afterDelete() {
        followSelection = true;
    }

    Form currentForm(AdminCtx c) {
        return sel != null ? form(c, sel) : null;
    }

    Sel selection() {
        return sel;
    }

    // --- inputs ---------------------------------------------------------------------

    private void input(AdminCtx c, String key, String value) {
        if ("search".equals(key)) { query = value == null ? "" : value; page = 0; return; }
        if ("pmq".equals(key)) { picker.query(value); return; }
        if ("rfid".equals(key)) { refs.typed(value); return; }
        Form form = currentForm(c);
        if (form == null || form.deleted) return;       // a tombstone's record is read-only
        boolean label = key.endsWith(".l");
        // A key ending in ".l" edits the field's label instead of its value. For example, "name.l"
        // targets the field "name".
        String name = label ? key.substring(0, key.length() - 2) : key;
        Field field = form.field(name);
        if (field == null || field.locked) return;      // forged ids for absent fields mutate nothing
        String text = value == null ? "" : value;
        if (label) {
            if (field.onLabel == null) return;
            field.onLabel.accept(text);
        } else if (field.text != null) {
            Field.Text t = field.text;
            // Text fields go through the language chips, which decide whether the plain value or a
            // translation is written.
            langs.apply(t.chips(field.key), text, t.setPlain(), t.setI18n());
        } else {
            if (field.onInput == null) return;
            field.onInput.accept(text);
        }
        c.draft().markEdited();
    }

    private boolean langAction(AdminCtx c, String data) {
        LangChips.Act a = langs.handle(data);
        if (a == null) return false;
        if (a.drop()) {
            Form form = currentForm(c);
            Field field = form != null ? form.field(a.key()) : null;
            // A drop on a field that is gone or locked is still consumed, so the chip event does
            // not fall through to other handlers.
            if (field == null || field.text == null || field.locked) return true;
            field.text.setI18n().accept(LangChips.withoutField(field.text.i18n().get(), field.text.field()));
            c.draft().markEdited();
            c.status(c.t("ihadmin.content.lang.dropped"), Tone.OK);
        }
        return true;
    }

    // --- field actions --------------------------------------------------------------

    private boolean fieldAction(AdminCtx c, String key, String rest, String value) {
        Form form = currentForm(c);
        if (form == null || form.deleted) return false;
        String name = rest;
        String arg = null;
        int colon = rest.indexOf(':');
        // The verb's remainder is split at its first colon into the field name and an argument.
        // For example, "kind:2" gives the name "kind" and the argument "2".
        if (colon >= 0) { name = rest.substring(0, colon); arg = rest.substring(colon + 1); }
        Field field = form.field(name);
        if (field == null || field.locked) return false;  // forged ids for locked fields mutate nothing
        switch (key) {
            case "tg" -> {
                if (field.onToggle == null) return false;  // forged or stale ids mutate nothing
                field.onToggle.run();
            }
            case "pl" -> {
                Integer i = Checks.number(arg);
                if (i == null || i < 0 || i >= field.options.size() || field.onPill == null) return false;
                field.onPill.accept(field.options.get(i).value());
            }
            case "pk" -> { return openPicker(c, field); }
            case "clr" -> {
                if (field.onClear == null) return false;   // forged ids mutate nothing
                field.onClear.run();
            }
            case "side" -> {
                if (field.onSide == null) return false;
                field.onSide.run();
                // The side action returns before markEdited, so running it never marks the draft
                // edited.
                return true;
            }
            case "btn" -> {
                Integer i = Checks.number(arg);
                if (i == null || i < 0 || i >= field.buttons.size() || field.buttons.get(i).run() == null) return false;
                field.buttons.get(i).run().run();
            }
            case "chip" -> {
                Integer i = Checks.number(arg);
                if (i == null || i < 0 || i >= field.chips.size() || field.onRemove == null) return false;
                field.onRemove.accept(i);
            }
            case "chipadd" -> {
                // A blank chip is accepted as handled but adds nothing and leaves the draft
                // unmarked.
                if (field.onAdd == null || value == null || value.isBlank()) return true;
                field.onAdd.accept(value.trim());
            }
            default -> { return false; }
        }
        c.draft().markEdited();
        return true;
    }

    protected final boolean openPicker(AdminCtx c, Field field) {
        if (field.itemPicker) {
            if (field.onPicked == null) return false;             // no callback: forged ids mutate nothing
            // The selection and field key are captured now. A pick that completes after the user
            // moves on still lands on the object it was started for.
            Sel at = sel;
            String fieldKey = field.key;
            boolean opened = c.pickItem(field.label,
                    c.t("ihadmin.content.pick.item_sub"), field.sub,
                    id -> picked(c, at, fieldKey, id));
            if (!opened) c.status(c.t("ihadmin.content.pick.no_item_picker"), Tone.WARN);
            return opened;
        }
        if (field.picker == null) return false;                 // no browse list: forged ids mutate nothing
        PickSpec spec = field.picker.get();
        if (spec == null) return false;
        picker.open(spec, sel, field.key);
        c.openModal("Pages/InfoHub/Admin/IhFormPicker.ui");
        return true;
    }

    /**
     * A pick lands through the field's {@code onPicked}, or else into its plain input;
     * a cleared pick (value null) runs onClear, or blanks such an input.
     */
    void picked(AdminCtx c, Sel sel, String fieldKey, String value) {
        // This fires when the picker was opened while nothing was selected.
        if (sel == null) return;                      // no selection when the pick started
        Form form = form(c, sel);
        Field field = form != null ? form.field(fieldKey) : null;
        if (field == null || field.locked) return;    // forged events mutate nothing
        // onPicked takes priority over onInput. When onPicked is null, this null check also
        // guarantees onInput is present for the blanking branch below.
        java.util.function.Consumer<String> set = field.onPicked != null ? field.onPicked : field.onInput;
        if (set == null) return;
        // A null value is a cleared pick rather than a chosen id.
        if (value == null) {
            if (field.onClear != null) field.onClear.run();
            else if (field.onPicked != null) return;  // read-only item id by choice
            else field.onInput.accept("");            // plain input: blank means unset
        } else {
            set.accept(value);
        }
        c.draft().markEdited();
    }

    // --- the form's issue decoration -------------------------------------------------

    /** A form's issues become inline marks on their fields; the rest go into a note on top. */
    private void decorate(AdminCtx c, Form form) {
        List<String> uncaught = new ArrayList<>();
        Tone topUncaught = Tone.INFO;
        java.util.Set<Field> placed = new java.util.HashSet<>();
        if (sel != null) for (Issue issue : c.issues()) {
            if (!issue.concerns(sel.kind(), sel.id())) continue;
            String text = c.t(issue.key(), issue.args());
            Tone tone = issue.severity() == Severity.ERROR ? Tone.BAD
                    : issue.severity() == Severity.WARNING ? Tone.WARN : Tone.INFO;
            String fieldKey = issue.target() != null ? issue.target().field() : null;
            Field field = fieldKey != null ? form.field(fieldKey) : null;
            if (field == null || !field.visible) {
                // A missing or hidden field cannot carry a mark; the note carries the issue.
                uncaught.add(text);
                // The note's tone only rises: an error sticks, and a warning replaces only info.
                if (tone == Tone.BAD || (tone == Tone.WARN && topUncaught != Tone.BAD)) {
                    topUncaught = tone;
                }
                continue;
            }
            if (!placed.add(field) && field.msg != null) {
                // A field owns one mark; stack severities in its own text rather than drop one.
                Tone worst = field.msg.tone() == Tone.BAD || tone != Tone.BAD ? field.msg.tone() : tone;
                // The tone already on the field is kept unless the new issue is an error, so a
                // field that already shows an error keeps showing it.
                field.msg(field.msg.text() + "  ·  " + text, worst);
            } else {
                // The first issue placed on a field replaces any message the form put there. Later
                // issues on the same field are appended to it.
                field.msg(text, tone);
            }
        }
        if (focusField != null) {
            Field field = form.field(focusField);
            if (field != null) field.focus = true;
        }
        // At most three issue texts are joined, and the rest are counted. With five uncaught
        // issues, three are shown plus a "more" text with the count 2.
        String notice = String.join("  ·  ", uncaught.subList(0, Math.min(3, uncaught.size())));
        if (uncaught.size() > 3) {
            notice += "  " + c.t("ihadmin.content.issues.more", uncaught.size() - 3);
        }
        // Longer notes take extra lines so the text is not clipped.
        Field note = Field.note("issues", topUncaught, notice)
                .lines(Checks.noteLines(notice)).visible(!uncaught.isEmpty());
        // The note always goes first in the form. It is hidden when every issue found a visible
        // field.
        form.fields.add(0, note);
    }

    private static int countObjects(List<Row> rows) {
        int n = 0;
        // Header rows and rows with nothing to select are not counted as objects.
        for (Row r : rows) if (!r.head() && r.sel() != null) n++;
        return n;
    }

    // --- shared pieces for tiny kinds -----------------------------------------------

    /** The worst non-info issue tone per object token; errors outrank warnings. */
    static final class Marks {

        private final java.util.Map<String, Tone> byToken = new java.util.HashMap<>();

        Tone of(Sel sel) {
            return byToken.get(sel.token());
        }

        static Marks of(List<Issue> issues) {
            Marks m = new Marks();
            for (Issue i : issues) {
                if (i.kind() == null || i.objectId() == null) continue;
                // Info issues never mark a row, and issues without a kind or object id have no row
                // to mark.
                if (i.severity() == Severity.INFO) continue;
                String token = new Sel(i.kind(), i.objectId()).token();
                Tone tone = i.severity() == Severity.ERROR ? Tone.BAD : Tone.WARN;
                // An error mark is never overwritten. A later warning only replaces a warning or
                // an absent mark.
                if (m.byToken.get(token) != Tone.BAD) m.byToken.put(token, tone);
            }
            return m;
        }
    }

    /** The read-only tombstone form of an object the draft removed; null if it is not removed. */
    protected static Form removed(AdminCtx c, Sel sel) {
        if (c.draft().state(sel.kind(), sel.id()) != Change.Op.REMOVED) return null;
        return new Form(c.t(sel.kind().nameKey()), c.draft().label(sel.kind(), sel.id()))
                .state(Change.Op.REMOVED)
                .id(sel.id())
                .deleted(true)
                .add(Field.note("removed", Tone.BAD, c.t("ihadmin.content.removed_note")).lines(2));
    }

    /** Item rows for the draft's removed objects of {@code kind} under {@code parentId}. */
    protected static List<Row> removedRows(AdminCtx c, Kind kind, String parentId, int depth) {
        List<Row> out = new ArrayList<>();
        for (DraftItem i : c.draft().deleted(kind, parentId)) {
            out.add(Row.item(new Sel(kind, i.id()), depth,
                    c.draft().label(kind, i.id()), i.id()).state(Change.Op.REMOVED));
        }
        return out;
    }

    /**
     * A whole-number input: blank stands for {@code blank}, and a non-number is not
     * applied but recorded as an input error on the draft until the value parses.
     */
    protected final Consumer<String> number(AdminCtx c, Sel sel, String field, String label,
                                            int blank, IntConsumer set) {
        return v -> {
            // The error key is unique per tab, object and field, so clearing one input's error
            // never clears another's.
            String key = id() + "/" + sel.token() + "/" + field;
            // A blank input applies the caller's blank value. A non-blank value that does not
            // parse applies nothing and leaves the previous value in place.
            Integer n = v == null || v.isBlank() ? Integer.valueOf(blank) : Checks.number(v);
            if (n == null) {
                c.draft().setInputError(key, new Issue(Severity.ERROR,
                        "ihadmin.content.err.number", new Object[]{label},
                        JumpTarget.of(sel.kind(), sel.id(), field), sel.kind(), sel.id(), true));
                // This remembers the key so a full render can withdraw the draft error again.
                inputErrors.add(key);
                return;
            }
            c.draft().setInputError(key, null);
            inputErrors.remove(key);
            set.accept(n);
        };
    }

    private void dropInputErrors(AdminCtx c) {
        if (inputErrors.isEmpty()) return;
        for (String key : inputErrors) c.draft().setInputError(key, null);
        inputErrors.clear();
    }

    /** A plain string setter where null or blank means cleared (null). */
    protected static java.util.function.Consumer<String> plain(java.util.function.Consumer<String> set) {
        // Blank and whitespace-only input both clear the value.
        return v -> set.accept(v == null || v.isBlank() ? null : v);
    }

    /**
     * The icon field: the item picker when one is available, a plain id input otherwise.
     * Unknown item ids get a warning.
     */
    protected static Field icon(AdminCtx c, String key, String label, String current, boolean changed,
                                   java.util.function.Consumer<String> set) {
        // Only a non-blank id that Ui.validItem rejects is unknown. An empty icon gets no warning.
        boolean known = current == null || current.isBlank() || Ui.validItem(current) != null;
        Field f;
        if (c.hasItemPicker()) {
            f = Field.item(key, label, current, or(current, ""), set, () -> set.accept(null))
                    .action(c.t("ihadmin.content.pick.choose"))
                    .placeholder(c.t("ihadmin.content.ph.icon"));
        } else {
            f = Field.input(key, label, current, plain(set))
                    .placeholder(c.t("ihadmin.content.ph.icon_id"))
                    .max(80);
        }
        if (!known) f.msg(c.t("ihadmin.content.msg.icon_unknown", current), Tone.WARN);
        return f.changed(changed);
    }

    /** 1-based position of {@code id} among {@code items}; 0 if absent. */
    protected static int position(List<DraftItem> items, String id) {
        // Ids are matched by equality. The first match wins, and items with null ids are skipped.
        // An id at index 0 yields 1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id() != null && items.get(i).id().equals(id)) return i + 1;
        }
        return 0;
    }

    protected static String or(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /** A field's changed marker: there is a saved baseline and it differs from the draft value. */
    protected static boolean changed(Object saved, String now, String before) {
        // Without a saved baseline, nothing counts as changed, whatever the draft holds.
        return saved != null && !Checks.same(now, before);
    }

    protected static boolean changed(Object saved, boolean now, boolean before) {
        return saved != null && now != before;
    }

    /** A text field's plain value and translations, with their setters and saved values. */
    protected static Field.Text text(String field, java.util.function.Supplier<String> plain,
                                 java.util.function.Consumer<String> setPlain,
                                 java.util.function.Supplier<Map<String, Map<String, String>>> i18n,
                                 java.util.function.Consumer<Map<String, Map<String, String>>> setI18n,
                                 String savedPlain, Map<String, Map<String, String>> savedI18n) {
        return new Field.Text(field, plain, plain(setPlain), i18n, setI18n, savedPlain, savedI18n);
    }
}
