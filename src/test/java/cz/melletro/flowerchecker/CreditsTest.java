package cz.melletro.flowerchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The credits screen and purchases: the store answers unpaid here; a completed purchase is fed in by the test. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends AppTestBase {
    /**
     * Response code 0 is the billing library's OK; this one result is passed to every callback the
     * tests invoke.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    private CreditsFragment openCredits() {
        // Goes through the activity's drawer handler as a tap would. The idle runs the fragment
        // transaction before current() is read.
        activity.onNavigationItemSelected(((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_credits));
        idle();
        return (CreditsFragment) current();
    }

    @SuppressWarnings("unchecked")
    private static List<String> askedProducts(CreditsFragment credits) throws Exception {
        // Reflection on the private field means that renaming it breaks these tests at run time
        // with NoSuchFieldException, not at compile time.
        Field field = CreditsFragment.class.getDeclaredField("productIds");
        field.setAccessible(true);
        return (List<String>) field.get(credits);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String headerCredits() {
        return ((TextView) ((NavigationView) view(R.id.nav_view)).getHeaderView(0).findViewById(R.id.credit_count)).getText().toString();
    }

    @Test
    public void creditsScreenShowsCountAndAsksForTheDefaultProducts() throws Exception {
        signIn();
        startMain();
        CreditsFragment credits = openCredits();
        // The signed-in user shows one credit, with the singular label.
        assertEquals("1", text(R.id.credit_count));
        assertEquals(activity.getString(R.string.credits_singular), text(R.id.credit_s));
        assertEquals(Arrays.asList("1_credit", "5_credits", "10_credits", "25_credits"), askedProducts(credits));
        // Billing can't connect in this environment, so the screen reports it with a toast that
        // may arrive later; hence the wait.
        waitFor(() -> activity.getString(R.string.billing_not_available).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accountStateArrivingBeforeTheCreditsScreenIsBuiltShowsOnIt() throws Exception {
        signIn();
        startMain();
        // Waits until the start-up fetch is over, so its answer can't overwrite the state applied
        // below.
        waitFor(() -> view(R.id.activity_indicator).getVisibility() == View.GONE);
        activity.onNavigationItemSelected(((NavigationView) view(R.id.nav_view)).getMenu().findItem(R.id.nav_credits));
        // There is no idle between navigation and this call, so the credits fragment isn't built
        // yet when the state arrives. After the idle it must still show the 4 points.
        activity.applyServerState(new org.json.JSONObject("{\"points\":4,\"blocked\":\"no\",\"payment_count\":0}"));
        idle();
        assertEquals("4", text(R.id.credit_count));
    }

    @Test
    public void runningCampaignReplacesTheProductsAndShowsItsImage() throws Exception {
        signIn();
        context.getSharedPreferences("campaign", Context.MODE_PRIVATE).edit().putString("products", "3_credits_sale")
                .putLong("until", System.currentTimeMillis() + 3600000).putString("image", service.baseUrl() + "banner.png").commit();
        startMain();
        CreditsFragment credits = openCredits();
        assertEquals(Collections.singletonList("3_credits_sale"), askedProducts(credits));
        assertEquals(View.VISIBLE, view(R.id.campaing_image).getVisibility());
    }

    @Test
    public void endedCampaignFallsBackToTheDefaults() throws Exception {
        signIn();
        context.getSharedPreferences("campaign", Context.MODE_PRIVATE).edit().putString("products", "3_credits_sale")
                .putLong("until", System.currentTimeMillis() - 1000).commit();
        startMain();
        assertEquals(4, askedProducts(openCredits()).size());
        assertEquals(View.GONE, view(R.id.campaing_image).getVisibility());
    }

    @Test
    public void notEnoughCreditsDialogLeadsToTheCreditsScreen() throws Exception {
        signIn();
        // The pending request takes the user's only credit at the service, so sending the second
        // one finds none left.
        pending("Holds the only credit");
        draft("Second question");
        startMain();
        openFromHome(0);
        view(R.id.button_send).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.not_enough_points_message), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button switches the content frame to CreditsFragment.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(current() instanceof CreditsFragment);
        assertEquals(activity.getString(R.string.credits_singular), text(R.id.credit_s));
    }

    @Test
    public void blockedUserCannotBuy() throws Exception {
        signIn();
        service.setBlocked(USER, true);
        startMain();
        // Blocking at the service reaches the app through its account fetch. The wait ends once
        // the app stores blocked in the user preferences.
        waitFor(() -> context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("blocked", false));
        CreditsFragment credits = openCredits();
        // ProductDetails has no public constructor, so reflection builds one from store-style
        // JSON. priceAmountMicros 1990000 is 1.99 in millionths of the currency unit.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        credits.onProductDetailsResponse(OK, Collections.singletonList(details.newInstance(
                "{\"productId\":\"5_credits\",\"type\":\"inapp\",\"title\":\"5 credits (FlowerChecker)\",\"name\":\"5 credits\","
                        + "\"description\":\"Five questions\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1990000,"
                        + "\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"EUR 1.99\"}}")));
        idle();
        assertEquals("5 credits", text(R.id.title));
        assertFalse(shown(R.id.loading_purchases));
        view(R.id.buy_button).performClick();
        assertEquals(activity.getString(R.string.blocked_user_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidPaymentWarnsWhenTheScreenOpens() throws Exception {
        signIn();
        service.setPaymentInvalid(USER);
        startMain();
        // payed_valid defaults to true in this read, so the loop waits until the app has written
        // false.
        waitFor(() -> !context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("payed_valid", true));
        openCredits();
        assertEquals(activity.getString(R.string.without_valid_payment_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void completePurchase(CreditsFragment credits) throws Exception {
        // The purchase JSON carries productId 5_credits and purchaseToken token-1. The consume
        // callback below uses the same token, which ties the two together.
        credits.onPurchasesUpdated(OK, Collections.singletonList(new Purchase(
                "{\"orderId\":\"GPA.1\",\"packageName\":\"cz.melletro.flowerchecker\",\"productId\":\"5_credits\","
                        + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", "signature")));
        credits.onConsumeResponse(OK, "token-1");
        idle();
    }

    @Test
    public void completedPurchaseAddsCreditsThroughTheService() throws Exception {
        signIn();
        startMain();
        CreditsFragment credits = openCredits();
        completePurchase(credits);
        // One starting credit plus the five bought gives 6, which must match on the screen, in the
        // drawer header and at the service.
        waitFor(() -> "6".equals(text(R.id.credit_count)));
        assertEquals(6, service.points(USER));
        assertEquals("6", headerCredits());
        assertEquals(activity.getString(R.string.credits_plural), text(R.id.credit_s));
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("PENDING_REQUEST_KEY", null));
    }

    @Test
    public void unsentPurchaseStaysAndIsSentWithTheNextUserFetch() throws Exception {
        signIn();
        startMain();
        CreditsFragment credits = openCredits();
        // With the service failing, the purchase can't be delivered. It stays under
        // PENDING_REQUEST_KEY and the service keeps 1 point.
        service.setFailing(true);
        completePurchase(credits);
        waitFor(() -> view(R.id.activity_indicator).getVisibility() == View.GONE);
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(context).getString("PENDING_REQUEST_KEY", null));
        assertEquals(1, service.points(USER));

        service.setFailing(false);
        // A user fetch sends the stored purchase. There are two separate waits, since the points
        // can arrive before the key is removed.
        activity.refreshFromServer(null);
        waitFor(() -> service.points(USER) == 6);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getString("PENDING_REQUEST_KEY", null) == null);
    }

    @Test
    public void giftCodeOpensTheWebPageAndWhyPayExpands() throws Exception {
        signIn();
        startMain();
        openCredits();
        view(R.id.code_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The gift-code URL carries the platform, the user's email as id, and the language, which
        // is en in this environment.
        assertTrue(web.getDataString().contains("giftcode/?platform=android&id=" + USER + "&lang=en"));
        ExpandableLinearLayout answer = (ExpandableLinearLayout) view(R.id.expandable_why_pay_answer);
        view(R.id.why_pay_question).performClick();
        assertTrue(answer.isExpanded());
    }
}
