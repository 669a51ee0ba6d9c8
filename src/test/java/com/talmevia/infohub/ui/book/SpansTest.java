/*
 * Tests Spans, the reader of the book's colour and format markup, and its agreement with
 * ColorCodeParser. It covers splitting text into styled spans and normalising colour strings.
 */
package com.talmevia.infohub.ui.book;

import com.talmevia.infohub.util.ColorCodeParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The markup the book and ColorCodeParser share: one parser, read through Spans. */
class SpansTest {

    @Test
    void parsesColorsFormatsAndUpperCaseCodes() {
        // Traced: "&C" is read like "&c" and gives red #FF5555, "&#00FF00" sets a hex colour, "**"
        // toggles bold, and "&r" clears the colour. The unknown "&z" is kept as literal text.
        List<Spans.Span> s = Spans.parse("plain &Cred &#00FF00**green** &Litalic? &r&zend");
        assertEquals(new Spans.Span("plain ", null, false, false), s.get(0));
        assertEquals(new Spans.Span("red ", "#FF5555", false, false), s.get(1));
        assertEquals(new Spans.Span("green", "#00FF00", true, false), s.get(2));
        assertEquals("&zend", s.get(s.size() - 1).text()); // unknown code stays text
        assertNull(s.get(s.size() - 1).color());           // &r resets to "no colour"
        // Spans.plain must strip codes exactly as ColorCodeParser.stripColorCodes does. A null
        // input gives an empty string, and an empty input gives no spans.
        assertEquals(ColorCodeParser.stripColorCodes("&Cred **b**"), Spans.plain("&Cred **b**"));
        assertEquals("", Spans.plain(null));
        assertTrue(Spans.parse("").isEmpty());
    }

    @Test
    void colorOfGivesSixDigitsOrNull() {
        // The result is lower-cased and prefixed with "#". Eight digits keep only the first six,
        // while five digits or a colour name give null.
        assertEquals("#c9a45c", Spans.colorOf("#C9A45C"));
        assertEquals("#112233", Spans.colorOf("112233ff"));
        assertNull(Spans.colorOf("#12345"));
        assertNull(Spans.colorOf("gold"));
        assertNull(Spans.colorOf(null));
    }
}
