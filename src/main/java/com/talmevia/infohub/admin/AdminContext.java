package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.RulesConfig;

import java.nio.file.Path;
import java.util.Set;

/**
 * What a save gets from the plugin: where the data lives, the environment
 * checks run against, and how to reload.
 */
public interface AdminContext {

	/** The folder holding all of InfoHub's files. */
	Path dataFolder();

	/** The server's language, where it is known. */
	String serverLanguage();

	/** The environment the editor validated against. */
	ValidationEnv env();

	/** Re-read and re-apply everything saved, in place, without a restart. */
	void reloadLive();

	/**
	 * Record the rewritten rules.
	 *
	 * @param rules          the rules the save actually wrote
	 * @param ruleKeys       the keys of the rules saved as corrections
	 */
	void acceptRuleCorrections(RulesConfig rules, Set<String> ruleKeys);
}
