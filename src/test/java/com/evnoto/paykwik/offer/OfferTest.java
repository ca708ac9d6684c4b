/*
 * Opens OfferActivity, either through Add Money's code link or straight from the drawer, and
 * checks its two tabs, CashbackOfferFragment and CreditOfferFragment. page waits until a tab has a
 * view and has either set its list adapter or shown the no-data panel; that is how the tests know
 * the offer request was answered. One test serves an empty offer list from a second BackendServer,
 * and another points APIConstant.API_OFFER at a socket that never replies. Both put the URL back
 * in a finally block.
 */
package com.evnoto.paykwik.offer;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.evnoto.paykwik.APIConstant;
import com.evnoto.paykwik.AppTest;
import com.evnoto.paykwik.MainActivity;
import com.evnoto.paykwik.R;
import com.evnoto.paykwik.transaction.AddMoney;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The offer list in both tabs, copying a code, and no offers. */
public class OfferTest extends AppTest {

    /** The tab's page once the offers have arrived (a list adapter or the no-data panel). */
    private View page(OfferActivity offers, Class<? extends Fragment> type) {
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand the found fragment out.
        Fragment[] tab = new Fragment[1];
        waitFor(() -> {
            // Rescanned on every poll, because the tab fragments or their views may not exist yet
            // on the first checks.
            for (Fragment f : offers.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    tab[0] = f;
                }
            }
            // Either condition means an answer has arrived: an adapter when there are offers, a
            // visible panel when there are none.
            return tab[0] != null && (((ListView) tab[0].getView().findViewById(R.id.listView)).getAdapter() != null
                    || tab[0].getView().findViewById(R.id.linearLayoutNoDataFound).getVisibility() == View.VISIBLE);
        });
        return tab[0].getView();
    }

    private ListView list(OfferActivity offers, Class<? extends Fragment> type) {
        return page(offers, type).findViewById(R.id.listView);
    }

    @Test
    public void bothTabsListOffersAndCopyPutsCodeOnClipboard() {
        MainActivity main = signIn("9876543210", "secret1", "356938035643809");
        // Drawer position 3 leads to AddMoney here; the empty-offer test uses position 8, which
        // opens the offers directly.
        main.onDrawerItemSelected(null, 3);
        AddMoney addMoney = next(main, AddMoney.class);
        addMoney.findViewById(R.id.txtCode).performClick();
        OfferActivity offers = next(addMoney, OfferActivity.class);
        // Both tabs are expected to hold the same four offers with the same first row.
        for (Class<? extends Fragment> tab : new Class[]{CashbackOfferFragment.class, CreditOfferFragment.class}) {
            ListView list = list(offers, tab);
            assertEquals(4, list.getAdapter().getCount());
            // getView with no recycled view builds the row straight from the adapter, without
            // laying out the list.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("10% off on any recharge or bill", text(row, R.id.txtHeader));
            assertEquals("SAVE10", text(row, R.id.txtCode));
        }
        ListView credit = list(offers, CreditOfferFragment.class);
        // Position 3 is the fourth and last row of the credit tab.
        View cash = credit.getAdapter().getView(3, null, credit);
        assertEquals("CASH25", text(cash, R.id.txtCode));
        cash.findViewById(R.id.txtCopy).performClick();
        assertEquals("Code Copied", toast());
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertNotNull(clip);
        // The label and the text are what the copy button put on the clipboard.
        assertEquals("Copied Text", clip.getDescription().getLabel());
        assertEquals("CASH25", clip.getItemAt(0).getText());
    }

    /**
     * The shared backend always has offers, and its state must not change: a second backend
     * replacement, started from the same data without offers, answers `offer` for this test.
     */
    @Test
    public void noOffersShowsNoOfferAtThisMoment() throws Exception {
        // Reads the shared data file, replaces its offers with an empty array and writes the
        // result to a temp file.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        data.add("offers", new JsonArray());
        File file = File.createTempFile("no-offers", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The previous path, or the default file when unset, is saved and restored right after
        // start, so only the second server reads the temp file.
        String dataFile = System.getProperty("paykwik.data", "stubs/backend/data.json");
        System.setProperty("paykwik.data", file.getPath());
        // Port 0 lets the system pick a free port; url() then gives the address that server
        // listens on.
        BackendServer noOffers = BackendServer.start(0);
        System.setProperty("paykwik.data", dataFile);
        String offerUrl = APIConstant.API_OFFER;
        // Only the offer URL is redirected; sign-in and every other call still go to the shared
        // backend.
        APIConstant.API_OFFER = noOffers.url() + "/api/offer";
        try {
            MainActivity main = signIn("9876543210", "secret1", "356938035643809");
            main.onDrawerItemSelected(null, 8);
            OfferActivity offers = next(main, OfferActivity.class);
            for (Class<? extends Fragment> tab : new Class[]{CashbackOfferFragment.class, CreditOfferFragment.class}) {
                View page = page(offers, tab);
                assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutNoDataFound).getVisibility());
                assertEquals("No Offer at this Moment", text(page, R.id.txtNoItemFound));
            }
        } finally {
            APIConstant.API_OFFER = offerUrl;
            noOffers.stop();
        }
    }

    /** The user leaves while the offers load: their answer (here a failed one) comes to detached tabs. */
    @Test
    public void leavingWhileOffersLoadIsNoCrash() throws Exception {
        String offerUrl = APIConstant.API_OFFER;
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept waits at most ten seconds, so the test fails instead of hanging if no offer
            // request arrives.
            server.setSoTimeout(10000);
            APIConstant.API_OFFER = "http://127.0.0.1:" + server.getLocalPort() + "/api/offer";
            ActivityController<OfferActivity> offers = Robolectric.buildActivity(OfferActivity.class).setup();
            // Blocks until OfferActivity's offer request connects, so the activity is torn down
            // while that request is still open.
            Socket request = server.accept();
            offers.pause().stop().destroy();
            // Closing the connection without a reply makes the request fail, and that failure
            // reaches the tabs of the destroyed activity.
            request.close();
            server.close();
            // Passes once no dialog is left showing, so a progress dialog opened for the request
            // must have been dismissed.
            waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        } finally {
            APIConstant.API_OFFER = offerUrl;
        }
    }
}
