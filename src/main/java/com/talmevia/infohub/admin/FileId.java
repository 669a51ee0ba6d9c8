/*
 * Maps each managed config file to its relative path, its config class and a supplier of default
 * content, so callers can go from a constant to a path, type or fresh default. ofPath does the
 * reverse and resolves a path back to its constant.
 */
package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.CommandsConfig;
import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.FaqConfig;
import com.talmevia.infohub.config.InfoHubConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.RulesConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import com.talmevia.infohub.config.TeamConfig;

import java.util.function.Supplier;

/**
 * One identifier per managed file, with its path, config type and defaults.
 */
public enum FileId {

    /**
     * Paths are relative and written with forward slashes, which is the form ofPath compares
     * against.
     */
    MAIN("config.json", InfoHubConfig.MainConfig.class, InfoHubConfig.MainConfig::createDefault),

    COMMANDS("commands/categories.json", CommandsConfig.class, CommandsConfig::createDefault),

    RULES("rules/rules.json", RulesConfig.class, RulesConfig::createDefault),

    FAQ("faq/faq.json", FaqConfig.class, FaqConfig::createDefault),

    SERVERINFO("serverinfo/serverinfo.json", ServerInfoConfig.class, ServerInfoConfig::createDefault),

    TEAM("team/team.json", TeamConfig.class, TeamConfig::createDefault),

    QUICKACCESS("quickaccess/quickaccess.json", QuickAccessConfig.class, QuickAccessConfig::createDefault),

    PAGES("custom/pages.json", CustomPagesConfig.class, CustomPagesConfig::createDefault);

    private final String path;
    private final Class<?> type;
    private final Supplier<?> defaults;

    FileId(String path, Class<?> type, Supplier<?> defaults) {
        this.path = path;
        this.type = type;
        this.defaults = defaults;
    }

    /** Relative path of the file, with forward slashes. */
    public String path() {
        return path;
    }

    public Class<?> type() {
        return type;
    }

    /** A fresh default instance of the file's type. */
    public Object newDefault() {
        // The supplier runs on every call, so each caller gets its own instance from the
        // createDefault factory.
        return defaults.get();
    }

    /** Lookup by path (backslashes are accepted as separators); null if unknown. */
    public static FileId ofPath(String path) {
        if (path == null) return null;
        // Only the separators are normalised. The comparison is exact and case-sensitive, so
        // "rules\\rules.json" resolves to RULES, but a path with a leading "./" or different case
        // returns null.
        String p = path.replace('\\', '/');
        // A linear scan over every constant that returns the first exact path match.
        for (FileId f : values()) if (f.path.equals(p)) return f;
        return null;
    }
}
