package com.talmevia.infohub.ui.ihadmin;

import com.talmevia.infohub.admin.BackupInfo;
import com.talmevia.infohub.admin.Change;
import com.talmevia.infohub.admin.InfoDraft;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Text helpers for the header and the change log. */
final class ShellText {

    /**
     * Old and new values longer than this are cut with an ellipsis.
     */
    private static final int VALUE_MAX = 36;

    private ShellText() {}

    /** Creation time of the first backup the draft lists, or null if there is none or they can't be read. */
    static Long lastSave(InfoDraft draft) {
        try {
            List<BackupInfo> b = draft.backups();
            // Only the first listed backup is read. Null is returned for an empty list or when
            // reading throws.
            return b.isEmpty() ? null : b.get(0).createdAt();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * One line per change: the kind of object comes first, then its label, then what changed.
     */
    static String changeLine(AdminCtx c, Change ch) {
        StringBuilder sb = new StringBuilder();
        sb.append(c.t(ch.kind().nameKey()));
        // An object without a usable label is named by its id. If both are missing, the line
        // starts with the kind alone.
        String label = ch.label() != null && !ch.label().isBlank() ? ch.label() : ch.objectId();
        if (label != null && !label.isBlank()) {
            sb.append(' ').append(IhUi.ellipsis(label, 32));
        }
        if (ch.op() == Change.Op.OPTION) {
            // what the option does, or the field label when it has no translation
            String key = ch.optionKey();
            String text = c.t(key);
            // c.t hands back the key itself when it has no translation. This equality test is used
            // throughout this class.
            sb.append(": ").append(key.equals(text) ? fieldLabel(c, ch.field()) : text);
            return sb.toString();
        }
        if (ch.wholeObject()) {
            sb.append(": ").append(c.t(ch.op().key()));
            // Only a rename with both names known shows "old › new".
            if (ch.op() == Change.Op.RENAMED && ch.before() != null && ch.after() != null) {
                sb.append("  ").append(ch.before()).append(" › ").append(ch.after());
            }
            return sb.toString();
        }
        sb.append(": ").append(fieldLabel(c, ch.field()));
        // With no values on either side, only added and removed say so. Other operations show just
        // the field label.
        if (ch.before() == null && ch.after() == null) {
            if (ch.op() == Change.Op.ADDED || ch.op() == Change.Op.REMOVED) {
                sb.append(" (").append(c.t(ch.op().key())).append(')');
            }
        } else {
            // The old value and the new one
            sb.append("  ").append(IhUi.ellipsis(value(c, ch.before()), VALUE_MAX))
              .append(" › ").append(IhUi.ellipsis(value(c, ch.after()), VALUE_MAX));
        }
        return sb.toString();
    }

    /** A field as a person sees it — "Question" instead of "question", "Question (German)"
     *  instead of "i18n.de.question". */
    static String fieldLabel(AdminCtx c, String field) {
        if (field == null || field.isEmpty()) return "";
        // "i18n.de.question" becomes rest "de.question", language "de" and field "question". A
        // leading dot, as in "i18n..x", skips this branch.
        if (field.startsWith("i18n.")) {
            String rest = field.substring(5);
            int dot = rest.indexOf('.');
            if (dot > 0) {
                String lang = rest.substring(0, dot);
                return fieldLabel(c, rest.substring(dot + 1)) + " (" + c.languageName(lang) + ")";
            }
        }
        String key = "ihadmin.field." + field;
        String text = c.t(key);
        if (!key.equals(text)) return text;
        // Not a known name: name it by its leaf, bare, without a `[n]` index.
        int dot = field.lastIndexOf('.');
        String leaf = dot >= 0 ? field.substring(dot + 1) : field;
        int bracket = leaf.indexOf('[');
        String bare = bracket > 0 ? leaf.substring(0, bracket) : leaf;
        String leafKey = "ihadmin.field." + bare;
        String leafText = c.t(leafKey);
        return leafKey.equals(leafText) ? field : leafText;
    }

    private static String value(AdminCtx c, String v) {
        return v == null || v.isEmpty() ? c.t("ihadmin.chg.empty") : v.replace('\n', ' ');
    }

    /**
     * Every object the changes touch, deduplicated and quoted, named by its label or else by
     * its id. At most three are listed, followed by an ellipsis when there are more.
     */
    static String changedObjects(AdminCtx c, List<Change> changes) {
        // Keeps first-seen order and lists each quoted name once, cut at 28 characters.
        Set<String> names = new LinkedHashSet<>();
        for (Change ch : changes) {
            if (ch.op() == Change.Op.OPTION) continue; // a config option, not an object's content
            String n = ch.label() != null && !ch.label().isBlank() ? ch.label() : ch.objectId();
            if (n != null && !n.isBlank()) names.add(c.t("ihadmin.quote", IhUi.ellipsis(n, 28)));
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String n : names) {
            // A fourth name adds " …" instead. Five names give "a, b, c …".
            if (i == 3) { sb.append(" …"); break; }
            if (i > 0) sb.append(", ");
            sb.append(n);
            i++;
        }
        return sb.toString();
    }

    /** How many of the changes are not option changes. */
    static int fileChanges(List<Change> changes) {
        int n = 0;
        for (Change ch : changes) if (ch.op() != Change.Op.OPTION) n++;
        return n;
    }
}
