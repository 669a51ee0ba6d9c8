/*
 * Builds the admin tab for rules: a board of category header rows with their rule rows, a header
 * card of acknowledgement settings, and edit forms for a category or a rule. Every value is read
 * from the context's draft. The working config supplies current values, and the base config or
 * `saved` supplies the stored ones, so each "changed" flag compares the two. The draft's
 * `RuleImpact` drives the card note, the correction-only toggle, the re-ack chips on rows and the
 * warning on the rule form. `resolve` turns a string argument into a `Sel`, accepting the same
 * "rule:" and "rules:" view tokens the forms emit.
 */
package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.DraftItem;
import com.talmevia.infohub.admin.Ids;
import com.talmevia.infohub.admin.InfoDraft;
import com.talmevia.infohub.admin.Kind;
import com.talmevia.infohub.admin.RuleImpact;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.ui.book.BookModel;
import com.talmevia.infohub.ui.ihadmin.AdminCtx;
import com.talmevia.infohub.ui.ihadmin.Tone;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Rules tab: rule categories, the rules inside them, and the
 * acknowledgement settings that go with them.
 */
public final class RulesTab extends ContentTab {

    static final String ID = "rules";

    /** The severities offered in the rule form, in order. */
    static final List<String> SEVERITIES = List.of("low", "medium", "high", "critical");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String navCount(AdminCtx c) {
        // Counts rules across all categories of the working config, so unsaved additions and
        // removals show in the nav badge at once.
        return String.valueOf(c.draft().working().rules().countTotalRules());
    }

    @Override
    protected String title(AdminCtx c) {
        return c.t("ihadmin.rules.title");
    }

    @Override
    protected String sub(AdminCtx c) {
        RulesConfig r = c.draft().working().rules();
        // The category count and the total rule count are passed, in that order, as arguments to
        // the translated subtitle.
        return c.t("ihadmin.rules.sub", r.categories.size(), r.countTotalRules());
    }

    @Override
    protected List<BoardView.HeadBtn> buttons(AdminCtx c) {
        // The verbs "rule" and "cat" are the strings `headButton` matches on.
        return List.of(
                new BoardView.HeadBtn("rule", c.t("ihadmin.rules.add_rule")),
                new BoardView.HeadBtn("cat", c.t("ihadmin.rules.add_cat")));
    }

    @Override
    protected Sel headButton(AdminCtx c, String verb) {
        if ("cat".equals(verb)) {
            return create(c, Kind.RULE_CAT, null);
        }
        // Any verb other than "cat" or "rule" creates nothing and returns null.
        if (!"rule".equals(verb)) {
            return null;
        }
        // A rule CANNOT be added outside a category. Say so — do not do nothing.
        String cat = categoryOf(c, sel);
        // `categoryOf` returns null when the selection leads to no existing category and the draft
        // lists no categories, so the user gets a warning instead of a silent no-op.
        if (cat == null) {
            c.status(c.t("ihadmin.rules.msg.need_cat"), Tone.WARN);
            return null;
        }
        return create(c, Kind.RULE, cat);
    }

    /** The category to add a rule to — the one being viewed, else the first. */
    private static String categoryOf(AdminCtx c, Sel s) {
        // The `find` check stops a selection that still points at a category deleted in the draft
        // from being used as the target.
        if (s != null && s.kind() == Kind.RULE_CAT && c.draft().find(Kind.RULE_CAT, s.id()) != null) {
            return s.id();
        }
        if (s != null && s.kind() == Kind.RULE) {
            // For a selected rule, the target is its parent category, derived from the rule id. It
            // is used only if that category still exists in the draft.
            String parent = Ids.parentOf(Kind.RULE, s.id());
            if (parent != null && c.draft().find(Kind.RULE_CAT, parent) != null) {
                return parent;
            }
        }
        // Fallback: the first category in the draft's item order, or null when there are none.
        List<DraftItem> cats = c.draft().items(Kind.RULE_CAT, null);
        return cats.isEmpty() ? null : cats.get(0).id();
    }

