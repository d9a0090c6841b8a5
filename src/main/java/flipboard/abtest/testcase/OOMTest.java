/*
 * Puts this install into an OOMTest group by hashing "231" plus the stored abTestSeed into a
 * percent, and records the chosen variant with AbTestTracker. Each TestGroup covers an inclusive
 * percent band and carries the unloadFlippingBitmaps setting that callers read.
 */
package flipboard.abtest.testcase;

import flipboard.abtest.AbTestTracker;
import flipboard.abtest.MurmurHash;
import flipboard.service.FlipboardManager;

public final class OOMTest {
    public enum TestGroup {
        KEEP_BITMAPS(1, 10, 1, false),
        CONTROL_1(81, 90, 2, true),
        CONTROL_2(91, 100, 3, true);
        int minPercent, maxPercent;
        int variant;
        public final boolean unloadFlippingBitmaps;

        TestGroup(int min, int max, int variant, boolean unloadFlippingBitmaps) {
            this.minPercent = min;
            this.maxPercent = max;
            this.variant = variant;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }
    }

    public static TestGroup chooseTestGroup() {
        String suffix = FlipboardManager.getInstance().abTestSeed;
        for (TestGroup candidate : TestGroup.values()) {
            int minPercent = candidate.minPercent;
            int maxPercent = candidate.maxPercent;
            int hashValue = MurmurHash.hash("231" + suffix);
            // Scales the hash to 0..100, and the test below adds 1. For example, a hash at half of
            // Integer.MAX_VALUE gives 50, tested as 51; percents 11 to 80 match no band, so null
            // is returned.
            int studyPercent = (int) (Math.abs((double) hashValue / Integer.MAX_VALUE) * 100);
            if (studyPercent + 1 >= minPercent && studyPercent + 1 <= maxPercent && maxPercent <= 100) {
                AbTestTracker.recordGroup("231", String.valueOf(candidate.variant));
                return candidate;
            }
        }
        return null;
    }
}
