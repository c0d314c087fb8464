/*
 * Checks rules of OrderedProductInfo through products built by term: days left for each term type,
 * detection of a clock set back between first and last use, and isNewerThan over the updatelevel
 * attribute. Each product gets a LicenseData carrying the given first and last use times, and
 * resetUsageClock is called after binding.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the store rests on: days left per term type, the clock-reversal rule and the
 * update-level choice between two licenses of the same product.
 */
public class ProductRulesTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    /** A product of term type t, counted from first use fu and last use lu (0: never). */
    private static OrderedProductInfo term(int t, long fu, long lu, String... more) throws Exception {
        // The fixed pairs come first and the extra pairs are appended after them, so a "|" among
        // the extras starts the custom attributes.
        final String[] base = { "productid", "100", "productsku", "1", "rndkey", "k1", "termtype", "" + t };
        final String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        final OrderedProductInfo p = TestSlips.product(all);
        // Id 100, sku 1 and key k1 match the product's own pairs; fu and lu become first and last
        // use.
        p.bindLicenseData(new LicenseData(100, 1, fu, lu, 0, "k1"));
        p.resetUsageClock();
        return p;
    }

    @Test public void daysLeftFollowTheTermType() throws Exception {
        final long now = System.currentTimeMillis();
        assertEquals(Integer.MAX_VALUE, term(0, 0, 0).getDaysLeft());
        // an exact date stays usable through the day after the stored date
        assertEquals(11, term(1, 0, 0, "xpdate", "" + (now + 10 * DAY)).getDaysLeft());
        assertEquals(0, term(1, 0, 0, "xpdate", "" + (now - 3 * DAY)).getDaysLeft());
        // A 30-day term that was never used shows 29 days.
        assertEquals(29, term(2, 0, 0, "xpdays", "" + 30 * DAY).getDaysLeft());
        // First used 10.5 days ago on a 30-day term: 19.5 days remain and the test expects 19.
        assertEquals(19, term(3, now - 21 * DAY / 2, now, "xpdays", "" + 30 * DAY).getDaysLeft());
        // An xpdate 1.6 days ahead on term type 7 gives 2; with no xpdate, styp 0 leaves it
        // unlimited.
        assertEquals(2, term(7, 0, 0, "xpdate", "" + (now + 16 * DAY / 10), "|", "styp", "0").getDaysLeft());
        assertEquals(Integer.MAX_VALUE, term(7, 0, 0, "|", "styp", "0").getDaysLeft());
        // Term type 5, and a temporary license marked xprd Yes, both give 0.
        assertEquals(0, term(5, 0, 0).getDaysLeft());
        assertEquals(0, term(0, 0, 0, "templicense", "1", "|", "xprd", "Yes").getDaysLeft());
    }

    @Test public void aClockTurnedBackExpiresTheTerm() throws Exception {
        final long now = System.currentTimeMillis();
        // A last use now, five days after the first use, is normal; a last use three days ahead, a
        // last use before the first, or a first use in the future each count as reverted, and a
        // reverted term has 0 days left.
        assertFalse(term(2, now - 5 * DAY, now, "xpdays", "" + 30 * DAY).isClockReverted());
        final OrderedProductInfo usedLater = term(2, now - 5 * DAY, now + 3 * DAY, "xpdays", "" + 30 * DAY);
        assertTrue(usedLater.isClockReverted());
        assertEquals(0, usedLater.getDaysLeft());
        assertTrue(term(2, now - 5 * DAY, now - 7 * DAY).isClockReverted());
        assertTrue(term(2, now + 2 * DAY, 0).isClockReverted());

        // an exact date created in the future stays expired once seen
        final OrderedProductInfo exact = term(1, 0, 0, "xpdate", "" + (now + 10 * DAY), "|", "crd", "" + (now + 3 * DAY));
        assertEquals(0, exact.getDaysLeft());
        // Moving crd back to now does not restore the term, and the product is left marked xprd
        // Yes.
        exact.setCustomAttribute("crd", "" + now);
        assertEquals(0, exact.getDaysLeft());
        assertEquals("Yes", exact.getCustomAttributeValue("xprd"));
    }

    private static OrderedProductInfo level(String level) throws Exception {
        // Permanent term type, so the compared products differ only in updatelevel.
        final OrderedProductInfo p = term(0, 0, 0);
        p.setCustomAttribute("updatelevel", level);
        return p;
    }

    @Test public void aHigherUpdateLevelIsNewer() throws Exception {
        // Each pair is checked both ways: more components (1.0.1 over 1.0), a higher first number
        // (2 over 1.9.9), and any level over none.
        final String[][] newerOlder = { { "1.1", "1.0" }, { "1.0.1", "1.0" }, { "2", "1.9.9" }, { "1.0", null } };
        for (String[] l : newerOlder) {
            assertTrue(l[0] + " > " + l[1], level(l[0]).isNewerThan(level(l[1])));
            assertFalse(l[1] + " < " + l[0], level(l[1]).isNewerThan(level(l[0])));
        }
        // Equal levels are not newer.
        assertFalse(level("1.0").isNewerThan(level("1.0")));
    }
}