    @Override
    protected Card card(AdminCtx c) {
        InfoDraft d = c.draft();
        InfoHubConfig.MainConfig main = d.working().main();
        InfoHubConfig.MainConfig savedMain = d.base().main();
        RulesConfig rules = d.working().rules();
        RulesConfig savedRules = d.base().rules();

        // A missing rules section counts as acknowledgement off, in both the working and the saved
        // config.
        boolean ack = main.rules != null && main.rules.requireAcknowledgement;
        boolean savedAck = savedMain.rules != null && savedMain.rules.requireAcknowledgement;

        Card card = new Card()
                .toggle(new Card.Toggle(c.t("ihadmin.rules.card.ack"),
                        c.t("ihadmin.rules.card.ack_sub"), ack, ack != savedAck, true,
                        () -> {
                            // The options object is created on first use, so the toggle works even
                            // on a config with no rules section yet.
                            if (main.rules == null) {
                                main.rules = new InfoHubConfig.RulesOptions();
                            }
                            // Only the working config is flipped. On the next render, `ack !=
                            // savedAck` marks the toggle as changed until the value matches the
                            // saved one again.
                            main.rules.requireAcknowledgement = !main.rules.requireAcknowledgement;
                        }))
                .toggle(new Card.Toggle(c.t("ihadmin.rules.card.numbers"),
                        c.t("ihadmin.rules.card.numbers_sub"),
                        rules.settings.showRuleNumbers,
                        rules.settings.showRuleNumbers != savedRules.settings.showRuleNumbers, false,
                        () -> rules.settings.showRuleNumbers = !rules.settings.showRuleNumbers));

        // The acknowledgement story, said in words.
        RuleImpact impact = d.ruleImpact();
        // `impactText` may return null, and then no note is added. The note is WARN when
        // re-acknowledgement is needed, otherwise OK.
        String note = RulesModel.impactText(c, impact);
        if (note != null) {
            card.note(note, impact.reAcknowledgement() ? Tone.WARN : Tone.OK);
        }

        // Correction only — shown only when there IS an impact to correct.
        if (!impact.changed().isEmpty()) {
            // The label key follows the current flag, and the number of changed rules is its
            // argument. For example, 3 changed rules with correction-only on uses "correction_on"
            // with 3.
            card.highlight(new Card.Toggle(c.t("ihadmin.rules.card.correction"),
                    c.t(impact.correctionOnly()
                            ? "ihadmin.rules.card.correction_on"
                            : "ihadmin.rules.card.correction_off",
                            impact.changed().size()),
                    impact.correctionOnly(), false, true,
                    () -> d.setRuleCorrectionOnly(!d.ruleCorrectionOnly())));
        }
        return card;
    }

    @Override
    protected List<BoardView.Filter> filters(AdminCtx c) {
        return List.of(
                new BoardView.Filter("all", c.t("ihadmin.content.filter.all")),
                new BoardView.Filter("changed", c.t("ihadmin.content.filter.changed")));
    }

    @Override
    protected Sel resolve(AdminCtx c, String arg) {
        // A null or blank argument selects nothing.
        if (arg == null || arg.isBlank()) {
            return null;
        }
        // Exact ids are looked up in the draft with rules checked first, so an id that exists as
        // both a rule and a category resolves to the rule.
        if (c.draft().find(Kind.RULE, arg) != null) {
            return new Sel(Kind.RULE, arg);
        }
        if (c.draft().find(Kind.RULE_CAT, arg) != null) {
            return new Sel(Kind.RULE_CAT, arg);
        }
        // "rules:general" does not start with "rule:", because its fifth character is "s", so
        // category tokens fall through to the next check. That next check strips the prefix,
        // leaving "general".
        if (arg.startsWith("rule:")) {
            return new Sel(Kind.RULE, arg.substring("rule:".length()));
        }
        if (arg.startsWith("rules:")) {
            return new Sel(Kind.RULE_CAT, arg.substring("rules:".length()));
        }
        // Last resort, with no existence check: an id containing a colon is taken as a rule,
        // anything else as a category.
        return arg.contains(":") ? new Sel(Kind.RULE, arg) : new Sel(Kind.RULE_CAT, arg);
    }

