/*
 * Runs the FAQ admin tab over the working copy of the info draft, where each question id carries
 * its parent category id (Ids.parentOf / Ids.leafOf). rows() builds the board: each category
 * becomes a head row followed by its filtered questions and removed questions, and removed
 * categories come last. resolve() turns a text argument into a selection, and form() builds the
 * edit form for it. Form callbacks write straight into the draft's config objects, and the copy
 * from d.saved() is only read, to set the changed flags. Link lists are replaced with a new list
 * rather than changed in place.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.service.NewsLogic;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * FAQ section. Categories hold the questions; the board groups questions under
 * their category. A category has a name and a permission; a question has its
 * question and answer text, tags, and up to six related links that open a
 * book target or run a command. Web links are shown with a warning.
 */
public final class FaqTab extends ContentTab {

    /**
     * Also the view target of category forms; question forms use "faq:" plus the question's leaf
     * id.
     */
    static final String ID = "faq";
    /**
     * Caps both how many links a question form shows and how many addLink() will add.
     */
    static final int MAX_LINKS = 6;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String navCount(AdminCtx c) {
        // Counts the working draft, so unsaved additions and removals are reflected.
        return String.valueOf(c.draft().working().faq().countTotalEntries());
    }

    @Override
    protected String title(AdminCtx c) {
        return c.t("ihadmin.faq.title");
    }

    @Override
    protected String sub(AdminCtx c) {
        FaqConfig f = c.draft().working().faq();
        return c.t("ihadmin.faq.sub", f.categories.size(), f.countTotalEntries());
    }

    // --- header -------------------------------------------------------------

