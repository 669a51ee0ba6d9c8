package com.talmevia.infohub.admin;

import java.util.Arrays;
import java.util.Objects;

/**
 * One problem the validation list reports.
 *
 * <p>Issues carry a stable {@code key} (not rendered text) plus the {@code args} that
 * parameterise its message. {@code kind} + {@code objectId} name the object the issue
 * {@link #concerns concerns}, and {@code target} is where it navigates. Only in-draft errors are
 * {@linkplain #blocking blocking}.
 */
public record Issue(Severity severity, String key, Object[] args, JumpTarget target,
                    Kind kind, String objectId, boolean inDraft) {

    public Issue {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(key, "key");
        // A null args becomes an empty array. Cloning means a later change to the caller's array
        // cannot alter the issue.
        args = args == null ? new Object[0] : args.clone();
    }

    /** Defensive copy of the message arguments (records otherwise expose the live array). */
    public Object[] args() { return args.clone(); }

    /** Whether this issue blocks the commit — errors in the draft. */
    public boolean blocking() { return severity == Severity.ERROR && inDraft; }

    /** Whether this issue concerns the given object. */
    public boolean concerns(Kind k, String id) {
        // A null objectId matches only a null id.
        return kind == k && Objects.equals(objectId, id);
    }

    /** A copy with {@code inDraft} set to {@code value}. */
    Issue withInDraft(boolean value) {
        // args goes through the constructor again and is cloned once more.
        return new Issue(severity, key, args, target, kind, objectId, value);
    }

    @Override
    public boolean equals(Object o) {
        // Arrays are compared by content; the record's default equals would compare the array
        // references.
        return o instanceof Issue other
                && severity == other.severity && key.equals(other.key)
                && Arrays.equals(args, other.args) && Objects.equals(target, other.target)
                && kind == other.kind && Objects.equals(objectId, other.objectId)
                && inDraft == other.inDraft;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode keeps the hash consistent with the content-based equals.
        return Objects.hash(severity, key, Arrays.hashCode(args), target, kind, objectId, inDraft);
    }

    @Override
    public String toString() {
        return severity + " " + key + Arrays.toString(args) + " @" + kind + ":" + objectId
                + (inDraft ? " (draft)" : "");
    }
}
