package com.talmevia.infohub.admin;

import com.talmevia.infohub.InfoHubPlugin;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The per-admin home of every open {@link InfoDraft}. A draft holds an admin's uncommitted edits
 * in memory; this registry is the shared place that lets any number of open panels edit the
 * <em>same</em> draft. Edits reach the files only on an explicit commit.
 *
 * <p>Entries are kept per admin UUID. A draft untouched for {@value #TTL_MINUTES} minutes counts
 * as expired: {@link #of} replaces it with a fresh one and {@link #peek} drops it.
 *
 * <p><strong>Thread-safety:</strong> the entry map is a {@link ConcurrentHashMap}; {@link #of} and
 * {@link #touch} use {@code compute}/{@code computeIfPresent} so creation and touch are atomic per
 * admin.
 */
public final class InfoDraftRegistry {

    /** Idle minutes after which a draft is discarded. */
    public static final int TTL_MINUTES = 30;
    /**
     * 30 × 60,000 = 1,800,000 ms. The long literal keeps the multiplication in long arithmetic.
     */
    static final long TTL_MS = TTL_MINUTES * 60_000L;

    /** A registry entry: the draft plus its last-use stamp (separate from the draft's own
     *  {@code lastEditAt}, which only counts edits). */
    private record Held(InfoDraft draft, long touchedAt) {}

    private static final Map<UUID, Held> DRAFTS = new ConcurrentHashMap<>();

    /** The backing context — the live wiring by default, or one installed via
     *  {@link #setContext}. */
    private static volatile AdminContext context;

    private InfoDraftRegistry() {}

    /**
     * The draft a panel should edit, created from the current on-disk files on first open (or
     * after expiry) and reattached on every later call for the same admin. Touches the entry.
     */
    public static InfoDraft of(UUID admin) {
        if (admin == null) throw new IllegalArgumentException("admin");
        long now = System.currentTimeMillis();
        // Atomic per admin. An entry expires only when idle strictly longer than TTL_MS, and an
        // expired draft's pending changes are lost. The InfoDraft constructor must not call
        // touch(), since that would update this same key from inside compute.
        Held held = DRAFTS.compute(admin, (id, h) -> h == null || now - h.touchedAt() > TTL_MS
                ? new Held(new InfoDraft(id, context()), now)
                : new Held(h.draft(), now));
        return held.draft();
    }

    /** The live draft without creating one; an expired entry is dropped instead of returned. */
    public static Optional<InfoDraft> peek(UUID admin) {
        if (admin == null) return Optional.empty();
        Held h = DRAFTS.get(admin);
        if (h == null) return Optional.empty();
        if (System.currentTimeMillis() - h.touchedAt() > TTL_MS) {
            // Two-argument remove deletes only this exact entry, so an entry refreshed or replaced
            // meanwhile survives.
            DRAFTS.remove(admin, h);
            return Optional.empty();
        }
        return Optional.of(h.draft());
    }

    /** Stamps the draft as recently used. Called by the draft itself whenever it is mutated. */
    public static void touch(UUID admin) {
        if (admin == null) return;
        // computeIfPresent never creates an entry. Edits on a dropped or evicted draft do not
        // reinstate it.
        DRAFTS.computeIfPresent(admin, (id, h) -> new Held(h.draft(), System.currentTimeMillis()));
    }

    /** Discards a draft now, even with pending changes. */
    public static void drop(UUID admin) {
        // Pending changes in the dropped draft are not saved.
        if (admin != null) DRAFTS.remove(admin);
    }

    /** Removes this admin's entry; same as {@link #drop}. */
    public static void purge(UUID admin) {
        drop(admin);
    }

    /** Whether the admin's live draft carries uncommitted changes. */
    public static boolean hasChanges(UUID admin) {
        // A missing or expired draft reports no changes; peek also removes the expired entry.
        return peek(admin).map(InfoDraft::hasChanges).orElse(false);
    }

    /**
     * Installs the backing context. Resets the registry: drafts belong to their context and must
     * not leak across a swap.
     */
    public static void setContext(AdminContext ctx) {
        // The context is set before clearing, so drafts created after the clear are built on the
        // new context.
        context = ctx;
        DRAFTS.clear();
    }

    /** The installed context, lazily defaulting to the live wiring off the plugin instance
     *  (double-checked under the class monitor). */
    static AdminContext context() {
        // The volatile field is read once, so a concurrent swap cannot change the value between
        // check and return.
        AdminContext c = context;
        if (c == null) {
            synchronized (InfoDraftRegistry.class) {
                // Checked again under the lock so that concurrent first calls create only one
                // LiveAdminContext.
                if (context == null) context = new LiveAdminContext(InfoHubPlugin.getInstance());
                c = context;
            }
        }
        return c;
    }
}
