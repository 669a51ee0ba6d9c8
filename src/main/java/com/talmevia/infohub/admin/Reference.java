package com.talmevia.infohub.admin;

/**
 * One place a value is referenced across the dataset, with what holds it and
 * where.
 *
 * @param label the referencing object's human label
 * @param value the matched value, verbatim
 * @param kind  what holds it — selects the {@link #target()} to navigate to
 */
public record Reference(Kind kind, String objectId, String field, String label, String value) {

    /** Navigation target built with the shared target factory. */
    public JumpTarget target() {
        // The tab comes from the kind, so a SETTINGS reference resolves its tab from objectId.
        return JumpTarget.of(kind, objectId, field);
    }
}
