package com.talmevia.infohub.storage;

import java.util.UUID;

/**
 * Interface for player data storage backends.
 * Allows different implementations.
 */
public interface PlayerDataStorage {

    /**
     * Loads all player data from a system table.
     * @param tableName The system table name
     * @param uuid The player's UUID
     * @return JSON string of the data
     */
    String loadJson(String tableName, UUID uuid);

    /**
     * Saves all player data to a system table.
     * @param tableName The system table name
     * @param uuid The player's UUID
     * @param json The JSON string to save
     * @param playerName The player's name
     */
    void saveJson(String tableName, UUID uuid, String json, String playerName);

    /**
     * Deletes a player's data from a system table.
     * @param tableName The system table name
     * @param uuid The player's UUID
     */
    void delete(String tableName, UUID uuid);

    /**
     * Checks if a player exists in a system table.
     * @param tableName The system table name
     * @param uuid The player's UUID
     * @return true if the player exists
     */
    boolean exists(String tableName, UUID uuid);

    /**
     * Ensures a system table exists.
     * @param tableName The system table name
     */
    void ensureTableExists(String tableName);

    /**
     * Closes any open connections or resources.
     */
    void shutdown();

    /**
     * Gets the type name of this storage.
     */
    String getTypeName();
}
