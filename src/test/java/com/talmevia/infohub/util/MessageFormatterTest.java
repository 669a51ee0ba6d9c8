package com.talmevia.infohub.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Join lines and command replies as the chat shows them ({#rrggbb} marks a colour, {b} bold). */
class MessageFormatterTest {

    @Test
    void joinLinesKeepTheirColours() {
        assertEquals("{#555555}----", MessageFormatter.format("&8----").describe("en-US"));
        assertEquals("{#FFFFFF}  {#FFAA00}Welcome to {#FFAA00}{b}Hub{#FFFFFF}!",
                MessageFormatter.format("  &6Welcome to &lHub&r!").describe("en-US"));
        assertEquals("{#C41440}Red &z", MessageFormatter.format("&#C41440Red &z").describe("en-US"));
    }

    @Test
    void repliesAreColouredBySuccessOrError() {
        assertEquals("{#55FF55}Reloaded", MessageFormatter.success("Reloaded").describe("en-US"));
        assertEquals("{#FF5555}Failed", MessageFormatter.error("Failed").describe("en-US"));
    }
}
