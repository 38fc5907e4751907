package com.norvofen.app;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WalletManager: debits and credits recorded with the stand-in, and its balance fetched back. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    @Test
    public void debitAndCreditChangeLocalBalanceAtOnceAndReachStandIn() throws Exception {
        String mobile = StandIn.loggedIn(1000);
        WalletManager wallet = new WalletManager(StandIn.context());
        AtomicInteger replies = new AtomicInteger();

        wallet.deductBalanceServer(StandIn.context(), 100, "COIN FLIP", b -> replies.incrementAndGet());
        assertEquals(900, wallet.getWalletBalance());
        StandIn.waitFor(() -> replies.get() == 1);
        wallet.addBalanceServer(StandIn.context(), 40, "SCRATCH CARD WIN", b -> replies.incrementAndGet());
        assertEquals(940, wallet.getWalletBalance());
        StandIn.waitFor(() -> replies.get() == 2);

        JSONObject state = StandIn.state(mobile);
        assertEquals(940, state.getInt("wallet_balance"));
        JSONArray txns = state.getJSONArray("transactions");
        assertEquals(2, txns.length());
        // Index 0 holds the credit, which was made later, so the rows come back newest first.
        assertEquals("credit 40 SCRATCH CARD WIN", row(txns.getJSONObject(0)));
        assertEquals("debit 100 COIN FLIP", row(txns.getJSONObject(1)));

        // A screen opened after the change shows the new balance
        FundsActivity funds = StandIn.start(FundsActivity.class, null);
        assertEquals("₹940", StandIn.text(funds, R.id.tvWalletBalance));
    }

    private static String row(JSONObject t) throws Exception {
        return t.getString("type") + " " + t.getInt("amount") + " " + t.getString("description");
    }

    /** A debit the stand-in refuses: fetchAndUpdateBalance takes the stand-in's balance back. */
    @Test
    public void debitRefusedByStandInIsReadBack() throws Exception {
        String mobile = StandIn.loggedIn(100);
        WalletManager wallet = new WalletManager(StandIn.context());
        wallet.setBalance(500);
        AtomicInteger told = new AtomicInteger(-1);
        wallet.deductBalanceServer(StandIn.context(), 300, "SPIN WHEEL PENALTY", told::set);
        assertEquals(200, wallet.getWalletBalance());
        StandIn.waitFor(() -> told.get() == 100);
        assertEquals(100, wallet.getWalletBalance());
        assertEquals(0, StandIn.state(mobile).getJSONArray("transactions").length());
    }
}