    @Override
    protected List<Row> rows(AdminCtx c, String filter) {
        InfoDraft d = c.draft();
        boolean changedOnly = "changed".equals(filter);
        RuleImpact impact = d.ruleImpact();
        // A changed rule shows "re-ack" only when it genuinely costs players
        // their acknowledgement.
        boolean reack = impact.ackRequired() && !impact.correctionOnly();

        boolean numbers = d.working().rules().settings.showRuleNumbers;
        List<Row> out = new ArrayList<>();
        // The number runs on across categories, so with three rules in the first category, the
        // next category starts at 4. It is incremented before the changed-filter skip, so filtered
        // rows keep their unfiltered numbers.
        int number = 0;
        for (DraftItem cat : d.items(Kind.RULE_CAT, null)) {
            RulesConfig.RuleCategory rc = cat.as(RulesConfig.RuleCategory.class);
            List<DraftItem> rules = d.items(Kind.RULE, cat.id());

            List<Row> children = new ArrayList<>();
            for (DraftItem item : rules) {
                number++;
                RulesConfig.Rule r = item.as(RulesConfig.Rule.class);
                // A null state means the rule is unchanged, so the "changed" filter hides it.
                if (changedOnly && item.state() == null) {
                    continue;
                }
                String sevKey = BookModel.severityKey(r.severity);
                String[] colors = BookModel.severityColors(r.severity);
                Row row = Row.item(new Sel(Kind.RULE, item.id()), 1,
                                or(r.title, Ids.leafOf(Kind.RULE, item.id())),
                                or(r.getShortText(), ""))
                        .number(numbers ? number + "." : null)
                        .chipA(c.t("infohub.book.sev." + sevKey), colors[0])
                        .state(item.state())
                        // The long text is searchable; it is not drawn.
                        .search(r.fullText);
                // Only rules in the impact's changed set get the re-ack chip, and only when
                // `reack` holds.
                if (reack && impact.changed().contains(item.id())) {
                    row = row.chipB(c.t("ihadmin.rules.chip.reack"), "#e0a23cff");
                }
                children.add(row);
            }
            // Removed rules of this category are appended after its live rules, at the same
            // indent.
            children.addAll(removedRows(c, Kind.RULE, cat.id(), 1));

            // Under the "changed" filter, a category is dropped only when it is itself unchanged
            // and none of its child rows, removed ones included, survived.
            if (changedOnly && cat.state() == null && children.isEmpty()) {
                continue;
            }
            // The header's count is the number of live rules in the category, not the number of
            // rows left after filtering.
            out.add(Row.head(new Sel(Kind.RULE_CAT, cat.id()),
                            or(rc.name, cat.id()),
                            c.t("ihadmin.rules.count", rules.size()))
                    .state(cat.state())
                    .add(new Sel(Kind.RULE, cat.id())));
            out.addAll(children);
        }
        // Deleted categories are listed last, marked REMOVED, whatever the filter.
        for (DraftItem gone : d.deleted(Kind.RULE_CAT, null)) {
            out.add(Row.head(new Sel(Kind.RULE_CAT, gone.id()),
                    d.label(Kind.RULE_CAT, gone.id()), "").state(Change.Op.REMOVED));
        }
        return out;
    }

    @Override
    protected Form form(AdminCtx c, Sel s) {
        InfoDraft d = c.draft();
        // Kinds other than a category or a rule have no form, and null is returned.
        return switch (s.kind()) {
            case RULE_CAT -> category(c, d, s);
            case RULE -> rule(c, d, s);
            default -> null;
        };
    }

    @Override
    protected String deleteText(AdminCtx c, Sel s) {
        if (s.kind() == Kind.RULE_CAT) {
            // The confirmation for deleting a category includes how many rules it currently holds
            // in the draft.
            return c.t("ihadmin.rules.del.cat", c.draft().label(s.kind(), s.id()),
                    c.draft().items(Kind.RULE, s.id()).size());
        }
        return c.t("ihadmin.rules.del.rule", c.draft().label(s.kind(), s.id()));
    }

    // ── Detail forms ─────────────────────────────────────────────────────

