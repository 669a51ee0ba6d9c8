/*
 * Tests two static helpers of TeamLogic: deciding whether a configured team member is online, and
 * turning a configured colour into a hex colour with a fallback.
 */
package com.talmevia.infohub.service;

import com.talmevia.infohub.config.TeamConfig;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class TeamLogicTest {

    private static TeamConfig.TeamMember member(String uuid, String name) {
        TeamConfig.TeamMember m = new TeamConfig.TeamMember();
        m.uuid = uuid;
        m.name = name;
        return m;
    }

    @Test
    void onlineByUuid() {
        UUID id = UUID.randomUUID();
        Set<UUID> ids = Set.of(id);
        Set<String> names = Set.of("alice");
        // The uuid matches, so the member counts as online even though "Someone" is not in the set
        // of names.
        assertTrue(TeamLogic.isOnline(member(id.toString(), "Someone"), ids, names));
        // Neither the random uuid nor "Bob" is in the sets, so the member is offline.
        assertFalse(TeamLogic.isOnline(member(UUID.randomUUID().toString(), "Bob"), ids, names));
    }

    @Test
    void liftColorKeepsHexElseFallback() {
        // A bare six-digit hex value gains a leading "#". A colour name or null gives back the
        // fallback unchanged.
        assertEquals("#FF5555", TeamLogic.liftColor("FF5555", "#C9A45C"));
        assertEquals("#C9A45C", TeamLogic.liftColor("red", "#C9A45C"));
        assertEquals("#C9A45C", TeamLogic.liftColor(null, "#C9A45C"));
    }
}
