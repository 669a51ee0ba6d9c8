/*
 * Fills the rules page into a UICommandBuilder on every render. It fetches the player's RulesView,
 * resolves the selected category from BookState.ruleCat and writes the resolved id back. It then
 * fills the category list, the acknowledgement line, the category header, the rule rows, the empty
 * message, the subtitle and the crumbs. Both lists are rebuilt only when their row keys differ
 * from those last stored through ctx.rows. Selection, focus and button binds are set on every
 * pass, and clicks are bound as "rcat:<id>" and "ack".
 */
package com.talmevia.infohub.ui.book;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.talmevia.infohub.book.RuleCategoryView;
import com.talmevia.infohub.book.RuleView;
import com.talmevia.infohub.book.RulesView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules page — master/detail: the category list on the left, the selected
 * category's rules on the right (number, title, severity chip, text,
 * consequence, "changed" marker). Above the rules the acknowledgement line:
 * the button that opens the confirmation while one is due, otherwise the date
 * of the player's acknowledgement.
 */
public final class RulesPane {

    /** One category row of the left list. */
    private static final String CAT_UI = "Pages/InfoHub/InfoBookRuleCat.ui";
    /** One rule row of the right list. */
    private static final String ROW_UI = "Pages/InfoHub/InfoBookRule.ui";

    /**
     * List containers; the rows inside them are addressed as CATS[i] and LIST[i] in the order they
     * were appended.
     */
    private static final String CATS = "#RuCats";
    private static final String LIST = "#RuList";

    private final BookContext ctx;

    public RulesPane(BookContext ctx) {
        this.ctx = ctx;
    }

    /** Pure: the selected category — the one with this id, else the first; null without categories. */
    private static RuleCategoryView selected(RulesView rv, String catId) {
        // If catId matches no category, the first one is chosen: with categories a and b and catId
        // "x", a is returned.
        List<RuleCategoryView> cats = rv != null && rv.categories() != null ? rv.categories() : List.of();
        for (RuleCategoryView c : cats) {
            if (c.id().equals(catId)) {
                return c;
            }
        }
        return cats.isEmpty() ? null : cats.get(0);
    }

    public void render(UICommandBuilder ui, Binds binds) {
        BookState st = ctx.state();
        RulesView rv = ctx.service().rules(ctx.playerRef());
        List<RuleCategoryView> cats = rv.categories() != null ? rv.categories() : List.of();
        RuleCategoryView cat = selected(rv, st.ruleCat);
        // Writing the id back replaces a stale or missing selection with the one shown, and the
        // rule row keys built later read it.
        st.ruleCat = cat != null ? cat.id() : null;

        categories(ui, binds, cats, cat);
        acknowledgement(ui, binds, rv);

        ui.set("#RuCatHead.Visible", cat != null);
        List<RuleView> rules = cat != null && cat.rules() != null ? cat.rules() : List.of();
        if (cat != null) {
            ui.set("#RuCatName.Text", Spans.plain(cat.name()));
            boolean desc = cat.description() != null && !cat.description().isBlank();
            ui.set("#RuCatDesc.Visible", desc);
            if (desc) {
                Ui.text(ui, "#RuCatDesc", cat.description(), Ui.BODY);
            }
            Ui.icon(ui, "#RuCatIcon", cat.iconItem());
        }
        // This must run after st.ruleCat is updated, because the rule row keys include it.
        rules(ui, rules, st.ruleFocus);

        ui.set("#RuEmpty.Visible", rules.isEmpty());
        if (rules.isEmpty()) {
            ui.set("#RuEmpty.Text", BookText.t("rules.none"));
        }
        ui.set("#RuNote.Text", BookText.t("rules.note"));

        // The total counts the rules of all categories, not just the selected one: categories
        // holding 3 and 5 rules give the subtitle 8 and 2.
        int total = 0;
        for (RuleCategoryView c : cats) {
            total += c.rules() != null ? c.rules().size() : 0;
        }
        ctx.subtitle(BookText.t("sub.rules", total, cats.size()));
        ctx.crumbs(BookText.t("nav.rules"), cat != null ? Spans.plain(cat.name()) : null);
    }

    // ----- category list -------------------------------------------------

