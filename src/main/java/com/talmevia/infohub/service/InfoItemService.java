package com.talmevia.infohub.service;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.talmevia.infohub.InfoHubPlugin;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.data.PlayerInfoData;
import com.talmevia.infohub.util.InfoHubDebug;
import com.talmevia.infohub.util.PlayerInventoryAccess;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Gives players the configurable "Info Item" that opens the InfoHub book.
 *
 * <p>All inventory mutation runs on the player's world thread; the
 * "received" flag is updated and persisted there as well.
 */
public class InfoItemService {

    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    /** Result of a give attempt. */
    public enum GiveResult {
        GIVEN, ALREADY_HAVE, INVENTORY_FULL, INVALID_ITEM, DISABLED, FAILED;

        /**
         * KsLang key for the localized user message.
         */
        public String messageKey() {
            return switch (this) {
                case GIVEN -> "infoitem.received";
                case ALREADY_HAVE -> "infoitem.already_have";
                case INVENTORY_FULL -> "infoitem.inventory_full";
                // INVALID_ITEM and FAILED share one message key.
                case INVALID_ITEM, FAILED -> "infoitem.failed";
                case DISABLED -> "infoitem.disabled";
            };
        }
    }

    private final InfoHubPlugin plugin;

    /** Daemon scheduler for the delayed give after a join. */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "InfoHub-ItemService");
        t.setDaemon(true);
        return t;
    });

    public InfoItemService(InfoHubPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Configured Info Item id, defaulting to {@code InfoHub_Book}.
     */
    public String getItemId() {
        InfoHubConfig.InfoItemConfig config = getConfig();
        return config != null && config.itemId != null ? config.itemId : "InfoHub_Book";
    }

    public boolean isEnabled() {
        InfoHubConfig.InfoItemConfig config = getConfig();
        return config != null && config.enabled;
    }

    /**
     * Called when a player joins. No-op unless the feature is enabled; gives
     * on the first join (tracked in {@link PlayerInfoData#hasReceivedInfoBook()})
     * or on every join when configured. The received flag is only set once
     * the item was given or the player already has it.
     */
    public void onPlayerJoin(UUID playerId, PlayerInfoData data) {
        InfoHubConfig.InfoItemConfig config = getConfig();
        if (config == null || !config.enabled || data == null) return;

        // giveOnEveryJoin ignores the received flag; otherwise the flag alone decides on first
        // join.
        boolean shouldGive = config.giveOnEveryJoin
                || (config.giveOnFirstJoin && !data.hasReceivedInfoBook());
        if (!shouldGive) return;

        // Give after a short delay; a non-positive value falls back to 3 seconds.
        int delaySeconds = config.giveDelaySeconds > 0 ? config.giveDelaySeconds : 3;
        scheduler.schedule(() -> {
            // The player is looked up again by id when the delay ends, because they may have left
            // or rejoined during the wait.
            Player onlinePlayer = plugin.getOnlinePlayer(playerId);
            if (onlinePlayer == null) return; // player went offline meanwhile
            giveInfoItem(onlinePlayer).thenAccept(result -> {
                // ALREADY_HAVE also counts as received, so a player still holding the item is not
                // offered it again on the next first-join check.
                if (result == GiveResult.GIVEN || result == GiveResult.ALREADY_HAVE) {
                    // giveInfoItem already sets the flag on GIVEN, so this check avoids a second
                    // save.
                    if (!data.hasReceivedInfoBook()) {
                        data.setReceivedInfoBook(true);
                        plugin.getPlayerDataService().saveAsync(playerId);
                    }
                } else if (InfoHubDebug.isEnabled()) {
                    // No flag set, so the next join tries again.
                    LOGGER.info("Info Item not given on join to " + playerId + ": " + result);
                }
            });
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Gives the Info Item to the player on the player's world thread and
     * records a successful give as "book received".
     *
     * @param player the player to give the item to
     * @return future with the give result ({@code FAILED} if the player has no world)
     */
    public CompletableFuture<GiveResult> giveInfoItem(Player player) {
        if (!isEnabled()) {
            return CompletableFuture.completedFuture(GiveResult.DISABLED);
        }
        // A null player or a player without a world both give FAILED.
        World world = player != null ? player.getWorld() : null;
        if (world == null) {
            return CompletableFuture.completedFuture(GiveResult.FAILED);
        }
        CompletableFuture<GiveResult> future = new CompletableFuture<>();
        // The future is completed only from this task; any exception inside is turned into FAILED,
        // so callers always get a result once the task runs.
        world.execute(() -> {
            try {
                GiveResult result = giveOnWorldThread(player);
                // Only GIVEN sets the flag on this path; ALREADY_HAVE is recorded by onPlayerJoin.
                if (result == GiveResult.GIVEN) {
                    PlayerInfoData data = plugin.getPlayerDataService().get(player.getUuid());
                    if (data != null && !data.hasReceivedInfoBook()) {
                        data.setReceivedInfoBook(true);
                        plugin.getPlayerDataService().saveAsync(player.getUuid());
                    }
                }
                future.complete(result);
            } catch (Exception e) {
                LOGGER.warning("Error giving the Info Item: " + e.getMessage());
                future.complete(GiveResult.FAILED);
            }
        });
        return future;
    }

    /** Runs on the world thread of the player: dup-check, hotbar-first, result. */
    private GiveResult giveOnWorldThread(Player player) {
        // The player may have been removed between scheduling and running on the world thread.
        if (player.wasRemoved()) {
            return GiveResult.FAILED;
        }
        Ref<EntityStore> ref = player.getReference();
        if (ref == null || !ref.isValid()) {
            return GiveResult.FAILED;
        }
        InfoHubConfig.InfoItemConfig config = getConfig();
        // Config is read again here because it may have changed since the isEnabled check on the
        // caller's thread.
        if (config == null) {
            return GiveResult.DISABLED;
        }

        PlayerInventoryAccess inv = PlayerInventoryAccess.of(player);

        // Avoid duplicating the item — checked across hotbar and backpack.
        if (hasInfoItem(inv)) {
            return GiveResult.ALREADY_HAVE;
        }

        ItemStack itemStack = new ItemStack(getItemId(), 1);
        // An unknown item id makes the stack invalid; this is reported instead of placing a broken
        // item.
        if (!itemStack.isValid()) {
            LOGGER.warning("Invalid Info Item ID configured: " + config.itemId);
            return GiveResult.INVALID_ITEM;
        }

        // Configured hotbar slot first, then the first free slot across
        // hotbar and backpack.
        ItemContainer hotbar = inv.getHotbar();
        // Only slots 0 to 8 are tried directly; any other value goes straight to the first free
        // slot.
        if (hotbar != null && config.hotbarSlot >= 0 && config.hotbarSlot <= 8) {
            ItemStackSlotTransaction transaction =
                    hotbar.addItemStackToSlot((short) config.hotbarSlot, itemStack);
            // An occupied slot leaves a remainder, so the code falls through to the combined
            // container.
            if (transaction != null && (transaction.getRemainder() == null || transaction.getRemainder().isEmpty())) {
                return GiveResult.GIVEN;
            }
        }

        // The combined container is ordered hotbar first, then backpack.
        ItemContainer container = inv.getCombinedHotbarFirst();
        if (container == null) {
            return GiveResult.FAILED;
        }
        ItemStackTransaction transaction = container.addItemStack(itemStack);
        boolean success = transaction != null
                && (transaction.getRemainder() == null || transaction.getRemainder().isEmpty());
        return success ? GiveResult.GIVEN : GiveResult.INVENTORY_FULL;
    }

    /**
     * Scans hotbar and backpack for the item (exact item ID).
     */
    private boolean hasInfoItem(PlayerInventoryAccess inv) {
        String itemId = getItemId();
        // A one-element array, because the lambda can only capture effectively final locals; the
        // scan does not stop early.
        boolean[] found = {false};

        ItemContainer combined = inv.getCombinedHotbarFirst();
        if (combined != null) {
            combined.forEach((slot, item) -> {
                // The item id must match exactly, including case.
                if (item != null && !item.isEmpty() && itemId.equals(item.getItemId())) {
                    found[0] = true;
                }
            });
        }

        return found[0];
    }

    /**
     * Shuts down the scheduler; pending delayed gives are dropped.
     */
    public void shutdown() {
        scheduler.shutdown();
        try {
            // Delayed tasks still due may run during the wait of up to 5 seconds; whatever remains
            // after it is cancelled by shutdownNow.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
    }

    private InfoHubConfig.InfoItemConfig getConfig() {
        // Any missing link in the config chain gives null, which callers treat as disabled.
        return plugin.getPluginConfig() != null && plugin.getPluginConfig().getMainConfig() != null
                ? plugin.getPluginConfig().getMainConfig().infoItem
                : null;
    }
}
