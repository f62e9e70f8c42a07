package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StoryTest extends HostTest {
    @Test
    void tensionArrivesOnceOnTheConfiguredDay() {
        List<String> lines = run("/rewritten force_day 5", "tick");
        assertTrue(lines.contains("[chat] Dev: Day set to 5 (Great Rewrite on day 10)"));
        assertEquals(1, matching(lines, "[chat] Dev: The world feels quieter than it should.").size());
        assertEquals(1, matching(lines, "[actionbar] Dev: History is being watched.").size());
        assertTrue(matching(run("tick"), "quieter").isEmpty());
        restart();
        assertTrue(matching(run("tick", "tick"), "quieter").isEmpty());
    }
}
