package com.talmevia.infohub.ui.ihadmin.content;

import com.talmevia.infohub.admin.Kind;

import java.util.Objects;

/**
 * What a {@link BoardView} row selects — a {@link Kind} and the id of the item.
 *
 * <p>Serialised to a string for the UI because the row events carry strings;
 * {@link #token()} and {@link #parse} are each other's inverse.</p>
 */
public record Sel(Kind kind, String id) {

    /**
     * A null id becomes empty, so token(), is() and equals never meet null.
     */
    public Sel {
        Objects.requireNonNull(kind, "kind");
        id = id == null ? "" : id;
    }

    /** Kind name, slash, id. */
    public String token() {
        // The id may contain slashes; parse splits at the first one, so the round trip holds.
        return kind.name() + "/" + id;
    }

    public boolean is(Kind k, String objectId) {
        return kind == k && id.equals(objectId);
    }

    /** Parses a {@link #token()} back, or {@code null} when it is not one. */
    public static Sel parse(String token) {
        if (token == null) {
            return null;
        }
        int slash = token.indexOf('/');
        // Rejects a token with no slash or an empty kind name.
        if (slash <= 0) {
            return null;
        }
        try {
            // valueOf throws for an unknown kind name. An empty id is accepted.
            return new Sel(Kind.valueOf(token.substring(0, slash)), token.substring(slash + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
