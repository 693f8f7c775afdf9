package app.util;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The percentage rolls behind dodges, crits and drops. */
public class TrigUtilTest {

    @Test
    public void aOnePercentRollSucceedsAboutOnceInAHundred() {
        int hits = 0;
        for (int i = 0; i < 20000; i++) {
            if (TrigUtil.rollPercent(1)) {
                hits++;
            }
        }
        // 200 expected; a roll one point too generous gives 400
        assertTrue("hits " + hits, hits > 100 && hits < 300);
    }
}