    private Form category(AdminCtx c, InfoDraft d, Sel s) {
        RulesConfig.RuleCategory rc = d.find(Kind.RULE_CAT, s.id(), RulesConfig.RuleCategory.class);
        // The category is not in the working draft, so the removed-item form is shown instead.
        if (rc == null) {
            return removed(c, s);
        }
        // `sv` is null for a category that has never been saved. Each saved-value argument below
        // is guarded, so a new category passes nulls.
        RulesConfig.RuleCategory sv = (RulesConfig.RuleCategory) d.saved(Kind.RULE_CAT, s.id());
        List<DraftItem> cats = d.items(Kind.RULE_CAT, null);

        Form f = new Form(c.t("ihadmin.rules.kind.cat"), or(rc.name, s.id()))
                .state(d.state(Kind.RULE_CAT, s.id()))
                .id(c.t("ihadmin.content.id_line", s.id()))
                .right(c.t("ihadmin.rules.count", rc.rules.size()))
                .position(position(cats, s.id()), cats.size())
                .duplicate(true).delete(true).rename(true)
                .view("rules:" + s.id());

        f.add(Field.section(c.t("ihadmin.rules.sec.cat")));
        // Each text field binds a getter and setter for the value and for the item's i18n map,
        // plus the saved value and saved map for comparison.
        f.add(Field.text("name", c.t("ihadmin.content.f.name"),
                        text("name", () -> rc.name, v -> rc.name = v,
                                () -> rc.i18n, m -> rc.i18n = m,
                                sv != null ? sv.name : null, sv != null ? sv.i18n : null))
                .max(80).placeholder(c.t("ihadmin.rules.ph.cat_name"))
                .changed(changed(sv, rc.name, sv != null ? sv.name : null)));
        f.add(Field.text("description", c.t("ihadmin.content.f.description"),
                        text("description", () -> rc.description, v -> rc.description = v,
                                () -> rc.i18n, m -> rc.i18n = m,
                                sv != null ? sv.description : null, sv != null ? sv.i18n : null))
                .area(64).max(400)
                .placeholder(c.t("ihadmin.rules.ph.cat_desc"))
                .hint(c.t("ihadmin.rules.f.desc_hint"))
                .changed(changed(sv, rc.description, sv != null ? sv.description : null)));

        f.add(icon(c, "icon", c.t("ihadmin.content.f.icon"), rc.icon,
                changed(sv, rc.icon, sv != null ? sv.icon : null), v -> rc.icon = v));

        // The permission is a plain input, so unlike the text fields it has no i18n binding.
        f.add(Field.input("permission", c.t("ihadmin.content.f.permission"), rc.permission,
                        plain(v -> rc.permission = v))
                .placeholder(c.t("ihadmin.content.ph.permission")).max(80)
                .hint(c.t("ihadmin.rules.f.perm_hint"))
                .changed(changed(sv, rc.permission, sv != null ? sv.permission : null)));
        return f;
    }

