package com.talmevia.infohub.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Join lines as the chat shows them ({#rrggbb} marks a colour, {b} bold). */
class MessageFormatterTest {

    @Test
    void joinLinesAreWhiteWhereNoCodeApplies() {
        // Text before any code and after &r comes out white; &l adds bold on top of the current
        // gold.
        assertEquals("{#FFFFFF}  {#FFAA00}Welcome to {#FFAA00}{b}Hub{#FFFFFF}!",
                MessageFormatter.format("  &6Welcome to &lHub&r!").describe("en-US"));
    }
}