    private void categories(UICommandBuilder ui, Binds binds, List<RuleCategoryView> cats,
                            RuleCategoryView sel) {
        List<String> keys = new ArrayList<>();
        for (RuleCategoryView c : cats) {
            // Any change to a category's id, name, rule count or changed flag alters its key and
            // rebuilds the whole list.
            keys.add(c.id() + "|" + c.name() + "|" + (c.rules() != null ? c.rules().size() : 0)
                    + "|" + c.changed());
        }
        if (!ctx.sameRows(CATS, keys)) {
            ui.clear(CATS);
            // All rows are appended before any is filled, so row i always matches cats[i].
            for (int i = 0; i < cats.size(); i++) {
                ui.append(CATS, CAT_UI);
            }
            for (int i = 0; i < cats.size(); i++) {
                RuleCategoryView c = cats.get(i);
                String s = CATS + "[" + i + "]";
                ui.set(s + " #RcName.Text", BookModel.truncate(Spans.plain(c.name()), 24));
                ui.set(s + " #RcCount.Text", String.valueOf(c.rules() != null ? c.rules().size() : 0));
                ui.set(s + " #RcChanged.Visible", c.changed());
            }
            ctx.rows(CATS, keys);
        }
        // The selection is not part of the row keys, so its marker, name colour and bind are set
        // on every render, even when the rows were kept.
        for (int i = 0; i < cats.size(); i++) {
            boolean on = sel != null && cats.get(i).id().equals(sel.id());
            String s = CATS + "[" + i + "]";
            ui.set(s + " #RcOn.Visible", on);
            ui.set(s + " #RcName.Style.TextColor", on ? Ui.CHAMPAGNE : Ui.MUTED);
            binds.on(s + " #RcBtn", "rcat:" + cats.get(i).id());
        }
    }

    // ----- acknowledgement line ------------------------------------------

    private void acknowledgement(UICommandBuilder ui, Binds binds, RulesView rv) {
        boolean due = rv.ackRequired();
        // An acknowledgement without a positive timestamp counts as not done, so no date line
        // appears.
        boolean done = rv.acknowledged() && rv.ackAtMillis() > 0;
        ui.set("#RuAck.Visible", due || done || rv.changedSinceAck());
        ui.set("#RuAckBtn.Visible", due);
        ui.set("#RuAckDone.Visible", done);
        // When changedSinceAck is set but no acknowledgement is due, the notice shows without the
        // button.
        ui.set("#RuAckDue.Visible", due || rv.changedSinceAck());
        ui.set("#RuAckDue.Text", BookText.t(rv.changedSinceAck() ? "rules.changed_since" : "rules.ack_due"));
        // If a rule acknowledgement is both due and done, only the button gets its text.
        if (due) {
            ui.set("#RuAckBtn.Text", BookText.t("rules.ack"));
            binds.on("#RuAckBtn", "ack");
        } else if (done) {
            ui.set("#RuAckDone.Text", BookText.t("rules.acked", BookText.dateLong(rv.ackAtMillis())));
        }
    }

    // ----- rule rows ------------------------------------------------------

    private void rules(UICommandBuilder ui, List<RuleView> rules, String focus) {
        List<String> keys = new ArrayList<>();
        for (RuleView r : rules) {
            // The key includes ruleCat, so switching categories rebuilds the rows even when rule
            // ids repeat. Text, severity and consequence are not in the key, so a change to those
            // alone leaves the existing rows as they are.
            keys.add(ctx.state().ruleCat + "|" + r.id() + "|" + r.number() + "|" + r.title() + "|" + r.changed());
        }
        if (!ctx.sameRows(LIST, keys)) {
            ui.clear(LIST);
            for (int i = 0; i < rules.size(); i++) {
                ui.append(LIST, ROW_UI);
            }
            for (int i = 0; i < rules.size(); i++) {
                row(ui, LIST + "[" + i + "]", rules.get(i));
            }
            ctx.rows(LIST, keys);
        }
        // Focus lies outside the keys and is set on every pass; a null focus highlights no row.
        for (int i = 0; i < rules.size(); i++) {
            ui.set(LIST + "[" + i + "] #RlFocus.Visible", rules.get(i).id().equals(focus));
        }
    }

    private static void row(UICommandBuilder ui, String s, RuleView r) {
        // A number of zero or less shows no § label.
        ui.set(s + " #RlNum.Text", r.number() > 0 ? "§" + r.number() : "");
        ui.set(s + " #RlTitle.Text", Spans.plain(r.title()));
        // The first two entries of the returned array are used as the chip's colours.
        String[] sev = BookModel.severityColors(r.severity());
        Ui.chip(ui, s + " #RlSev", BookText.t("sev." + BookModel.severityKey(r.severity())),
                sev[0], sev[1], 17, 0);
        ui.set(s + " #RlChanged.Visible", r.changed());
        if (r.changed()) {
            ui.set(s + " #RlChangedLabel.Text", BookText.t("rules.changed"));
        }
        Ui.text(ui, s + " #RlText", r.text(), "#c8ccd4ff");
        // A null or blank consequence hides the whole consequence block.
        boolean cons = r.consequence() != null && !r.consequence().isBlank();
        ui.set(s + " #RlCons.Visible", cons);
        if (cons) {
            ui.set(s + " #RlConsHead.Text", BookText.t("rules.consequence"));
            Ui.text(ui, s + " #RlConsText", r.consequence(), "#f18da0ff");
        }
    }
}
