/*
 * Runs Robolectric tests of SubscriptionsActivity and of Subscription's dates. Each test signs in,
 * saves the owned subscriptions and then launches the screen, so the activity builds its rows from
 * them. Buy clicks go through a BillingProcessor subclass that records product ids instead of
 * calling Play. A purchase callback is then fed in by hand, and the test waits for the post to the
 * backend and the consumption that follow.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import cz.peldedex.contracts.android.meditationeasy.activity.SubscriptionsActivity;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The subscriptions screen, billing and the purchase sent to the server. */
public class SubscriptionsTest extends AppTest {

    /**
     * Holds the seconds in one day, because Subscription timestamps are Unix seconds
     * (currentTimeMillis / 1000).
     */
    private static final int DAY = 86400;
    /**
     * Gets filled by the fake BillingProcessor. JUnit makes a new test instance per method, so
     * each test starts with both lists empty.
     */
    private final List<String> purchased = new ArrayList<>();
    private final List<String> consumed = new ArrayList<>();

    private static SubscriptionsActivity open(Subscription... owned) {
        signedIn();
        // Saves the subscriptions before launch so the activity sees them when it is created.
        User.saveSubscriptions(new ArrayList<>(Arrays.asList(owned)));
        return launch(SubscriptionsActivity.class, null);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so that work posted by the click handler has run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the Play billing library: Play is present, purchases and consumptions are recorded. */
    private void playBillingPresent(SubscriptionsActivity activity) {
        // Registers a service for the billing bind intent on the Play package, so the activity's
        // check for Play finds it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), new ResolveInfo());
        // Replaces the activity's processor after launch. Each override returns the result of
        // ArrayList.add, which is true, so every purchase and consumption reports success.
        activity.billingProcessor = new BillingProcessor(activity, "", activity) {
            @Override
            public boolean purchase(Activity a, String productId) {
                return purchased.add(productId);
            }

            @Override
            public boolean consumePurchase(String productId) {
                return consumed.add(productId);
            }
        };
    }

    @Test
    public void ownedGreyedAndDatedBuyUnpaidPurchasePostedThenConsumed() {
        int now = (int) (System.currentTimeMillis() / 1000);
        Subscription firstHalf = new Subscription(1, 0, now);
        // The first half (type 0) was bought now and is active. The second half (type 1) was
        // bought 200 days ago, past its 182 days, so it is expired and can be bought again.
        SubscriptionsActivity activity = open(firstHalf, new Subscription(2, 1, now - 200 * DAY));

        TextView first = activity.findViewById(R.id.buy_first_part);
        assertEquals("Bought", first.getText().toString());
        assertFalse(first.isEnabled());
        assertEquals(0.5f, activity.findViewById(R.id.first_course_wrapper).getAlpha(), 0);
        assertEquals("Started: " + firstHalf.createdAt() + "\nEnds: " + firstHalf.expiresAt(),
                ((TextView) activity.findViewById(R.id.first_course_description)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.first_course_price).getVisibility());
        assertTrue(activity.findViewById(R.id.buy_second_part).isEnabled());
        assertEquals(1f, activity.findViewById(R.id.second_course_wrapper).getAlpha(), 0);

        // Play is not registered yet, so the click must only show a toast and start no purchase.
        click(activity, R.id.buy_second_part);
        assertEquals(Arrays.asList("Google Play not available"), superToasts());

        playBillingPresent(activity);
        // The full course stays buyable while only the first half is owned, and it is bought as
        // "all".
        click(activity, R.id.buy_full_course);
        assertEquals(Arrays.asList("all"), purchased);
        // Simulates Play's callback with a purchase whose purchaseState is 0.
        activity.onProductPurchased("all", new TransactionDetails(new PurchaseInfo(
                "{\"orderId\":\"GPA.1\",\"productId\":\"all\",\"purchaseToken\":\"play-token\",\"purchaseState\":0}", "sig")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        // The server request and the consumption finish off the test thread, so the test waits
        // until something has been consumed before checking the request log and the progress view.
        waitFor(() -> !consumed.isEmpty());
        assertTrue(backend.requests.contains("POST /api/v1/purchases/google/"));
        assertEquals(Arrays.asList("all"), consumed);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertNull(nextStarted());
    }

    // Owned products cannot be bought again; both halves grey both half rows only
    @Test
    public void ownedProductsAreNotBoughtAgain() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // Owning the full course (type 2) disables only the full-course button. The half buttons
        // stay enabled.
        SubscriptionsActivity full = open(new Subscription(1, 2, now));
        assertFalse(full.findViewById(R.id.buy_full_course).isEnabled());
        assertTrue(full.findViewById(R.id.buy_first_part).isEnabled());
        playBillingPresent(full);
        // The click on the owned full course must buy nothing; the recorded list holds only
        // "second_half".
        click(full, R.id.buy_full_course);
        click(full, R.id.buy_second_part);
        assertEquals(Arrays.asList("second_half"), purchased);

        // Two active halves (types 0 and 1, created now and one day ago) disable both half buttons
        // but leave the full course for sale.
        SubscriptionsActivity halves = open(new Subscription(2, 0, now), new Subscription(3, 1, now - DAY));
        assertFalse(halves.findViewById(R.id.buy_first_part).isEnabled());
        assertFalse(halves.findViewById(R.id.buy_second_part).isEnabled());
        assertTrue(halves.findViewById(R.id.buy_full_course).isEnabled());
        assertEquals(View.VISIBLE, halves.findViewById(R.id.full_course_price).getVisibility());
    }

    // Subscription end dates and expiry at the boundary of 182 / 365 days
    @Test
    public void subscriptionsEndAfterHalfOrFullYear() {
        int now = (int) (System.currentTimeMillis() / 1000);
        // The two-hour margin on each side of the limit is wider than a one-hour daylight-saving
        // shift in the calendar arithmetic, so no case can flip.
        int hours = 2 * 3600;
        assertFalse(new Subscription(1, 0, now - 182 * DAY + hours).isExpired());
        assertTrue(new Subscription(1, 1, now - 182 * DAY - hours).isExpired());
        assertFalse(new Subscription(1, 2, now - 365 * DAY + hours).isExpired());
        assertTrue(new Subscription(1, 2, now - 365 * DAY - hours).isExpired());
        // A type outside 0 to 2 adds no duration, so it counts as expired as soon as its start is
        // in the past.
        assertTrue(new Subscription(1, 7, now - hours).isExpired());

        int jan1 = 1451649600;
        assertEquals("01/01/2016", new Subscription(1, 0, jan1).createdAt());
        // 2016 is a leap year, so 182 days after 1 January land on 1 July (31+29+31+30+31+30 =
        // 182).
        assertEquals("07/01/2016", new Subscription(1, 0, jan1).expiresAt());
        // Adding 365 days in the same leap year stops one day short of the next 1 January.
        assertEquals("12/31/2016", new Subscription(1, 2, jan1).expiresAt());
        // Type -1 adds no duration, so the end date equals the start date.
        assertEquals("01/01/2016", new Subscription(1, -1, jan1).expiresAt());
    }
}
