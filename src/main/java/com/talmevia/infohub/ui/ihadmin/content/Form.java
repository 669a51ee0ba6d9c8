package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.Change;

import java.util.ArrayList;
import java.util.List;

/**
 * One editor form (data only): header data such as {@link #kind}, {@link #name}, {@link #right}
 * and the {@link Change.Op} state, the header action flags, and the {@link Field} rows.
 */
public final class Form {

    String kind = "";
    /** Form's display headline. */
    String name = "";
    String right = "";
    /** Whole form's change state, null = no change. */
    Change.Op state;
    /** Stable id of the form's subject. */
    String id = "";
    // Position among siblings and the sibling count.
    int pos;
    int count;
    // Header action flags; deleteLock holds the reason delete is unavailable.
    boolean canDuplicate;
    boolean canDelete;
    String deleteLock = "";
    boolean canRename;
    /** Target of the view action, or null. */
    String viewTarget;
    /** Whole form is marked deleted. */
    boolean deleted;
    final List<Field> fields = new ArrayList<>();

    public Form(String kind, String name) {
        this.kind = kind == null ? "" : kind;
        this.name = name == null ? "" : name;
    }

    public Form right(String right) {
        this.right = right == null ? "" : right;
        return this;
    }

    public Form state(Change.Op state) {
        this.state = state;
        return this;
    }

    public Form id(String id) {
        this.id = id == null ? "" : id;
        return this;
    }

    public Form position(int pos, int count) {
        this.pos = pos;
        this.count = count;
        return this;
    }

    public Form duplicate(boolean can) {
        this.canDuplicate = can;
        return this;
    }

    public Form delete(boolean can) {
        this.canDelete = can;
        return this;
    }

    public Form deleteLocked(String why) {
        // A later delete(true) turns delete back on but leaves this reason text in place.
        this.canDelete = false;
        this.deleteLock = why == null ? "" : why;
        return this;
    }

    public Form rename(boolean can) {
        this.canRename = can;
        return this;
    }

    /** Target of the view action. */
    public Form view(String target) {
        this.viewTarget = target;
        return this;
    }

    public Form deleted(boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public Form add(Field field) {
        // Null fields are skipped.
        if (field != null) {
            fields.add(field);
        }
        return this;
    }

    public List<Field> fields() {
        // This is the live list, so changes made through it change the form.
        return fields;
    }

    /** The field addressed by {@code key} (a field's key, a pair's left key, or a pair's right
     * half), or {@code null}. */
    Field field(String key) {
        if (key == null) {
            return null;
        }
        for (Field f : fields) {
            // Rows are scanned in insertion order, and the first hit wins. A row's own key and a
            // pair's left key are checked before the right half, so a pair answers both for itself
            // and for its left half.
            if (key.equals(f.key) || key.equals(f.subKey)) {
                return f;
            }
            if (f.b != null && key.equals(f.b.key)) {
                return f.b;
            }
        }
        return null;
    }

    /** The layout shape of the form: the field types in order. */
    String signature() {
        StringBuilder sb = new StringBuilder();
        for (Field f : fields) {
            // Only types count, not keys, values or visibility. For example, SECTION, TEXT, TEXT
            // gives "0,1,1,". The codes are Type ordinals, so reordering the Type constants
            // changes every signature.
            sb.append(f.type.ordinal()).append(',');
        }
        return sb.toString();
    }
}
