/*
 * Describes one command parameter: its name, whether it is required, and a hint.
 */
package com.talmevia.infohub.book;

public record ParamView(String name, boolean required, String hint) {}