    private Form rule(AdminCtx c, InfoDraft d, Sel s) {
        RulesConfig.Rule r = d.find(Kind.RULE, s.id(), RulesConfig.Rule.class);
        if (r == null) {
            return removed(c, s);
        }
        RulesConfig.Rule sv = (RulesConfig.Rule) d.saved(Kind.RULE, s.id());
        // The parent category, taken from the rule id, gives the header label and the sibling list
        // used for the rule's position.
        String cat = Ids.parentOf(Kind.RULE, s.id());
        List<DraftItem> siblings = d.items(Kind.RULE, cat);
        RuleImpact impact = d.ruleImpact();

        Form f = new Form(c.t("ihadmin.rules.kind.rule"), or(r.title, Ids.leafOf(Kind.RULE, s.id())))
                .state(d.state(Kind.RULE, s.id()))
                .id(c.t("ihadmin.content.id_line", s.id()))
                .right(d.label(Kind.RULE_CAT, cat))
                .position(position(siblings, s.id()), siblings.size())
                .duplicate(true).delete(true).rename(true)
                .view("rule:" + s.id());

        // The acknowledgement note.
        boolean changed = impact.changed().contains(s.id());
        // The note is always added but visible only when this rule is in the changed set and the
        // change is not correction-only. Its text depends on whether acknowledgement is required.
        Field ackNote = Field.note("ack", Tone.WARN,
                        c.t(impact.ackRequired() ? "ihadmin.rules.msg.reack" : "ihadmin.rules.msg.marked"))
                .lines(2)
                .visible(changed && !impact.correctionOnly());
        f.add(ackNote);

        f.add(Field.section(c.t("ihadmin.rules.sec.rule")));
        f.add(Field.text("title", c.t("ihadmin.rules.f.title"),
                        text("title", () -> r.title, v -> r.title = v,
                                () -> r.i18n, m -> r.i18n = m,
                                sv != null ? sv.title : null, sv != null ? sv.i18n : null))
                .max(100).placeholder(c.t("ihadmin.rules.ph.title"))
                .changed(changed(sv, r.title, sv != null ? sv.title : null)));

        // Severity as pills; a stored value outside the known set is flagged.
        List<Field.Opt> sev = new ArrayList<>();
        for (String k : SEVERITIES) {
            sev.add(new Field.Opt(k, c.t("infohub.book.sev." + k)));
        }
        // The stored value is normalised for matching: null becomes "medium", and " High " becomes
        // "high". The pill setter writes the chosen key as is.
        String current = r.severity == null ? "medium" : r.severity.trim().toLowerCase(Locale.ROOT);
        Field sevField = Field.pills("severity", c.t("ihadmin.rules.f.severity"), sev, current,
                        v -> r.severity = v)
                .hint(c.t("ihadmin.rules.f.severity_hint"))
                .changed(changed(sv, r.severity, sv != null ? sv.severity : null));
        // A stored value such as "severe" matches no pill and gets an extra line quoting the raw
        // value. A null never reaches here, because it was mapped to "medium".
        if (!SEVERITIES.contains(current)) {
            sevField.extra(c.t("ihadmin.rules.sev.unknown", String.valueOf(r.severity)));
        }
        f.add(sevField);

        f.add(Field.text("shortText", c.t("ihadmin.rules.f.short"),
                        text("shortText", () -> r.shortText, v -> r.shortText = v,
                                () -> r.i18n, m -> r.i18n = m,
                                sv != null ? sv.shortText : null, sv != null ? sv.i18n : null))
                .max(160).placeholder(c.t("ihadmin.rules.ph.short"))
                .hint(c.t("ihadmin.rules.f.short_hint"))
                .changed(changed(sv, r.shortText, sv != null ? sv.shortText : null)));
        f.add(Field.text("fullText", c.t("ihadmin.rules.f.full"),
                        text("fullText", () -> r.fullText, v -> r.fullText = v,
                                () -> r.i18n, m -> r.i18n = m,
                                sv != null ? sv.fullText : null, sv != null ? sv.i18n : null))
                .area(110).max(2000).placeholder(c.t("ihadmin.rules.ph.full"))
                .hint(c.t("ihadmin.content.markup_hint"))
                .changed(changed(sv, r.fullText, sv != null ? sv.fullText : null)));

        f.add(Field.text("consequence", c.t("ihadmin.rules.f.consequence"),
                        text("consequence", () -> r.consequence, v -> r.consequence = v,
                                () -> r.i18n, m -> r.i18n = m,
                                sv != null ? sv.consequence : null, sv != null ? sv.i18n : null))
                .max(160).placeholder(c.t("ihadmin.rules.ph.consequence"))
                .changed(changed(sv, r.consequence, sv != null ? sv.consequence : null)));

        // The legacy description field — shown only while it still holds text.
        boolean legacy = r.description != null && !r.description.isBlank();
        // The legacy field stays in the form but hides as soon as its text is blank, including
        // after the user clears it and the form is rebuilt.
        f.add(Field.text("description", c.t("ihadmin.rules.f.legacy"),
                        text("description", () -> r.description, v -> r.description = v,
                                () -> r.i18n, m -> r.i18n = m,
                                sv != null ? sv.description : null, sv != null ? sv.i18n : null))
                .area(64).max(1000).hint(c.t("ihadmin.rules.f.legacy_hint"))
                .visible(legacy)
                .changed(changed(sv, r.description, sv != null ? sv.description : null)));
        return f;
    }
}
