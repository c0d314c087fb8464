/*
 * Tests the shared CheckinPolicy instance: which product becomes the parent license, how the grace
 * period comes from the parent, the table of client state changes, and how keepLicense and
 * reaquireLicense set the actions. Every test works on the same singleton. tearDown therefore
 * clears the parent and the client state after each test, so that one test's settings do not reach
 * the next.
 */
package com.tormevo.sanctuary.c8;

import static org.junit.Assert.*;

import com.tormevo.sanctuary.c8.CheckinPolicy.CheckinPolicyAction;
import com.tormevo.sanctuary.c8.CheckinPolicy.ClientState;
import com.tormevo.sanctuary.c8.CheckinPolicy.ServerResponse;
import com.tormevo.sanctuary.lm.mgr.TestSlips;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The check-in policy singleton: parent license, grace period, client states and actions. */
public class CheckinPolicyTest {

    /**
     * getInstance gives the shared policy, so state set here persists across tests unless tearDown
     * resets it.
     */
    private final CheckinPolicy policy = CheckinPolicy.getInstance();

    private static Product product(String... custom) {
        // Builds the array with productid 1201, then "|", then the custom key/value pairs; e.g.
        // product("support.check-in", "1") gives {productid, 1201, |, support.check-in, 1}.
        final String[] a = Arrays.copyOf(new String[] { "productid", "1201", "|" }, 3 + custom.length);
        System.arraycopy(custom, 0, a, 3, custom.length);
        return TestSlips.product(a);
    }

    @After
    public void tearDown() {
        // Resetting both lets the next test start with the default grace period and no client
        // state.
        policy.setParentLicense(null);
        policy.setClientState(null);
    }

    @Test
    public void onlyProductSupportingCheckinBecomesParent() {
        final Product first = product("support.check-in", "1");
        final Product second = product("support.check-in", "1");
        policy.setParentLicense(first);
        assertTrue(policy.isParentLicense(first));
        policy.setParentLicense(second);
        assertSame(second, policy.getParentLicense());
        assertFalse(policy.isParentLicense(first));
        // A product whose support.check-in is 0 does not replace the current parent.
        policy.setParentLicense(product("support.check-in", "0"));
        assertSame(second, policy.getParentLicense());
    }

    @Test
    public void gracePeriodOutsideTenToThirtyMinutesIsThirty() {
        // With no parent set, the grace period is 1800000 ms, which is thirty minutes.
        assertEquals(1800000L, policy.getCheckinGracePeriod());
        // Each case is a cigp value and its expected period. The bounds 600000 and 1800000 are
        // kept, while 599999, 1800001 and non-numeric text fall back to 1800000.
        final String[][] cases = { { "600000", "600000" }, { "1800000", "1800000" }, { "599999", "1800000" },
            { "1800001", "1800000" }, { "ten", "1800000" } };
        for (String[] c : cases) {
            policy.setParentLicense(product("support.check-in", "1", "cigp", c[0]));
            assertEquals(c[0], Long.parseLong(c[1]), policy.getCheckinGracePeriod());
        }
    }

    @Test
    public void clientStateFollowsServerResponse() {
        // Pins two argument combinations of ServerResponse.get to the responses they must give.
        assertSame(ServerResponse.KEEP_SUSPENDED, ServerResponse.get(false, true, false));
        assertSame(ServerResponse.INACTIVE, ServerResponse.get(true, true, false));
        // Each row is current state, server response and expected next state. e.g. ACTIVE with
        // KEEP_SUSPENDED gives INACTIVE, while SUSPENDED with it stays SUSPENDED, and a null state
        // with ACTIVE gives INACTIVE.
        final Object[][] table = {
            { ClientState.INACTIVE, ServerResponse.ACTIVE, ClientState.ACTIVE },
            { ClientState.INACTIVE, ServerResponse.FINISHED, ClientState.INACTIVE },
            { ClientState.ACTIVE, ServerResponse.INACTIVE, ClientState.ACTIVE },
            { ClientState.ACTIVE, ServerResponse.FINISHED, ClientState.FINISHED },
            { ClientState.ACTIVE, ServerResponse.KEEP_SUSPENDED, ClientState.INACTIVE },
            { ClientState.SUSPENDED, ServerResponse.KEEP_SUSPENDED, ClientState.SUSPENDED },
            { ClientState.SUSPENDED, ServerResponse.ACTIVE, ClientState.INACTIVE },
            { ClientState.FINISHED, ServerResponse.ACTIVE, ClientState.ACTIVE },
            { ClientState.FINISHED, ServerResponse.KEEP_SUSPENDED, ClientState.INACTIVE },
            { null, ServerResponse.ACTIVE, ClientState.INACTIVE } };
        for (Object[] t : table) {
            assertSame(t[0] + "+" + t[1], t[2], ClientState.getNextState((ClientState) t[0], (ServerResponse) t[1]));
        }
    }

    @Test
    public void keepLicenseSuspendsActiveClientAndReacquireMarksEveryProduct() {
        final Product parent = product("support.check-in", "1");
        final Product other = product();
        policy.setParentLicense(parent);
        // other starts at FORCESHUTDOWN so the last assertion shows that reaquireLicense overwrote
        // it too.
        policy.setCheckinPolicyAction(other, CheckinPolicyAction.FORCESHUTDOWN);

        policy.setClientState(ClientState.INACTIVE);
        // keepLicense leaves an INACTIVE client unchanged; only an ACTIVE one becomes SUSPENDED,
        // as the next steps check.
        policy.keepLicense();
        assertSame(ClientState.INACTIVE, policy.getClientState());
        policy.setClientState(ClientState.ACTIVE);
        policy.keepLicense();
        assertSame(ClientState.SUSPENDED, policy.getClientState());
        assertSame(CheckinPolicyAction.KEEPLICENSE, policy.getCheckinPolicyAction());

        policy.reaquireLicense();
        assertSame(CheckinPolicyAction.REACQUIRELICENSE, policy.getCheckinPolicyAction());
        assertSame(CheckinPolicyAction.REACQUIRELICENSE, policy.getCheckinPolicyAction(other));
    }
}
