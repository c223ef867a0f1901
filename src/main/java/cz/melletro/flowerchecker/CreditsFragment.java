/*
 * Lists purchasable credit packs and hands bought credits to the host activity through Google Play
 * Billing. onCreate picks the product ids, either from a campaign in preferences that has not
 * expired or from Remote Config. onResume builds and connects the BillingClient. Once connected,
 * onBillingSetupFinished asks for product details, which become clickable rows, and for purchases
 * the user already owns. New and owned purchases both pass through onPurchasesUpdated, which
 * stores each token's product in purchaseIds and consumes it. onConsumeResponse then reads the
 * credit count from the product id and calls host.buyCredits. The host activity must implement
 * ItemSource.
 */
package cz.melletro.flowerchecker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.github.aakira.expandablelayout.ExpandableLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CreditsFragment extends Fragment implements Titled, com.android.billingclient.api.ProductDetailsResponseListener, com.android.billingclient.api.PurchasesUpdatedListener,
    com.android.billingclient.api.PurchasesResponseListener, com.android.billingclient.api.BillingClientStateListener, com.android.billingclient.api.ConsumeResponseListener {
  /**
   * Filled once in onCreate from a comma-separated string. It builds the details query and also
   * filters the returned details. An empty stored string still yields one empty id after split.
   */
  private final List<String> productIds = new LinkedList<>();
  /**
   * Every successful details response appends to this list, and nothing in this class clears it.
   * showProducts renders its whole contents.
   */
  private final List<ProductItem> products =
      new LinkedList<>();
  private final FirebaseCrashlytics crashlytics =
      FirebaseCrashlytics.getInstance();
  /**
   * Maps purchase token to the first product id of that purchase. It is written before
   * consumeAsync so that onConsumeResponse, which receives only the token, can find the product to
   * credit.
   */
  private final Map<String, String> purchaseIds = new HashMap<>();
  private ItemSource host;
  /**
   * Null until onResume builds it, and null again after a disconnect. The callbacks return early
   * while it is null, and the next onResume then builds and connects a fresh client.
   */
  private BillingClient billingClient;
  private View rootView;
  private String campaignImageUrl;
  private LinearLayout purchasesLayout;

  /**
   * Critical errors go to Crashlytics as non-fatal exceptions. Other errors are only logged as an
   * "error" analytics event.
   */
  private void reportError(String message, boolean isCritical) {
    if (isCritical) {
      crashlytics.recordException(new Exception("InAppBilling Error: " + message));
    } else {
      AppUtils.logEvent(getContext(), "error", "InAppBilling Error: " + message);
    }
  }

  /**
   * Blocked users get a toast and no billing flow. Otherwise the flow is launched for this single
   * product, and its outcome arrives later in onPurchasesUpdated.
   */
  private void startPurchase(ProductItem product, View v) {
    SharedPreferences userPrefs = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    if (userPrefs.getBoolean("blocked", false)) {
      Toast.makeText(getContext(), getString(R.string.blocked_user_warning), Toast.LENGTH_LONG).show();
      return;
    }
    if (billingClient == null) {
      reportError("Billing client is null while truing start purchase", true);
      return;
    }
    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
    BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
    productBuilder.setProductDetails(product.billingDetails);
    productDetailsParamsList.add(productBuilder.build());

    BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
    flowParams.setProductDetailsParamsList(productDetailsParamsList);
    // Launch the billing flow
    BillingResult result = billingClient.launchBillingFlow(getActivity(), flowParams.build());
    // Response code 0 is the billing library's OK code. Any other launch result is recorded as
    // critical.
    if (result.getResponseCode() != 0) {
      reportError("Unsuccessful lunch of billing flow", true);
    }
  }

  /**
   * Clears the container and inflates one row per product. Both the whole row and its button start
   * the purchase. The price view stays hidden because the formatted price is already the button
   * text. The loading indicator is hidden after the first render.
   */
  private void showProducts() {
    purchasesLayout.removeAllViewsInLayout();
    for (final ProductItem product : products) {
      View item = LayoutInflater.from(getContext()).inflate(R.layout.item_purchase, purchasesLayout, false);
      ((TextView) item.findViewById(R.id.title)).setText(product.title);
      ((TextView) item.findViewById(R.id.description)).setText(product.description);
      ((TextView) item.findViewById(R.id.buy_button)).setText(product.buttonText);
      item.findViewById(R.id.price).setVisibility(View.GONE);
      View.OnClickListener purchaseListener = v -> startPurchase(product, v);
      item.findViewById(R.id.buy_button).setOnClickListener(purchaseListener);
      item.setOnClickListener(purchaseListener);

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // The 15 dp margin is converted to pixels so that spacing scales with screen density.
      int margin = AppUtils.dpToPx(getContext(), 15);
      layoutParams.setMargins(margin, 0, margin, margin);
      item.setLayoutParams(layoutParams);

      purchasesLayout.addView(item);
    }
    rootView.findViewById(R.id.loading_purchases).setVisibility(View.GONE);
  }

  // Listener to the update of PRODUCTS
  @Override
  public void onProductDetailsResponse(final BillingResult result, List<ProductDetails> products) {
    // Responses that arrive after a disconnect has nulled the client are ignored.
    if (billingClient == null) // not set yet
    {
      return;
    }
    // This is called when billingClient.QueryProductDetails is called
    // Check if result is ok
    if (result.getResponseCode() == 0) {
      // Returned details whose id is not in productIds are reported rather than shown.
      for (ProductDetails details : products) {
        if (productIds.contains(details.getProductId())) {
          ProductItem product = new ProductItem();
          // Removes a space and a parenthesised suffix from the store title, e.g. "100 credits
          // (App)" becomes "100 credits".
          product.title = details.getTitle().replaceAll(" \\(.*\\)", "");
          product.description = details.getDescription();
          product.buttonText = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
          product.billingDetails = details;
          this.products.add(product);
        } else {
          reportError(details.getProductId() + " doesn't exist in products", true);
        }
      }
      // Billing callbacks are not guaranteed to run on the main thread, so view changes are posted
      // to the UI thread.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showProducts();
        }
      });
    } else {
      reportError("Failed to query inventory: " + result.getDebugMessage(), true);
    }

  }

  @Override
  public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    if (billingClient == null || purchases == null) // not set yet
    {
      return;
    }
    // Only the PURCHASED state (1) is consumed. Pending purchases are skipped here and come back
    // through the purchase query on a later onResume.
    if (result.getResponseCode() == 0) {
      for (Purchase purchase : purchases) {
        // make sure that we are dealing with a product that was
        // successfully purchased
        if (purchase.getPurchaseState() != 1) {
          continue;
        }
        // check that the purchase is authentic
        if (!isPurchaseAuthentic(purchase)) {
          reportError("Error purchasing. Authenticity verification failed.", true);
          continue;
        }
        // Remember the first product of the purchase under its token
        purchaseIds.put(purchase.getPurchaseToken(), purchase.getProducts().get(0));
        // Create ConsumeParams
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        // and consume it
        ConsumeParams consumeParams = builder.build();
        // Consuming makes the product buyable again. The result comes back to onConsumeResponse
        // with this token, and only a successful consume leads to credits.
        billingClient.consumeAsync(consumeParams, this);
      }
    } else {
      reportError("Error purchasing: " + result.getDebugMessage(), false);
    }
  }

  @Override
  public void onBillingSetupFinished(BillingResult result) {
    // After connecting, this asks for both product details and owned purchases. The second query
    // catches purchases that finished while the fragment was not listening.
    if (result.getResponseCode() == 0) { // billing response OK
      QueryProductDetailsParams.Builder queryDetailParamsBuilder = QueryProductDetailsParams.newBuilder();

      List<QueryProductDetailsParams.Product> queryProductList = new ArrayList<>();

      for (String productId : productIds) {
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId(productId);
        // "inapp" is the billing library's one-time product type, and the purchase queries below
        // use the same type.
        productBuilder.setProductType("inapp"); // Need to check is it OK to hardcode this
        queryProductList.add(productBuilder.build());
      }
      queryDetailParamsBuilder.setProductList(queryProductList);
      QueryProductDetailsParams queryDetailParams = queryDetailParamsBuilder.build();
      billingClient.queryProductDetailsAsync(queryDetailParams, this);

      QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder();
      queryPurchasesParamsBuilder.setProductType("inapp"); // Need to hardcode it
      QueryPurchasesParams queryPurchaseParams = queryPurchasesParamsBuilder.build();
      billingClient.queryPurchasesAsync(queryPurchaseParams, this);
    } else {
      reportError("Problem setting up in-app billing: " + result.getDebugMessage(), false);
      Toast.makeText(getContext(), getString(R.string.billing_not_available), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
    // Owned purchases take the same path as fresh ones, so any purchase left unconsumed is
    // consumed and credited here.
    onPurchasesUpdated(result, purchases);
  }

  @Override
  public void onBillingServiceDisconnected() {
    // Clearing the client makes the next onResume build and connect a new one.
    billingClient = null;
  }

  @Override
  public void onConsumeResponse(BillingResult result, final String purchaseToken) {
    // This is called by consumeAsync method in the billing lib class
    if (result.getResponseCode() != 0) {
      // On a failed consume no credits are given. The purchase stays owned and shows up again in
      // the next purchase query.
      reportError("Error while consuming: " + result.getDebugMessage(), false);
      return;
    }
    // When result is ok we should be notified that we can now give the
    // user their points
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String productId = purchaseIds.get(purchaseToken);
        // The credit count is the leading digit run of the product id, e.g. "100_credits" gives
        // "100" and so 100 credits.
        int purchaseCount = Integer.parseInt(productId.replaceAll("(\\d+)(.*)", "$1"));
        host.buyCredits(purchaseCount, purchaseToken, productId);
      }
    });
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The hosting activity must implement ItemSource, or this cast throws.
    host = (ItemSource) getActivity();

    SharedPreferences campaign = getContext().getSharedPreferences("campaign", Context.MODE_PRIVATE);
    // The campaign applies while its stored "until" time in milliseconds has not passed. A missing
    // key reads as 0, which selects the Remote Config list.
    if (campaign.getLong("until", 0) >= System.currentTimeMillis()) {
      // Use campaign products
      productIds.addAll(Arrays.asList(campaign.getString("products", "").split(",")));
      // Only campaigns carry an image. It is shown in onCreateView because onCreate runs first.
      campaignImageUrl = campaign.getString("image", null);
    } else {
      // Use remote config products
      productIds.addAll(Arrays.asList(FirebaseRemoteConfig.getInstance().getString("products").split(",")));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_credits, container, false);

    purchasesLayout = rootView.findViewById(R.id.purchases);

    rootView.findViewById(R.id.code_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the gift-code web page in a browser, passing the user token and the app language
        // as query parameters.
        String action = String.format("%s/giftcode/?platform=android&id=%s&lang=%s", AppUtils.getBaseUrl(getContext()), host.getUserToken(), AppUtils.getLanguageCode(getContext()));

        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(action));
        startActivity(browserIntent);
        AppUtils.logEvent(getContext(), "click", "gift_code"); // Track how many clicks on that button
      }
    });

    SharedPreferences userPrefs = getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    // Check for validity of payment
    if (savedInstanceState == null && !userPrefs.getBoolean("payed_valid", true)) {
      // Show a dialog stating that even without a valid payment the user can continue
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
      AlertDialog warning = builder.create();
      warning.setCancelable(true);
      warning.setMessage(getString(R.string.without_valid_payment_warning));
      warning.show();
    }

    if (campaignImageUrl != null) {
      ImageView campaignImage = rootView.findViewById(R.id.campaing_image);
      campaignImage.setVisibility(View.VISIBLE);
      com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(campaignImageUrl, campaignImage);
    }

    final ExpandableLayout answer = rootView.findViewById(R.id.expandable_why_pay_answer);
    rootView.findViewById(R.id.why_pay_question).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        answer.toggle();
      }
    });

    // This needs both host and rootView, so it can only run after inflation. The method is public
    // so the host can refresh the count later.
    updateCreditCount();
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (billingClient != null) {
      // Releases the billing connection along with the fragment.
      billingClient.endConnection();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // IN APP BILLING SETUP
    if (billingClient == null) {
      BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(getActivity());
      billingClientBuilder.setListener(this);
      // Pending purchases are allowed to be reported. onPurchasesUpdated skips them until they
      // reach the purchased state.
      billingClientBuilder.enablePendingPurchases();
      billingClient = billingClientBuilder.build();
      billingClient.startConnection(this);
    } else {
      QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder();
      queryPurchasesParamsBuilder.setProductType("inapp"); // Need to hardcode it
      QueryPurchasesParams queryPurchaseParams = queryPurchasesParamsBuilder.build();
      billingClient.queryPurchasesAsync(queryPurchaseParams, this);
    }
  }

  public void updateCreditCount() {
    // The singular label is used only for exactly 1 credit; 0 and every other count use the
    // plural.
    int creditCount = host.getPoints();
    ((TextView) rootView.findViewById(R.id.credit_s)).setText(creditCount == 1 ? R.string.credits_singular : R.string.credits_plural);
    ((TextView) rootView.findViewById(R.id.credit_count)).setText(String.valueOf(creditCount));
  }

  private boolean isPurchaseAuthentic(Purchase purchase) {
    // Purchases are not verified; every purchase is accepted
    return true;
  }

  @Override
  public int getTitle() {
    return R.string.menu_credits;
  }

  /**
   * Holds the text a row displays plus the ProductDetails needed to launch the billing flow for
   * it.
   */
  private static class ProductItem {
    String title, description, buttonText;
    ProductDetails billingDetails;
  }
}
