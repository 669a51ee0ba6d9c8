package com.talmevia.infohub.admin;

/**
 * Typed result of an admin operation. Carries a message key plus {@code {0}}
 * arguments rather than a pre-formatted string, so the language can be resolved
 * when the message is shown.
 *
 * <p>Immutable.
 */
public record Outcome(boolean ok, String key, Object[] args, String objectId) {

    /** Defensive copy of the arguments; {@code null} becomes an empty array. */
    public Outcome {
        // The clone copies only the array; the argument objects themselves are shared.
        args = args == null ? new Object[0] : args.clone();
    }

    /** Defensive copy on every access — see the canonical constructor. */
    @Override public Object[] args() { return args.clone(); }

    /** Successful outcome; {@code objectId} names the affected object
     *  (the failure shape has none). */
    public static Outcome ok(String objectId, String key, Object... args) {
        // Called with no arguments, args arrives as an empty array.
        return new Outcome(true, key, args, objectId);
    }
    /** Failed outcome with a message key and {@code {0}} arguments. */
    public static Outcome fail(String key, Object... args) { return new Outcome(false, key, args, null); }
}
