/*
 * Checks an admin draft of InfoHub content by comparing the working ContentSet with the saved base
 * and collecting Issues, each with a severity, a message key, arguments and a jump target into the
 * editing dialog. The two draft-based entry points both lead into one static validate. That method
 * builds a Checks object and runs the section checks in a fixed order: files, rules, FAQ, news,
 * pages, tiles, team, server, commands, main settings and translations. Last, finish() marks each
 * finding as introduced by the draft or already present in the saved state. Input errors
 * remembered by the draft are appended afterwards and never pass through finish().
 */
package com.talmevia.infohub.admin;

import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;
import com.talmevia.infohub.service.BookTargets;
import com.talmevia.infohub.service.NewsLogic;
import com.talmevia.infohub.service.QuickAccessLookup;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Runs every check over <b>a draft as it stands</b>, not just the current dialog.
 *
 * <p>Each {@link Issue} carries the jump into the dialog that can fix it.</p>
 */
final class ContentValidator {

    /**
     * Holder for static entry points only; no instance is ever created.
     */
    private ContentValidator() {}

    /** Known rule severities, compared trimmed and in lower case. */
    static final Set<String> SEVERITIES = Set.of("low", "medium", "high", "critical");

    /**
     * Requires a leading '#' and exactly 3, 6 or 8 hex digits, matched against the whole string.
     * For example "#fff" and "#ff00ff80" pass, while "ff00ff" (no hash) and "#ffff" (four digits)
     * fail.
     */
    private static final Pattern COLOR = Pattern.compile("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    /**
     * Validate the whole draft, including the <em>input</em> problems the draft
     * remembers.
     *
     * @param d the draft to judge
     * @return every problem the draft has, input problems included
     */
    static List<Issue> validate(InfoDraft d) {
        // Takes the console-definition right from the draft itself; callers that need another
        // answer use the two-argument overload.
        return validate(d, d.mayConsole());
    }

    /**
     * Validate with the right to <em>define</em> a console tile given explicitly.
     *
     * @param d          the draft to judge
     * @param mayConsole whether a console tile not inherited unchanged from the saved
     *                   file is acceptable to save
     * @return every problem the draft has, input problems included
     */
    static List<Issue> validate(InfoDraft d, boolean mayConsole) {
        // Content checks run first and their findings get their inDraft flag from finish(). The
        // draft's own input errors are appended after that step, so they keep whatever flag they
        // were created with.
        List<Issue> out = validate(d.base(), d.working(), d.replaceBroken(), mayConsole, d.ruleCorrectionOnly(), d.ctx().env());
        out.addAll(d.inputErrors());
        return out;
    }

    /**
     * Run every check.
     *
     * @param base         the state the files are in right now
     * @param work         the draft to judge
     * @param replaceBroken broken files that have been ticked for overwriting
     * @param mayConsole   whether the right to <em>define</em> a console tile is granted
     * @param correctionOnly whether rule-text changes are saved as corrections
     * @param env          what the runtime can see
     * @return every problem the draft has
     */
    static List<Issue> validate(ContentSet base, ContentSet work, Set<FileId> replaceBroken, boolean mayConsole,
                                boolean correctionOnly, ValidationEnv env) {
        // The constructor computes the changed-file set once. The call order below is also the
        // order of issues in the result, so broken-file findings always come first. finish() must
        // run last because it reads every collected finding.
        Checks c = new Checks(base, work, env);
        c.files(replaceBroken);
        c.rules(correctionOnly);
        c.faq();
        c.news();
        c.pages();
        c.tiles(mayConsole);
        c.team();
        c.server();
        c.commands();
        c.main();
        c.translations();
        return c.finish();
    }

    /**
     * Per-run state for a single validation: the saved and working sets, the runtime view, and the
     * list that every check appends to.
     */
    private static final class Checks {

        final ContentSet base;
        final ContentSet work;
        final ValidationEnv env;
        /**
         * Raw findings, all created with inDraft false; finish() returns them in the same order
         * with the final flag set.
         */
        final List<Issue> out = new ArrayList<>();

        /** The files that differ between the saved state and the draft. */
        final Set<FileId> changedFiles;

        Checks(ContentSet base, ContentSet work, ValidationEnv env) {
            this.base = base;
            this.work = work;
            this.env = env;
            // Computed once because finish() consults it for every file-level and duplicate-id
            // finding.
            this.changedFiles = DraftDiff.changedFiles(base, work);
        }

        /**
         * Object-level finding: kind and id are stored on the Issue so that finish() can diff that
         * item against the saved state, and the jump target opens the named field.
         */
        void add(Severity s, String key, Kind kind, String id, String field, Object... args) {
            out.add(new Issue(s, key, args, JumpTarget.of(kind, id, field), kind, id, false));
        }

        /**
         * File-level finding: kind is left null and the object id holds the file path. finish()
         * relies on that null to tell these apart and maps the path back with FileId.ofPath.
         */
        void addFile(Severity s, String key, FileId f, Object... args) {
            out.add(new Issue(s, key, args, JumpTarget.file(f), null, f.path(), false));
        }

        /**
         * Work out which findings the draft introduced.
         *
         * <p>File findings count as in the draft when their file changed. Object
         * findings count when their item differs from the saved state. A duplicate
         * id counts when its file changed and the saved state did not already hold
         * the same duplicate.</p>
         */
        List<Issue> finish() {
            // Kinds and ids are looked up per finding, so the result has exactly one entry per
            // collected issue, in collection order.
            List<Issue> result = new ArrayList<>(out.size());
            Map<String, Boolean> cache = new HashMap<>();
            for (Issue i : out) {
                boolean inDraft;
                // A null kind can only come from addFile, so the finding is tied to a whole file
                // and counts as new only when that file changed.
                if (i.kind() == null) {
                    FileId f = FileId.ofPath(i.objectId());
                    // If the stored path maps to no FileId, the finding is treated as already
                    // present.
                    inDraft = f != null && changedFiles.contains(f);
                } else if (i.key().equals("ihadmin.issue.duplicate_id")) {
                    // A duplicate id counts as new only if its file changed and the saved state
                    // did not already hold the same duplicate. The filter keeps base items under
                    // the same parent with the same id, and skip(1).findAny() is true only when at
                    // least two exist. For example, if the saved category already had two rules
                    // with id "a", the finding stays old.
                    inDraft = changedFiles.contains(i.kind().fileOf(i.objectId()))
                            && !Lookup.items(base, i.kind(), Ids.parentOf(i.kind(), i.objectId()))
                            .stream().filter(x -> i.objectId().equals(x.id())).skip(1).findAny().isPresent();
                } else {
                    // Items often carry several findings, so the diff result is cached per
                    // "kind|id". An item counts as changed whenever DraftDiff.state returns
                    // anything non-null.
                    inDraft = cache.computeIfAbsent(i.kind() + "|" + i.objectId(),
                            k -> DraftDiff.state(base, work, i.kind(), i.objectId()) != null);
                }
                result.add(i.withInDraft(inDraft));
            }
            return result;
        }

        /**
         * Only files whose saved state is BROKEN are reported; readable files produce nothing
         * here.
         */
        void files(Set<FileId> replaceBroken) {
            for (FileId f : FileId.values()) {
                ContentSet.FileInfo info = base.info(f);
                if (info.state() != ContentSet.FileState.BROKEN) {
                    continue;
                }
                // A broken file the editor has ticked for overwriting is only a warning, since
                // saving replaces it. Otherwise it is an error carrying the parse error text,
                // which String.valueOf renders as "null" when none was recorded.
                if (replaceBroken.contains(f)) {
                    addFile(Severity.WARNING, "ihadmin.issue.file_replace", f, f.path());
                } else {
                    addFile(Severity.ERROR, "ihadmin.issue.file_broken", f, f.path(), String.valueOf(info.error()));
                }
            }
        }

        // ===================================================== content

        void rules(boolean correctionOnly) {
            // Uniqueness is tracked on the draft item id c.id(), while the blank check reads the
            // config field cat.id. A category with a blank id warns and is left out of the
            // duplicate test.
            Set<String> catIds = new HashSet<>();
            for (DraftItem c : Lookup.items(work, Kind.RULE_CAT, null)) {
                RulesConfig.RuleCategory cat = c.as(RulesConfig.RuleCategory.class);
                if (cat.id == null || cat.id.isBlank()) {
                    add(Severity.WARNING, "ihadmin.issue.rule_cat_no_id", Kind.RULE_CAT, c.id(), "id");
                } else if (!catIds.add(c.id())) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.RULE_CAT, c.id(), "id", c.id());
                }
                if (blank(cat.name)) {
                    add(Severity.WARNING, "ihadmin.issue.name_missing", Kind.RULE_CAT, c.id(), "name");
                }
                // Icon ids are checked against the items the runtime knows; blank icons are
                // ignored.
                item(cat.icon, Kind.RULE_CAT, c.id(), "icon");

                // A fresh set for each category, so the same rule id in two different categories
                // is not reported as a duplicate.
                Set<String> ruleIds = new HashSet<>();
                for (DraftItem r : Lookup.items(work, Kind.RULE, c.id())) {
                    RulesConfig.Rule rule = r.as(RulesConfig.Rule.class);
                    if (rule.id == null || rule.id.isBlank()) {
                        add(Severity.WARNING, "ihadmin.issue.rule_no_id", Kind.RULE, r.id(), "id");
                    } else if (!ruleIds.add(r.id())) {
                        add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.RULE, r.id(), "id", rule.id);
                    }
                    if (blank(rule.title)) {
                        add(Severity.WARNING, "ihadmin.issue.title_missing", Kind.RULE, r.id(), "title");
                    }
                    // Warns only when both the short and the full text are blank. The jump goes to
                    // the full-text field.
                    if (blank(rule.getShortText()) && blank(rule.getFullText())) {
                        add(Severity.WARNING, "ihadmin.issue.text_missing", Kind.RULE, r.id(), "fullText");
                    }
                    // Severity is trimmed and lower-cased before lookup, so " High " passes. Null
                    // or an unknown word such as "urgent" warns, with null shown as "null".
                    if (rule.severity == null
                            || !SEVERITIES.contains(rule.severity.trim().toLowerCase(Locale.ROOT))) {
                        add(Severity.WARNING, "ihadmin.issue.severity_unknown", Kind.RULE, r.id(), "severity",
                                String.valueOf(rule.severity));
                    }
                }
            }
            // Report how the rule changes affect acknowledgement, including the
            // changes saved as corrections.
            RuleImpact impact = RuleChanges.impact(base, work, correctionOnly);
            // The count is the sum of changed, added and removed rules. For example, 2 changed, 1
            // added and 0 removed reports 3.
            if (impact.ackRequired() && impact.reAcknowledgement()) {
                add(Severity.INFO, "ihadmin.issue.rules_reack", Kind.SETTINGS, "rulesOptions",
                        "requireAcknowledgement",
                        impact.changed().size() + impact.added().size() + impact.removed().size());
            }
            // Only reported when corrections are on and at least one rule text actually changed;
            // the argument is the number of changed rules.
            if (correctionOnly && !impact.changed().isEmpty()) {
                add(Severity.INFO, "ihadmin.issue.rules_correction", Kind.SETTINGS, "rulesOptions", "correctionOnly",
                        impact.changed().size());
            }
        }

        void faq() {
            // Both sets live outside the category loop, so question ids are checked for uniqueness
            // across all categories. Category ids are only checked within the list of categories.
            Set<String> catIds = new HashSet<>();
            Set<String> questionIds = new HashSet<>();
            for (DraftItem c : Lookup.items(work, Kind.FAQ_CAT, null)) {
                FaqConfig.FaqCategory cat = c.as(FaqConfig.FaqCategory.class);
                // Categories with a blank id are skipped for the duplicate test rather than
                // reported.
                if (!blank(cat.id) && !catIds.add(c.id())) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.FAQ_CAT, c.id(), "id", c.id());
                }
                if (blank(cat.name)) {
                    add(Severity.WARNING, "ihadmin.issue.name_missing", Kind.FAQ_CAT, c.id(), "name");
                }
                for (DraftItem q : Lookup.items(work, Kind.FAQ, c.id())) {
                    FaqConfig.FaqEntry e = q.as(FaqConfig.FaqEntry.class);
                    // Question ids must be unique across all categories.
                    String qid = Ids.leafOf(Kind.FAQ, q.id());
                    // The colon test reads the config field e.id. The duplicate test below uses
                    // the leaf of the draft item id instead.
                    if (e.id != null && e.id.contains(":")) {
                        add(Severity.WARNING, "ihadmin.issue.id_colon", Kind.FAQ, q.id(), "id", e.id);
                    }
                    // Because the leaf is compared, two categories that each hold a question
                    // "join" collide here.
                    if (!questionIds.add(qid)) {
                        add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.FAQ, q.id(), "id", qid);
                    }
                    if (blank(e.question)) {
                        add(Severity.WARNING, "ihadmin.issue.question_missing", Kind.FAQ, q.id(), "question");
                    }
                    if (blank(e.answer)) {
                        add(Severity.WARNING, "ihadmin.issue.answer_missing", Kind.FAQ, q.id(), "answer");
                    }
                    // An entry without a link list is finished after its text checks; null
                    // elements inside the list are skipped one by one.
                    if (e.relatedLinks == null) {
                        continue;
                    }
                    for (int i = 0; i < e.relatedLinks.size(); i++) {
                        FaqConfig.RelatedLink link = e.relatedLinks.get(i);
                        if (link == null) {
                            continue;
                        }
                        // All link findings share one field, so the link's 1-based position is
                        // passed as an argument; the third link reports 3.
                        String field = "relatedLinks";
                        if (blank(link.url)) {
                            // A link without a target gets only this warning and no target check.
                            add(Severity.WARNING, "ihadmin.issue.link_no_target", Kind.FAQ, q.id(), field, i + 1);
                            continue;
                        }
                        // A link is treated as a book target unless its action is "command" or
                        // "url" (any case) or its url starts with "http", which also covers https.
                        // For example, action null with url "rules" is resolved, while action
                        // "URL" is skipped.
                        boolean bookLink = !"command".equalsIgnoreCase(link.action)
                                && !"url".equalsIgnoreCase(link.action) && !link.url.startsWith("http");
                        if (bookLink) {
                            target(NewsLogic.linkTarget(link.url.trim()), link.url, Kind.FAQ, q.id(), field);
                        }
                    }
                }
            }
        }

        void news() {
            // News ids are tracked on the config field a.id. A blank or colon-containing id is an
            // error and is not added to the set.
            Set<String> ids = new HashSet<>();
            // The zone and the current time are read once, so every entry is compared against the
            // same instant.
            ZoneId zone = ZoneId.systemDefault();
            long now = System.currentTimeMillis();
            for (DraftItem n : Lookup.items(work, Kind.NEWS, null)) {
                ServerInfoConfig.Announcement a = n.as(ServerInfoConfig.Announcement.class);
                if (blank(a.id) || a.id.contains(":")) {
                    add(Severity.ERROR, "ihadmin.issue.news_id", Kind.NEWS, n.id(), "id", String.valueOf(a.id));
                } else if (!ids.add(a.id)) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.NEWS, n.id(), "id", a.id);
                }
                if (blank(a.title)) {
                    add(Severity.WARNING, "ihadmin.issue.title_missing", Kind.NEWS, n.id(), "title");
                }
                if (blank(a.text)) {
                    add(Severity.WARNING, "ihadmin.issue.text_missing", Kind.NEWS, n.id(), "text");
                }
                // Entries without a known type are reported together with the type
                // they normalize to.
                if (a.type == null || !NewsLogic.TYPES.contains(a.type)) {
                    // Reports both the raw type (null shown as "null") and what
                    // NewsLogic.normalizeType makes of it.
                    add(Severity.INFO, "ihadmin.issue.news_legacy_type", Kind.NEWS, n.id(), "type",
                            String.valueOf(a.type), NewsLogic.normalizeType(a.type));
                }
                // A result of 0 is read as "could not parse". The blank tests below keep an empty
                // field from being reported as invalid.
                long date = NewsLogic.parseMillis(a.date, zone, false);
                long expires = NewsLogic.parseMillis(a.expiresAt, zone, true);
                if (!blank(a.date) && date == 0) {
                    add(Severity.ERROR, "ihadmin.issue.date_invalid", Kind.NEWS, n.id(), "date", a.date);
                }
                if (!blank(a.expiresAt) && expires == 0) {
                    add(Severity.ERROR, "ihadmin.issue.date_invalid", Kind.NEWS, n.id(), "expiresAt", a.expiresAt);
                }
                // An expiry before the date warns. Because of the else-if, such an entry is not
                // also reported as expired. For example, date 2000 ms and expiry 1000 ms gives
                // only this warning.
                if (date > 0 && expires > 0 && expires < date) {
                    add(Severity.WARNING, "ihadmin.issue.news_expires_before", Kind.NEWS, n.id(), "expiresAt");
                } else if (expires > 0 && now > expires) {
                    add(Severity.INFO, "ihadmin.issue.news_expired", Kind.NEWS, n.id(), "expiresAt", a.expiresAt);
                }
                // The optional link travels with the entry and must point somewhere real.
                if (!blank(a.link)) {
                    // The link text is passed to NewsLogic.linkTarget untrimmed, unlike FAQ links;
                    // a null result becomes target_invalid.
                    target(NewsLogic.linkTarget(a.link), a.link, Kind.NEWS, n.id(), "link");
                }
            }
        }

        void pages() {
            // Pages are read straight from the working page list, in file order, rather than
            // through Lookup.
            Set<String> ids = new HashSet<>();
            for (CustomPagesConfig.CustomPage p : work.pages().pages) {
                // A page without an id cannot be addressed as an item, so the finding goes to the
                // pages file with the title as its argument. None of the page's other checks run.
                if (blank(p.id)) {
                    addFile(Severity.ERROR, "ihadmin.issue.page_no_id", FileId.PAGES, String.valueOf(p.title));
                    continue;
                }
                // A colon in the id is an error, but the page is still checked further.
                if (p.id.contains(":")) {
                    add(Severity.ERROR, "ihadmin.issue.id_colon", Kind.PAGE, p.id, "id", p.id);
                }
                if (!ids.add(p.id)) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.PAGE, p.id, "id", p.id);
                }
                if (blank(p.title)) {
                    add(Severity.WARNING, "ihadmin.issue.title_missing", Kind.PAGE, p.id, "title");
                }
                item(p.icon, Kind.PAGE, p.id, "icon");
                // Only grid pages carry grid items worth checking; other page types stop after the
                // title and icon checks.
                if (p.type != CustomPagesConfig.PageType.GRID) {
                    continue;
                }
                for (int i = 0; i < p.gridItems.size(); i++) {
                    CustomPagesConfig.GridItem g = p.gridItems.get(i);
                    // Grid items have no id of their own, so one is built from the page id and the
                    // item's index.
                    String gid = Ids.pageItem(p.id, i);
                    if (blank(g.actionValue)) {
                        add(Severity.WARNING, "ihadmin.issue.grid_no_value", Kind.GRID_ITEM, gid, "actionValue");
                        continue;
                    }
                    // A page link is recognised by the action "page" (any case) or by a value
                    // starting with "page:", which is case-sensitive. Both "page:home" and action
                    // "page" with value "home" resolve to the id "home".
                    if ("page".equalsIgnoreCase(g.action) || g.actionValue.trim().startsWith("page:")) {
                        String v = g.actionValue.trim();
                        String pageId = v.startsWith("page:") ? v.substring(5) : v;
                        if (Lookup.find(work, Kind.PAGE, pageId) == null) {
                            add(Severity.WARNING, "ihadmin.issue.target_missing", Kind.GRID_ITEM, gid,
                                    "actionValue", v);
                        }
                    }
                }
            }
        }

        void tiles(boolean mayConsole) {
            // Console tiles are matched by signature: a tile inherited unchanged from
            // the saved file stays quiet, while an added or changed signature is a
            // fresh definition that needs the define right.
            QuickAccessConfig qa = work.quickAccess();
            // A mutable copy of the saved signatures. Each matching draft tile consumes one
            // occurrence, so two identical saved console tiles allow two in the draft, and a third
            // counts as new.
            List<String> savedConsole = new ArrayList<>(TileConsole.signatures(base.quickAccess()));
            // The two sidebars are checked separately, each against its own row limit; a side
            // missing from the draft is skipped.
            for (String side : List.of("L", "R")) {
                QuickAccessConfig.QuickAccessSidebarConfig sb = Lookup.side(work, side);
                if (sb == null) {
                    continue;
                }
                // Rows are counted per category as the ceiling of buttons over
                // BUTTONS_PER_CATEGORY, at least 1 when the category has buttons or a title. Empty
                // untitled categories take no row. With B buttons per category, 2B+1 buttons gives
                // (3B)/B = 3 rows.
                int rows = 0;
                for (DraftItem h : Lookup.items(work, Kind.TILE_HEAD, side)) {
                    QuickAccessConfig.QuickAccessCategory cat = h.as(QuickAccessConfig.QuickAccessCategory.class);
                    int n = cat.buttons.size();
                    if (n > 0 || cat.title != null) {
                        rows += Math.max(1, (n + QuickAccessLookup.BUTTONS_PER_CATEGORY - 1) / QuickAccessLookup.BUTTONS_PER_CATEGORY);
                    }
                    item(cat.icon, Kind.TILE_HEAD, h.id(), "icon");
                    for (DraftItem t : Lookup.items(work, Kind.TILE, h.id())) {
                        QuickAccessConfig.QuickAccessButton b = t.as(QuickAccessConfig.QuickAccessButton.class);
                        if (blank(b.command)) {
                            add(Severity.WARNING, "ihadmin.issue.tile_no_command", Kind.TILE, t.id(), "command");
                        } else if (BookTargets.isJump(b.command)) {
                            target(BookTargets.fromJump(b.command), b.command, Kind.TILE, t.id(), "command");
                        }
                        item(b.icon, Kind.TILE, t.id(), "icon");
                        // A placeholder console tile is an error whether or not the editor holds
                        // the define right.
                        if (TileConsole.placeholderConsole(b)) {
                            add(Severity.ERROR, "ihadmin.issue.console_placeholder", Kind.TILE, t.id(), "runAsConsole");
                        }
                        if (b.runAsConsole) {
                            String sig = TileConsole.signature(b.command, b.permission);
                            // remove() returns false when no unconsumed saved tile has the same
                            // command and permission signature. Such a tile is new or changed and
                            // is an error only without the right. With the right, matches are
                            // still consumed, but no issue results.
                            if (!savedConsole.remove(sig) && !mayConsole) {
                                // New or changed console definition by an editor
                                // without the define right.
                                add(Severity.ERROR, "ihadmin.issue.console_right", Kind.TILE, t.id(), "runAsConsole",
                                        "ks.core.admin.dialog.console");
                            }
                        }
                    }
                }
                // The over-limit warning is attached to the tiles.left or tiles.right settings
                // with no field. Its arguments are the counted rows, the limit and the buttons per
                // category.
                if (rows > QuickAccessLookup.MAX_PHYSICAL_CATEGORIES) {
                    add(Severity.WARNING, "ihadmin.issue.tile_limit", Kind.SETTINGS, "L".equals(side) ? "tiles.left" : "tiles.right", null,
                            rows, QuickAccessLookup.MAX_PHYSICAL_CATEGORIES, QuickAccessLookup.BUTTONS_PER_CATEGORY);
                }
            }
            // Any signature left over had no matching draft tile, so a saved console tile was
            // removed or changed. A changed tile therefore yields both console_right and this
            // finding. Nothing is reported when the draft has no quick-access config at all.
            if (!savedConsole.isEmpty() && !mayConsole && qa != null) {
                // A saved console tile is missing from the draft.
                addFile(Severity.ERROR, "ihadmin.issue.console_removed", FileId.QUICKACCESS, "ks.core.admin.dialog.console");
            }
        }

        void team() {
            // Rank ids are collected before members are checked, so member ranks are validated
            // against the draft's ranks. The comparison is exact and case-sensitive.
            Set<String> rankIds = new HashSet<>();
            for (DraftItem r : Lookup.items(work, Kind.RANK, null)) {
                TeamConfig.RankDefinition rank = r.as(TeamConfig.RankDefinition.class);
                // A rank without an id is reported on the team file under its name, and its other
                // checks are skipped.
                if (blank(rank.id)) {
                    addFile(Severity.ERROR, "ihadmin.issue.rank_no_id", FileId.TEAM, String.valueOf(rank.name));
                    continue;
                }
                if (!rankIds.add(rank.id)) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.RANK, r.id(), "id", rank.id);
                }
                if (blank(rank.name)) {
                    add(Severity.WARNING, "ihadmin.issue.name_missing", Kind.RANK, r.id(), "name");
                }
                // Colour is only checked when present; surrounding spaces are trimmed before
                // matching, but the raw value is reported.
                if (rank.color != null && !COLOR.matcher(rank.color.trim()).matches()) {
                    add(Severity.WARNING, "ihadmin.issue.color_invalid", Kind.RANK, r.id(), "color", rank.color);
                }
                item(rank.icon, Kind.RANK, r.id(), "icon");
            }
            for (DraftItem m : Lookup.items(work, Kind.MEMBER, null)) {
                TeamConfig.TeamMember member = m.as(TeamConfig.TeamMember.class);
                if (blank(member.name)) {
                    add(Severity.WARNING, "ihadmin.issue.member_no_name", Kind.MEMBER, m.id(), "name");
                }
                if (!blank(member.rank) && !rankIds.contains(member.rank)) {
                    add(Severity.WARNING, "ihadmin.issue.member_rank_unknown", Kind.MEMBER, m.id(), "rank", member.rank);
                }
                // The uuid is trimmed and parsed with UUID.fromString; the
                // IllegalArgumentException it throws on bad input becomes a warning.
                if (!blank(member.uuid)) {
                    try {
                        UUID.fromString(member.uuid.trim());
                    } catch (IllegalArgumentException e) {
                        add(Severity.WARNING, "ihadmin.issue.uuid_invalid", Kind.MEMBER, m.id(), "uuid", member.uuid);
                    }
                }
            }
        }

        void server() {
            Set<String> ids = new HashSet<>();
            // Links are read by index from the working server info. Duplicate detection uses the
            // link id, which also serves as the item id.
            for (int i = 0; i < work.serverInfo().links.size(); i++) {
                ServerInfoConfig.LinkDefinition l = work.serverInfo().links.get(i);
                if (blank(l.id)) {
                    // A link without an id cannot be addressed as an item.
                    addFile(Severity.WARNING, "ihadmin.issue.link_no_id", FileId.SERVERINFO, String.valueOf(l.name));
                    continue;
                }
                if (!ids.add(l.id)) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.LINK, l.id, "id", l.id);
                }
                if (blank(l.url)) {
                    add(Severity.WARNING, "ihadmin.issue.link_no_url", Kind.LINK, l.id, "url");
                }
                if (blank(l.name)) {
                    add(Severity.WARNING, "ihadmin.issue.name_missing", Kind.LINK, l.id, "name");
                }
            }
            // Custom stats are only checked for a name; they carry no id rules here.
            for (DraftItem s : Lookup.items(work, Kind.STAT, null)) {
                if (blank(s.as(ServerInfoConfig.CustomStat.class).name)) {
                    add(Severity.WARNING, "ihadmin.issue.name_missing", Kind.STAT, s.id(), "name");
                }
            }
            // The server's own display name is a settings-level finding.
            if (blank(work.serverInfo().server.name)) {
                add(Severity.WARNING, "ihadmin.issue.name_missing", Kind.SETTINGS, "server", "name");
            }
        }

        void commands() {
            // Command category ids are collected from the config field. Custom commands are
            // checked against this set afterwards, so this loop must come first.
            Set<String> ids = new HashSet<>();
            for (DraftItem c : Lookup.items(work, Kind.CMD_CAT, null)) {
                CommandsConfig.CategoryDefinition cat = c.as(CommandsConfig.CategoryDefinition.class);
                if (blank(cat.id)) {
                    addFile(Severity.ERROR, "ihadmin.issue.cmd_cat_no_id", FileId.COMMANDS, String.valueOf(cat.name));
                    // A category without an id is reported on the commands file and never enters
                    // the id set.
                    continue;
                }
                if (!ids.add(cat.id)) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.CMD_CAT, c.id(), "id", cat.id);
                }
                if (blank(cat.name)) {
                    add(Severity.WARNING, "ihadmin.issue.name_missing", Kind.CMD_CAT, c.id(), "name");
                }
            }
            for (DraftItem c : Lookup.items(work, Kind.CUSTOM_CMD, null)) {
                CommandsConfig.CustomCommandDefinition def = c.as(CommandsConfig.CustomCommandDefinition.class);
                if (blank(def.name)) {
                    add(Severity.ERROR, "ihadmin.issue.custom_cmd_no_name", Kind.CUSTOM_CMD, c.id(), "name");
                }
                // A custom command naming a category that is absent or had a blank id warns. An
                // empty category is allowed.
                if (!blank(def.category) && !ids.contains(def.category)) {
                    add(Severity.WARNING, "ihadmin.issue.cmd_category_unknown", Kind.CUSTOM_CMD, c.id(), "category",
                            def.category);
                }
            }
        }

        // ===================================================== main config

        void main() {
            InfoHubConfig.MainConfig m = work.main();

            // A missing main command is an error, but command-name checks still run on whatever
            // names exist.
            if (m.command == null || blank(m.command.name)) {
                add(Severity.ERROR, "ihadmin.issue.command_missing", Kind.SETTINGS, "command", "name");
            }
            commandNames();

            InfoHubConfig.InfoItemConfig ii = m.infoItem;
            // The info item id is only checked while the info item is enabled; the id is trimmed
            // for the lookup.
            if (ii.enabled && !blank(ii.itemId) && !env.itemExists(ii.itemId.trim())) {
                add(Severity.WARNING, "ihadmin.issue.item_unknown", Kind.SETTINGS, "infoItem", "itemId", ii.itemId);
            }
            // Bounds are inclusive. Hotbar slots 0 to 8 cover nine slots, and 525600 minutes
            // equals 365 days of 1440 minutes.
            range(ii.hotbarSlot, 0, 8, "infoItem", "hotbarSlot");
            range(ii.giveDelaySeconds, 0, 3600, "infoItem", "giveDelaySeconds");
            range(m.joinMessage.delaySeconds, 0, 3600, "join", "delaySeconds");
            range(m.joinMessage.cooldownMinutes, 0, 525600, "join", "cooldownMinutes");
            range(m.globalSearch.minQueryLength, 1, 50, "search", "minQueryLength");
            range(m.globalSearch.maxResults, 1, 500, "search", "maxResults");

            Set<String> linkIds = new HashSet<>();
            // Book link ids must be unique among book links. A blank id is reported on the main
            // file under the link's label.
            for (DraftItem l : Lookup.items(work, Kind.BOOK_LINK, null)) {
                InfoHubConfig.BookLink link = l.as(InfoHubConfig.BookLink.class);
                if (blank(link.id)) {
                    addFile(Severity.WARNING, "ihadmin.issue.book_link_no_id", FileId.MAIN, String.valueOf(link.label));
                    continue;
                }
                if (!linkIds.add(link.id)) {
                    add(Severity.ERROR, "ihadmin.issue.duplicate_id", Kind.BOOK_LINK, l.id(), "id", link.id);
                }
                if (blank(link.command)) {
                    add(Severity.WARNING, "ihadmin.issue.book_link_no_command", Kind.BOOK_LINK, l.id(), "command");
                }
                // A missing plugin is only informational, and only for enabled links.
                if (link.enabled && !blank(link.plugin) && !env.pluginLoaded(link.plugin.trim())) {
                    add(Severity.INFO, "ihadmin.issue.plugin_not_loaded", Kind.BOOK_LINK, l.id(), "plugin", link.plugin);
                }
                item(link.icon, Kind.BOOK_LINK, l.id(), "icon");
            }
        }

        private void commandNames() {
            // Maps each normalised name to the first source that used it, which decides which
            // later source gets the duplicate error.
            Map<String, CommandNames.Source> seen = new HashMap<>();
            InfoHubConfig.MainConfig m = work.main();
            List<CommandNames.Source> sources = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Order of collection is main command, its aliases, enabled sections, then pages. For
            // a repeated name, the earliest source stays quiet and every later one is flagged.
            if (m.command != null) {
                collect(m.command.name, new CommandNames.Source(Kind.SETTINGS, "command", "name"), sources, names);
                if (m.command.aliases != null) {
                    for (String a : m.command.aliases) {
                        collect(a, new CommandNames.Source(Kind.SETTINGS, "command", "aliases"), sources, names);
                    }
                }
            }
            // Enabled side sections only: a disabled one releases its name again.
            for (DraftItem s : Lookup.items(work, Kind.SECTION, null)) {
                InfoHubConfig.SectionConfig sc = s.as(InfoHubConfig.SectionConfig.class);
                if (!sc.enabled) {
                    continue;
                }
                collect(sc.command, new CommandNames.Source(Kind.SECTION, s.id(), "command"), sources, names);
                if (sc.commandAliases != null) {
                    for (String a : sc.commandAliases) {
                        collect(a, new CommandNames.Source(Kind.SECTION, s.id(), "commandAliases"), sources, names);
                    }
                }
            }
            // Collect every source once, before any check fires.
            for (CustomPagesConfig.CustomPage p : work.pages().pages) {
                if (blank(p.id)) {
                    continue;
                }
                collect(p.command, new CommandNames.Source(Kind.PAGE, p.id, "command"), sources, names);
                for (String a : p.commandAliases) {
                    collect(a, new CommandNames.Source(Kind.PAGE, p.id, "commandAliases"), sources, names);
                }
            }
            // One snapshot of the names other plugins hold.
            Set<String> foreign = env.foreignCommands();
            // Checks run in precedence order: reserved, then duplicate, then taken by another
            // plugin, so a name gets at most one finding. For example, main command "info" and a
            // page command "info" give only the page an error.
            for (int i = 0; i < names.size(); i++) {
                String n = names.get(i);
                CommandNames.Source src = sources.get(i);
                if (InfoHubPlugin.isReservedName(n)) {
                    add(Severity.WARNING, "ihadmin.issue.command_reserved", src.kind(), src.id(), src.field(), "/" + n);
                } else if (seen.containsKey(n)) {
                    add(Severity.ERROR, "ihadmin.issue.command_duplicate", src.kind(), src.id(), src.field(), "/" + n);
                } else if (foreign.contains(n)) {
                    add(Severity.WARNING, "ihadmin.issue.command_taken", src.kind(), src.id(), src.field(), "/" + n);
                }
                // Reserved names are recorded too, so a later repeat of a reserved name is still
                // reported as reserved, because that check comes first.
                seen.putIfAbsent(n, src);
            }

            // Names added or dropped since the commands were registered only take
            // effect after a restart.
            Set<String> registered = env.registeredCommands();
            // An empty registered set means no names are known to be registered, and no restart
            // note is produced.
            if (!registered.isEmpty()) {
                Set<String> wanted = CommandNames.wanted(work).keySet();
                // TreeSets give sorted output: added names first, then dropped ones. For example,
                // added {help} and gone {faq} gives "/help, /faq".
                Set<String> added = new TreeSet<>(wanted);
                added.removeAll(registered);
                Set<String> gone = new TreeSet<>(registered);
                gone.removeAll(wanted);
                if (!added.isEmpty() || !gone.isEmpty()) {
                    Set<String> all = new LinkedHashSet<>();
                    for (String a : added) {
                        all.add("/" + a);
                    }
                    for (String g : gone) {
                        all.add("/" + g);
                    }
                    addFile(Severity.INFO, "ihadmin.issue.restart_needed", FileId.MAIN, String.join(", ", all));
                }
            }
        }

        /** Keep the source paired with the name, so that a skipped blank can never
         *  shift every warning after it onto the wrong source. */
        private void collect(String name, CommandNames.Source src,
                             List<CommandNames.Source> sources, List<String> names) {
            // Names that normalise to an empty string are dropped together with their source,
            // keeping both lists the same length.
            String n = CommandNames.norm(name);
            if (n.isEmpty()) {
                return;
            }
            sources.add(src);
            names.add(n);
        }

        /**
         * Inclusive range check; an out-of-range value is reported with the value and both bounds.
         */
        private void range(int value, int min, int max, String group, String field) {
            if (value < min || value > max) {
                add(Severity.ERROR, "ihadmin.issue.range", Kind.SETTINGS, group, field, value, min, max);
            }
        }

        // ===================================================== i18n

        /**
         * Flag translations that were not written for the <em>current</em> default
         * text of a field, for items that already exist in the saved state.
         */
        void translations() {
            // Only translatable values of items that already exist in the saved state are checked.
            // New items have no earlier default text to be stale against.
            for (DraftItem w : Lookup.all(work)) {
                Object o = w.value();
                if (!TextAccess.translatable(o)) {
                    continue;
                }
                Lookup.Slot saved = Lookup.find(base, w.kind(), w.id());
                if (saved == null) {
                    continue;
                }
                // The map is keyed by language; each value maps field names to translated text.
                Map<String, Map<String, String>> i18n = TextAccess.i18n(o);
                if (i18n == null || i18n.isEmpty()) {
                    continue;
                }
                Set<String> fields = new TreeSet<>();
                // Fields are the union of keys across all languages, sorted, so each field is
                // judged once. A field translated into only one language is included.
                for (Object f : i18n.values()) {
                    // The join message keeps whole lists per language, not field maps.
                    if (f instanceof Map<?, ?> m) {
                        m.keySet().forEach(k -> fields.add(String.valueOf(k)));
                    }
                }
                for (String field : fields) {
                    // Texts.staleLanguages receives the draft translations and default text plus
                    // the saved translations and default text for the same field. A non-empty
                    // result is reported as one warning listing the languages.
                    List<String> stale = Texts.staleLanguages(i18n, field,
                            TextAccess.plain(o, field),
                            TextAccess.i18n(saved.value()),
                            TextAccess.plain(saved.value(), field));
                    if (!stale.isEmpty()) {
                        add(Severity.WARNING, "ihadmin.issue.translation_stale", w.kind(), w.id(), field,
                                field, String.join(", ", stale));
                    }
                }
            }
        }

        /**
         * Blank ids are ignored. The id is trimmed for the lookup, but the raw text is reported.
         */
        private void item(String itemId, Kind kind, String id, String field) {
            if (!blank(itemId) && !env.itemExists(itemId.trim())) {
                add(Severity.WARNING, "ihadmin.issue.item_unknown", kind, id, field, itemId);
            }
        }

        /**
         * A null target means the raw text could not be parsed into one. Otherwise Targets.problem
         * returns a message key, which is used directly as the issue key, or null when the target
         * resolves within the working set.
         */
        private void target(String target, String raw, Kind kind, String id, String field) {
            if (target == null) {
                add(Severity.WARNING, "ihadmin.issue.target_invalid", kind, id, field, raw);
                return;
            }
            String problem = Targets.problem(work, target);
            if (problem != null) {
                add(Severity.WARNING, problem, kind, id, field, raw);
            }
        }
    }

    /**
     * Null and whitespace-only strings both count as blank.
     */
    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