    @Override
    protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
        // The verbs "q" and "cat" are the only ones headButton() acts on.
        return List.of(new BoardView.HeadBtn("q", c.t("ihadmin.faq.add_q")),
                new BoardView.HeadBtn("cat", c.t("ihadmin.faq.add_cat")));
    }

    @Override
    protected Sel headButton(AdminCtx c, String verb) {
        if ("cat".equals(verb)) {
            // Categories are top level, so no parent is passed.
            return create(c, Kind.FAQ_CAT, null);
        }
        if (!"q".equals(verb)) {
            return null;
        }
        String cat = categoryOf(c);
        // A question cannot exist without a category, so with none in the draft the operator is
        // warned and nothing is selected.
        if (cat == null) {
            c.status(c.t("ihadmin.faq.msg.need_cat"), Tone.WARN);
            return null;
        }
        return create(c, Kind.FAQ, cat);
    }

    /** The category "+ Question" files into: the selected/parent one, else the first. */
    private String categoryOf(AdminCtx c) {
        // The selection is checked against the draft so that a stale id is skipped.
        if (sel != null && sel.kind() == Kind.FAQ_CAT && c.draft().find(Kind.FAQ_CAT, sel.id()) != null) {
            return sel.id();
        }
        if (sel != null && sel.kind() == Kind.FAQ) {
            // For a selected question, its parent category comes from the question id.
            String p = Ids.parentOf(Kind.FAQ, sel.id());
            if (p != null && c.draft().find(Kind.FAQ_CAT, p) != null) {
                return p;
            }
        }
        List<DraftItem> cats = c.draft().items(Kind.FAQ_CAT, null);
        // Falls back to the first category in draft order, or null when there are none.
        return cats.isEmpty() ? null : cats.get(0).id();
    }

    @Override
    protected Card card(AdminCtx c) {
        // s is the working setting and saved the base one; the toggle is marked changed when they
        // differ, and its action flips the working value.
        FaqConfig.SettingsConfig s = c.draft().working().faq().settings;
        FaqConfig.SettingsConfig saved = c.draft().base().faq().settings;
        return new Card().toggle(new Card.Toggle(c.t("ihadmin.faq.card.expand"), c.t("ihadmin.faq.card.expand_sub"),
                s.expandFirstAnswer, s.expandFirstAnswer != saved.expandFirstAnswer, false,
                () -> s.expandFirstAnswer = !s.expandFirstAnswer));
    }

    // --- board --------------------------------------------------------------

    @Override
    protected List<BoardView.Filter> filters(AdminCtx c) {
        // These ids, "all", "links" and "changed", are the filter values rows() checks.
        return List.of(new BoardView.Filter("all", c.t("ihadmin.content.filter.all")),
                new BoardView.Filter("links", c.t("ihadmin.faq.filter.links")),
                new BoardView.Filter("changed", c.t("ihadmin.content.filter.changed")));
    }

    @Override
    protected Sel resolve(AdminCtx c, String arg) {
        if (arg == null || arg.isBlank()) {
            // A null or blank argument selects nothing.
            return null;
        }
        // Exact ids are tried against the draft, questions before categories.
        if (c.draft().find(Kind.FAQ, arg) != null) {
            return new Sel(Kind.FAQ, arg);
        }
        if (c.draft().find(Kind.FAQ_CAT, arg) != null) {
            return new Sel(Kind.FAQ_CAT, arg);
        }
        // A question may also be named by its leaf id after a "faq:" prefix;
        // scan every category's questions for a matching leaf.
        if (arg.startsWith("faq:")) {
            // For example "faq:abc" selects the first question, across categories in draft order,
            // whose leaf id is "abc"; with no match the result is null rather than the colon rule
            // below.
            String q = arg.substring("faq:".length());
            for (DraftItem cat : c.draft().items(Kind.FAQ_CAT, null)) {
                for (DraftItem item : c.draft().items(Kind.FAQ, cat.id())) {
                    if (q.equals(Ids.leafOf(Kind.FAQ, item.id()))) {
                        return new Sel(Kind.FAQ, item.id());
                    }
                }
            }
            return null;
        }
        // An unknown id is still selected: one with a colon is taken as a question, one without as
        // a category.
        return arg.contains(":") ? new Sel(Kind.FAQ, arg) : new Sel(Kind.FAQ_CAT, arg);
    }

    @Override
    protected List<Row> rows(AdminCtx c, String filter) {
        InfoDraft d = c.draft();
        List<Row> out = new ArrayList<>();
        for (DraftItem cat : d.items(Kind.FAQ_CAT, null)) {
            FaqConfig.FaqCategory fc = cat.as(FaqConfig.FaqCategory.class);
            List<DraftItem> qs = d.items(Kind.FAQ, cat.id());
            // Filter applies on questions; empty categories vanish under a
            // non-"all" filter unless themselves changed.
            List<Row> children = new ArrayList<>();
            for (DraftItem item : qs) {
                FaqConfig.FaqEntry e = item.as(FaqConfig.FaqEntry.class);
                int links = e.relatedLinks != null ? e.relatedLinks.size() : 0;
                // The "changed" filter keeps only questions whose draft state is non-null.
                if ("changed".equals(filter) && item.state() == null) {
                    continue;
                }
                if ("links".equals(filter) && links == 0) {
                    continue;
                }
                String tags = e.tags != null ? String.join(", ", e.tags) : "";
                // Title is the question text else the leaf id; the subtitle is the tags joined by
                // ", " or the leaf id when there are none, and the answer is added as search text.
                Row r = Row.item(new Sel(Kind.FAQ, item.id()), 1,
                        or(e.question, Ids.leafOf(Kind.FAQ, item.id())),
                        tags.isEmpty() ? Ids.leafOf(Kind.FAQ, item.id()) : tags).state(item.state())
                        .search(e.answer);
                if (links > 0) {
                    r = r.chipA(c.t("ihadmin.faq.chip.links", links), "#938f86ff");
                }
                children.add(r);
            }
            // Removed questions are added without filtering, so they also keep their category
            // visible under any filter.
            children.addAll(removedRows(c, Kind.FAQ, cat.id(), 1));
            // Under "links", for instance, an unchanged category with no linked and no removed
            // questions is dropped entirely.
            if (!"all".equals(filter) && children.isEmpty() && cat.state() == null) {
                continue;
            }
            // The head's count is qs.size(), all live questions, not the number left after
            // filtering.
            out.add(Row.head(new Sel(Kind.FAQ_CAT, cat.id()),
                    or(fc.name, cat.id()),
                    c.t("ihadmin.faq.count", qs.size())).state(cat.state())
                    .add(new Sel(Kind.FAQ, cat.id())));
            out.addAll(children);
        }
        // Removed categories are listed after the live ones.
        for (DraftItem gone : d.deleted(Kind.FAQ_CAT, null)) {
            // The label comes from d.label(), since the removed item has no live config; removed
            // categories are listed under every filter.
            out.add(Row.head(new Sel(Kind.FAQ_CAT, gone.id()), d.label(Kind.FAQ_CAT, gone.id()), "")
                    .state(Change.Op.REMOVED));
        }
        return out;
    }

    // --- deletion -------------------------------------------------------------

    @Override
    protected String deleteText(AdminCtx c, Sel s) {
        if (s.kind() == Kind.FAQ_CAT) {
            // The category message includes how many live questions would go with it.
            return c.t("ihadmin.faq.del.cat", c.draft().label(s.kind(), s.id()),
                    c.draft().items(Kind.FAQ, s.id()).size());
        }
        return c.t("ihadmin.faq.del.q", c.draft().label(s.kind(), s.id()));
    }

    // --- form -------------------------------------------------------------------

    @Override
    protected Form form(AdminCtx c, Sel s) {
        // Kinds other than these two get no form.
        return switch (s.kind()) {
            case FAQ_CAT -> category(c, s);
            case FAQ -> question(c, s);
            default -> null;
        };
    }

    // --- category: name and permission ----------------------------------------

    private Form category(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        FaqConfig.FaqCategory fc = d.find(Kind.FAQ_CAT, s.id(), FaqConfig.FaqCategory.class);
        if (fc == null) {
            // A selection whose category is gone from the working draft gets the removed form.
            return removed(c, s);
        }
        // sv is null for a category absent from the saved config, and the saved values passed
        // below are then null.
        FaqConfig.FaqCategory sv = (FaqConfig.FaqCategory) d.saved(Kind.FAQ_CAT, s.id());
        List<DraftItem> cats = d.items(Kind.FAQ_CAT, null);
        Form f = new Form(c.t("ihadmin.faq.kind.cat"), or(fc.name, s.id()))
                .state(d.state(Kind.FAQ_CAT, s.id())).id(c.t("ihadmin.content.id_line", s.id()))
                .right(c.t("ihadmin.faq.count", fc.questions.size())).position(position(cats, s.id()), cats.size())
                .duplicate(true).delete(true).rename(true).view(ID);
        f.add(Field.section(c.t("ihadmin.faq.sec.cat")));
        // Name is a translatable field: text() gets getters and setters for both the value and the
        // i18n map, plus the saved pair for comparison.
        f.add(Field.text("name", c.t("ihadmin.content.f.name"),
                text("name", () -> fc.name, v -> fc.name = v, () -> fc.i18n, m -> fc.i18n = m,
                        sv != null ? sv.name : null, sv != null ? sv.i18n : null)).max(80).placeholder(c.t("ihadmin.faq.ph.cat_name"))
                .changed(changed(sv, fc.name, sv != null ? sv.name : null)));
        // Permission is a plain input without translations.
        f.add(Field.input("permission", c.t("ihadmin.content.f.permission"), fc.permission, plain(v -> fc.permission = v))
                .placeholder(c.t("ihadmin.content.ph.permission")).max(80).hint(c.t("ihadmin.faq.f.perm_hint"))
                .changed(changed(sv, fc.permission, sv != null ? sv.permission : null)));
        return f;
    }

    // --- question: question/answer · tags · related links ---------------------

    private Form question(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        FaqConfig.FaqEntry e = d.find(Kind.FAQ, s.id(), FaqConfig.FaqEntry.class);
        if (e == null) {
            return removed(c, s);
        }
        FaqConfig.FaqEntry sv = (FaqConfig.FaqEntry) d.saved(Kind.FAQ, s.id());
        // The parent category and leaf id both come from the question id; siblings give the
        // question's position within its category.
        String cat = Ids.parentOf(Kind.FAQ, s.id());
        List<DraftItem> siblings = d.items(Kind.FAQ, cat);
        String qid = Ids.leafOf(Kind.FAQ, s.id());

        Form f = new Form(c.t("ihadmin.faq.kind.q"), or(e.question, qid)).state(d.state(Kind.FAQ, s.id())).id(c.t("ihadmin.faq.id_line", qid))
                .right(d.label(Kind.FAQ_CAT, cat)).position(position(siblings, s.id()), siblings.size()).duplicate(true)
                .delete(true).rename(true).view("faq:" + qid);

        f.add(Field.section(c.t("ihadmin.faq.sec.q")));
        f.add(Field.text("question", c.t("ihadmin.faq.f.question"),
                text("question", () -> e.question, v -> e.question = v, () -> e.i18n, m -> e.i18n = m,
                        sv != null ? sv.question : null, sv != null ? sv.i18n : null)).max(160)
                .placeholder(c.t("ihadmin.faq.ph.question")).changed(changed(sv, e.question, sv != null ? sv.question : null)));
        f.add(Field.text("answer", c.t("ihadmin.faq.f.answer"),
                text("answer", () -> e.answer, v -> e.answer = v, () -> e.i18n, m -> e.i18n = m,
                        sv != null ? sv.answer : null, sv != null ? sv.i18n : null)).area(120).max(3000)
                .placeholder(c.t("ihadmin.faq.ph.answer")).hint(c.t("ihadmin.content.markup_hint"))
                .changed(changed(sv, e.answer, sv != null ? sv.answer : null)));

        // Tags: lower-cased, a pasted comma-separated list becomes several tags.
        List<String> tags = Checks.cleanList(e.tags);
        f.add(Field.chips("tags", c.t("ihadmin.faq.f.tags"), tags, index -> {
            List<String> next = new ArrayList<>(tags);
            // An index outside the snapshot removes nothing, but e.tags is still replaced with the
            // snapshot.
            if (index >= 0 && index < next.size()) {
                next.remove((int) index);
            }
            // An empty list is stored as null.
            e.tags = next.isEmpty() ? null : next;
        }, v -> {
            List<String> next = new ArrayList<>(tags);
            // Input is split on commas and lower-cased with Locale.ROOT, so "Beta,Gamma" adds
            // "beta" and "gamma" before the list is cleaned again.
            for (String part : v.split(",")) {
                next.add(part.toLowerCase(Locale.ROOT));
            }
            List<String> clean = Checks.cleanList(next);
            e.tags = clean.isEmpty() ? null : clean;
        }).placeholder(c.t("ihadmin.faq.ph.tag")).hint(c.t("ihadmin.faq.f.tags_hint"))
                .changed(sv != null && !String.valueOf(sv.tags).equals(String.valueOf(e.tags))));

        // Related links — up to six; the counter hint shows once the list is full.
        f.add(Field.section(c.t("ihadmin.faq.sec.links")).markNew().right(c.t("ihadmin.faq.links_hint")));
        // A null link list is shown as empty.
        List<FaqConfig.RelatedLink> links = e.relatedLinks != null ? e.relatedLinks : List.of();
        boolean firstBook = true;
        // Only the first six entries are drawn; null entries are skipped but still use their
        // index, so i keeps matching the list position used for removal.
        for (int i = 0; i < Math.min(MAX_LINKS, links.size()); i++) {
            FaqConfig.RelatedLink l = links.get(i);
            if (l == null) {
                continue;
            }
            f.add(link(c, e, l, i, firstBook));
            // firstBook is passed before this update, so only the first book link in the list gets
            // true.
            if (isBook(l)) {
                firstBook = false;
            }
        }
        // Null entries count toward the cap, and when it is reached the add buttons are replaced
        // by an empty list and a hint.
        boolean full = links.size() >= MAX_LINKS;
        List<Field.Btn> add = full ? List.of()
                : List.of(new Field.Btn("book", c.t("ihadmin.faq.add_book_link"), () -> addLink(e, "book")),
                        new Field.Btn("cmd", c.t("ihadmin.faq.add_cmd_link"), () -> addLink(e, "command")));
        f.add(Field.buttons("linkadd", add).hint(full ? c.t("ihadmin.faq.links_full", MAX_LINKS) : ""));
        return f;
    }

    // --- related links ---------------------------------------------------------

    private static boolean isBook(FaqConfig.RelatedLink l) {
        if (l == null) {
            return false;
        }
        String a = l.action == null ? "" : l.action.toLowerCase(Locale.ROOT);
        // A null action counts as book; "command", "url", or a URL starting with "http" makes the
        // link not a book.
        return !("command".equals(a) || "url".equals(a) || l.url != null && l.url.startsWith("http"));
    }

    private static void addLink(FaqConfig.FaqEntry e, String action) {
        if (e.relatedLinks == null) {
            // The list is created on first add.
            e.relatedLinks = new ArrayList<>();
        }
        if (e.relatedLinks.size() >= MAX_LINKS) {
            // At the cap the add is silently ignored.
            return;
        }
        FaqConfig.RelatedLink l = new FaqConfig.RelatedLink();
        // A new link has only its action set; its label and URL start as null.
        l.action = action;
        // Copy-on-write: replace the list rather than mutate it in place.
        List<FaqConfig.RelatedLink> next = new ArrayList<>(e.relatedLinks);
        next.add(l);
        e.relatedLinks = next;
    }

    /**
     * One related-link group: the kind toggle (book/command, plus url for web
     * links), the label and the target, and a remove button. Book targets get a
     * picker; web links get a warning.
     */
    private Field link(AdminCtx c, FaqConfig.FaqEntry e, FaqConfig.RelatedLink l, int i, boolean firstBook) {
        // A null action is treated as book.
        String action = l.action == null ? "book" : l.action.toLowerCase(Locale.ROOT);
        // Web wins over command: action "command" with a URL starting with "http" is shown as a
        // url link.
        boolean web = "url".equals(action) || l.url != null && l.url.startsWith("http");
        boolean cmd = "command".equals(action);
        String kind = web ? "url" : cmd ? "command" : "book";
        List<Field.Opt> kinds = new ArrayList<>(List.of(new Field.Opt("book", c.t("ihadmin.faq.link.book")),
                new Field.Opt("command", c.t("ihadmin.faq.link.cmd"))));
        // The url kind is offered only to links that are already web, so the toggle can leave it
        // but never pick it for a new link.
        if (web) {
            kinds.add(new Field.Opt("url", c.t("ihadmin.faq.link.web")));
        }
        // A target is parsed from the URL for book links only.
        String target = cmd || web ? null : NewsLogic.linkTarget(l.url);

        // Field key is "rel" plus the list index, while the displayed number starts at 1; a blank
        // label or URL is stored as null, and a URL is trimmed.
        Field f = Field.link("rel" + i, i + 1, kinds, kind, v -> {
            l.action = v;
            // Switching away from the web kind drops the URL target.
            if (!"url".equals(v) && l.url != null && l.url.trim().startsWith("http")) {
                l.url = null;
            }
        }, l.label, v -> l.label = v == null || v.isBlank() ? null : v, l.url, v -> l.url = v == null || v.isBlank() ? null : v.trim())
                .labelPlaceholder(c.t(cmd ? "ihadmin.faq.ph.link_label_cmd" : "ihadmin.faq.ph.link_label"))
                .placeholder(c.t(cmd ? "ihadmin.faq.ph.link_cmd" : "ihadmin.faq.ph.link_target"))
                .button("rm", c.t("ihadmin.content.remove"), () -> {
                    // Copy-on-write: never mutate the list in place.
                    List<FaqConfig.RelatedLink> next = new ArrayList<>(e.relatedLinks);
                    // i was fixed when the form was built, so the guard skips removal if the list
                    // has since shrunk.
                    if (i < next.size()) {
                        next.remove(i);
                    }
                    e.relatedLinks = next;
                });
        // Only book links get the target picker, and a picked value is stored through
        // NewsModel.storeLink().
        if (!cmd && !web) {
            f.picker = () -> PickSources.bookTargets(c, c.t("ihadmin.faq.pick.link"), target, PickSources.Targets.LINK);
            f.onPicked = v -> l.url = NewsModel.storeLink(v);
            f.action(c.t("ihadmin.content.pick.choose"));
        }

        if (web) {
            f.msg(c.t("ihadmin.faq.msg.web_hidden"), Tone.WARN);
        } else if (cmd) {
            // A command link renders as a chip.
            f.msg(c.t("ihadmin.faq.msg.cmd_chip"), Tone.MUTED);
        } else {
            // A book link with no URL gets a muted note; one whose target exists gets its name,
            // green for the first book link and muted after; anything else, including a URL with
            // no parsed target, gets a warning quoting the raw URL.
            if (l.url == null || l.url.isBlank()) {
                f.msg(c.t("ihadmin.faq.msg.no_target"), Tone.MUTED);
            } else if (target != null && PickSources.targetExists(c, target)) {
                f.msg(c.t(firstBook ? "ihadmin.faq.msg.book_shown" : "ihadmin.faq.msg.book_extra",
                                PickSources.targetName(c, target)),
                        firstBook ? Tone.OK : Tone.MUTED);
            } else {
                f.msg(c.t("ihadmin.faq.msg.bad_target", l.url), Tone.WARN);
            }
        }
        return f;
    }
}
