package com.talmevia.infohub.service;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.util.InfoHubDebug;

import java.util.logging.Logger;

/**
 * Service for executing commands on behalf of players.
 *
 * This service provides safe command execution with:
 * - Permission checking
 * - Command validation
 * - Allowed/blocked command lists
 * - Debug logging
 */
public class CommandExecutionService {
    private static final Logger LOGGER = Logger.getLogger("InfoHub");

    private final InfoHubConfig config;
    private final CommandDiscoveryService discoveryService;
    private final PermissionService permissionService;

    public CommandExecutionService(InfoHubConfig config,
                                   CommandDiscoveryService discoveryService,
                                   PermissionService permissionService) {
        this.config = config;
        this.discoveryService = discoveryService;
        this.permissionService = permissionService;
    }

    /**
     * Check if command execution is enabled.
     */
    public boolean isExecutionEnabled() {
        CommandsConfig.ExecutionConfig execConfig = config.getCommandsConfig().execution;
        return execConfig != null && execConfig.enabled;
    }

    /**
     * Check if a player can execute a specific command.
     *
     * @param player The player
     * @param commandName The command name
     * @return ExecutionCheck result
     */
    public ExecutionCheck canExecute(CommandSender player, String commandName) {
        // Checks run in a fixed order and the first failure decides the reasonKey: disabled,
        // unknown, no permission, non-executable custom command, blocked list, then allowed list.
        CommandsConfig.ExecutionConfig execConfig = config.getCommandsConfig().execution;

        // Check if execution is enabled
        if (execConfig == null || !execConfig.enabled) {
            return ExecutionCheck.denied("Command execution is disabled", "infohub.book.cmd.disabled");
        }

        // Check if command exists
        CommandDiscoveryService.CommandInfo cmdInfo = discoveryService.getCommand(commandName);
        if (cmdInfo == null) {
            return ExecutionCheck.denied("Command not found", "infohub.book.cmd.unknown");
        }

        // Check if player can execute this command
        if (!cmdInfo.hasPermission(player)) {
            return ExecutionCheck.denied("No permission", "infohub.book.cmd.no_permission");
        }

        // Check if command is executable (custom commands)
        if (cmdInfo.isCustomCommand() && !cmdInfo.isExecutable()) {
            return ExecutionCheck.denied("Command is not executable", "infohub.book.cmd.blocked");
        }

        // Check blocked commands (skipped for players who may bypass the command filter)
        if (!permissionService.canBypassCommandFilter(player) && isBlocked(commandName, execConfig)) {
            return ExecutionCheck.denied("Command is blocked", "infohub.book.cmd.blocked");
        }

        // Check allowed commands (if whitelist is configured)
        if (execConfig.allowedCommands != null && !execConfig.allowedCommands.isEmpty()) {
            if (!isAllowed(commandName, execConfig)) {
                return ExecutionCheck.denied("Command is not in allowed list", "infohub.book.cmd.blocked");
            }
        }

        // Success carries the configured confirmation flag and a null reasonKey.
        return new ExecutionCheck(true, null, execConfig.requireConfirmation);
    }

    /**
     * Execute a command on behalf of a player.
     *
     * @param player The player executing the command
     * @param commandWithArgs The full command with arguments (leading / optional)
     * @return ExecutionResult with success/failure info
     */
    public ExecutionResult execute(Player player, String commandWithArgs) {
        if (commandWithArgs == null || commandWithArgs.isEmpty()) {
            return new ExecutionResult(false, "Empty command");
        }

        // Extract command name (first word)
        String[] parts = commandWithArgs.split("\\s+", 2);
        // Only one leading slash is removed, so "//x" is looked up as "/x".
        String commandName = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];

        // Validate
        ExecutionCheck check = canExecute(player.getPlayerRef(), commandName);
        if (!check.allowed) {
            return new ExecutionResult(false, check.reason);
        }

        try {
            // Execute via CommandManager
            String fullCommand = commandWithArgs.startsWith("/")
                    ? commandWithArgs.substring(1)
                    : commandWithArgs;

            // Success here only means handleCommand returned without throwing.
            CommandManager.get().handleCommand(player.getPlayerRef(), fullCommand);

            if (InfoHubDebug.isEnabled()) {
                LOGGER.info("Player " + player.getPlayerRef().getUsername() + " executed command via InfoHub: /" + fullCommand);
            }

            return new ExecutionResult(true, "Command executed");
        } catch (Exception e) {
            LOGGER.warning("Failed to execute command: " + e.getMessage());
            return new ExecutionResult(false, "Execution failed: " + e.getMessage());
        }
    }

    /**
     * Check if a command is blocked.
     */
    private boolean isBlocked(String commandName, CommandsConfig.ExecutionConfig execConfig) {
        if (execConfig.blockedCommands == null) {
            return false;
        }

        String lower = commandName.toLowerCase();
        // Exact, case-insensitive name match; no prefix or alias matching.
        for (String blocked : execConfig.blockedCommands) {
            if (blocked.equalsIgnoreCase(lower)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a command is allowed.
     */
    private boolean isAllowed(String commandName, CommandsConfig.ExecutionConfig execConfig) {
        if (execConfig.allowedCommands == null || execConfig.allowedCommands.isEmpty()) {
            return true; // No whitelist = allow all (except blocked)
        }

        String lower = commandName.toLowerCase();
        for (String allowed : execConfig.allowedCommands) {
            if (allowed.equalsIgnoreCase(lower)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Result of a permission check for command execution.
     */
    public static class ExecutionCheck {
        /** True if the player can execute this command */
        public final boolean allowed;
        /** Explanation for debugging (not user-facing) */
        public final String reason;
        /** Whether user should confirm before execution */
        public final boolean requiresConfirmation;
        /** KsLang translation key for the localized denial message (null on success) */
        public final String reasonKey;

        public ExecutionCheck(boolean allowed, String reason) {
            // The public constructors never set a reasonKey; only denied() supplies one.
            this(allowed, reason, false);
        }

        public ExecutionCheck(boolean allowed, String reason, boolean requiresConfirmation) {
            this(allowed, reason, requiresConfirmation, null);
        }

        private ExecutionCheck(boolean allowed, String reason, boolean requiresConfirmation, String reasonKey) {
            this.allowed = allowed;
            this.reason = reason;
            this.requiresConfirmation = requiresConfirmation;
            this.reasonKey = reasonKey;
        }

        /**
         * A denial carrying both the short {@code reason} and a KsLang
         * translation {@code key} for a localized message.
         */
        static ExecutionCheck denied(String reason, String key) {
            // A denial never asks for confirmation.
            return new ExecutionCheck(false, reason, false, key);
        }
    }

    /**
     * Result of command execution.
     */
    public static class ExecutionResult {
        public final boolean success;
        public final String message;

        public ExecutionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
