/*
 * Runs ContentValidator.validate on a base set and an edited working copy, and checks which issues
 * come back, with what severity and arguments, and whether each one blocks a save. The first test
 * puts one problem into the base and several into the working copy, then looks each one up by key.
 * The second test only checks that per-language join lines pass validation without an exception.
 */
package com.talmevia.infohub.admin;

import com.talmevia.infohub.config.CustomPagesConfig;
import com.talmevia.infohub.config.QuickAccessConfig;
import com.talmevia.infohub.config.ServerInfoConfig;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ContentValidatorTest {

    /**
     * Title and text are fixed so that only the id and date vary. A null date leaves the
     * announcement undated.
     */
    private static ServerInfoConfig.Announcement news(String id, String date) {
        ServerInfoConfig.Announcement a = new ServerInfoConfig.Announcement();
        a.id = id;
        a.title = "T";
        a.text = "x";
        a.date = date;
        return a;
    }

    /**
     * Returns the first issue with the key, or fails with the full issue list so the cause of a
     * missing check shows in the report.
     */
    private static Issue find(List<Issue> issues, String key) {
        return issues.stream().filter(i -> i.key().equals(key)).findFirst()
                .orElseThrow(() -> new AssertionError(key + " not in " + issues));
    }

    @Test
    void rulesReportDraftProblemsAndOnlyDraftErrorsBlock() {
        ServerInfoConfig si = ServerInfoConfig.createDefault();
        // An invalid date string that is already in the base is still reported as an ERROR but
        // does not block, because the draft did not introduce it.
        si.announcements.add(news("old", "2024-02-31")); // already saved like this
        ContentSet base = ContentSet.of(Map.of(FileId.SERVERINFO, si));
        // Edits below go to the copy only. The base stays the saved state the validator compares
        // against.
        ContentSet work = base.copy();

        // Two new announcements share one id, which gives a blocking duplicate_id.
        work.serverInfo().announcements.add(news("n1", null));
        work.serverInfo().announcements.add(news("n1", null));
        // A color word instead of the expected format is reported but does not block.
        work.team().ranks.getFirst().color = "red";
        // Slot 9 is out of range. The range issue carries the value, then the allowed bounds: {9,
        // 0, 8}.
        work.main().infoItem.hotbarSlot = 9;
        QuickAccessConfig.QuickAccessButton tile = new QuickAccessConfig.QuickAccessButton("Op", "op alice");
        // A tile that runs a command as console blocks the save under the empty set and false
        // flags passed to validate below.
        tile.runAsConsole = true;
        work.quickAccess().left.categories.getFirst().buttons.add(tile);
        CustomPagesConfig.CustomPage page = new CustomPagesConfig.CustomPage();
        page.id = "shop";
        page.title = "Shop";
        // The page reuses the main command's name, which gives a blocking command_duplicate.
        page.command = work.main().command.name;
        work.pages().pages.add(page);

        List<Issue> issues = ContentValidator.validate(base, work, Set.of(), false, false,
                ValidationEnv.permissive());

        Issue saved = find(issues, "ihadmin.issue.date_invalid");
        assertEquals(Severity.ERROR, saved.severity());
        assertFalse(saved.blocking());
        assertTrue(find(issues, "ihadmin.issue.duplicate_id").blocking());
        assertFalse(find(issues, "ihadmin.issue.color_invalid").blocking());
        assertArrayEquals(new Object[]{9, 0, 8}, find(issues, "ihadmin.issue.range").args());
        assertTrue(find(issues, "ihadmin.issue.console_right").blocking());
        assertTrue(find(issues, "ihadmin.issue.command_duplicate").blocking());
    }

    @Test
    void perLanguageJoinLinesAreCheckedWithoutFailing() {
        // An empty map yields default content for every file.
        ContentSet base = ContentSet.of(Map.of());
        ContentSet work = base.copy();
        // A single German join line is placed in i18n. The test only requires that checking it
        // does not throw.
        work.main().joinMessage.i18n = new java.util.LinkedHashMap<>(Map.of("de-DE", List.of("&6Willkommen")));
        assertDoesNotThrow(() -> ContentValidator.validate(base, work, Set.of(), false, false,
                ValidationEnv.permissive()));
    }
}
