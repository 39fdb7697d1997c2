/*
 * Gives the app one object for product queries, purchase launches, finishing purchases and lookups
 * of unfinished purchases, each passed straight to a private TapPaymentImpl. Builder.build must
 * run first: it turns off TapCommon duration statistics, initializes TapLoginHelper with the
 * application context, the client ID and a fixed LoginSdkConfig for RegionType.IO, hands the same
 * to TapSDKManager, and then stores the client ID on the new instance. queryProductDetailsAsync and
 * queryUnfinishedPurchaseAsync forward that client ID, while the finish, launch and region calls go
 * to the implementation without it.
 */
package com.taptap.payment.api;

import android.app.Activity;
import android.content.Context;

import com.taptap.payment.api.bean.TapPaymentResult;
import com.taptap.payment.sdk.impl.TapPaymentImpl;
import com.taptap.payment.sdk.service.TapSDKManager;
import com.taptap.sdk.LoginSdkConfig;
import com.taptap.sdk.RegionType;
import com.taptap.sdk.TapLoginHelper;
import com.tds.common.TapCommon;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main entry point for interacting with the TapTap Payment SDK.
 *
 * <p>This class provides methods for querying product details, launching
 * the billing flow, and finishing purchases.
 */
public class TapPayment {

  /**
   * Public and not final, so any code can reassign this tag.
   */
  public static String TAG = "TapPayment";

  private static volatile AtomicBoolean inited = new AtomicBoolean(false);

  /**
   * Each TapPayment creates its own implementation object, so instances do not share one, and
   * every public method below goes through it.
   */
  private TapPaymentImpl sdk = new TapPaymentImpl();
  private String clientId;

  private TapPayment() {
  }

  /**
   * Creates a new builder for constructing a TapPayment instance.
   *
   * @param context The context.
   * @return A new {@link Builder} instance.
   */
  public static Builder newBuilder(final Context context) {
    return new Builder(context);
  }

  /**
   * Asynchronously queries for product details.
   *
   * @param params   The query parameters.
   * @param listener The listener to receive the query result.
   */
  public void queryProductDetailsAsync(
      final QueryProductDetailsParams params,
      final ProductDetailsResponseListener listener) {
    // Forwards the client ID captured in build, which is null if setClientId was never called.
    this.sdk.queryProductDetailsAsync(params, this.clientId, listener);
  }

  /**
   * Asynchronously finishes a purchase.
   *
   * @param params   The parameters to finish the purchase, including the
   *                 purchase token.
   * @param listener The listener to receive the result of the operation.
   */
  public void finishPurchaseAsync(final FinishPurchaseParams params,
      final FinishPurchaseResponseListener listener) {
    // Unlike the two query methods, this call passes no client ID; the purchase token travels
    // inside params.
    this.sdk.finishPurchaseAsync(params, listener);
  }

  /**
   * Asynchronously queries for purchases that have not been finished yet.
   *
   * @param listener The callback that will be invoked with the result of the
   *                 query.
   */
  public void queryUnfinishedPurchaseAsync(
      final PurchasesResponseListener listener) {
    // Uses the same stored client ID as queryProductDetailsAsync, so both queries work against the
    // ID given to the builder.
    this.sdk.queryUnfinishedPurchaseAsync(this.clientId, listener);
  }

  /**
   * Synchronously gets the current payment region.
   *
   * @return The region identifier string.
   */
  public String getPaymentRegionSync() {
    // Runs on the caller's thread and returns the implementation's answer without using the client
    // ID.
    return this.sdk.getPaymentRegionSync();

  }

  /**
   * Launches the billing flow to initiate a purchase.
   *
   * @param activity The current activity, used to launch the billing flow
   *                 UI.
   * @param params   The parameters for the billing flow, including the
   *                 product details.
   * @param listener The listener to receive purchase updates.
   * @return A {@link TapPaymentResult} indicating the outcome of the launch
   * action.
   */
  public TapPaymentResult launchBillingFlow(final Activity activity,
      final BillingFlowParams params,
      final PurchaseUpdatedListener listener) {
    return this.sdk.launchBillingFlow(activity, params, listener);
  }

  /**
   * Builder for {@link TapPayment}.
   */
  public static class Builder {

    private final Context context;

    private String clientId;

    private String clientToken;

    private Builder(final Context context) {
      this.context = context;

    }

    /**
     * Sets the client ID.
     *
     * @param clientId The client ID.
     * @return The current builder instance.
     */
    public Builder setClientId(final String clientId) {
      this.clientId = clientId;
      return this;
    }

    /**
     * Sets the client token.
     *
     * @param clientToken The client token.
     * @return The current builder instance.
     */
    public Builder setClientToken(final String clientToken) {
      this.clientToken = clientToken;
      return this;
    }

    /**
     * Builds a new {@link TapPayment} instance with the specified parameters.
     *
     * @return A new instance of {@link TapPayment}.
     */
    public TapPayment build() {
      // Runs on every build, before the login init, so each new instance turns this setting off
      // again.
      TapCommon.setDurationStatisticsEnabled(false);

      // Uses getApplicationContext instead of the stored context, so an Activity given to
      // newBuilder is not passed on to TapLoginHelper.
      try {
        // 使用带config的方法初始化
        TapLoginHelper.init(
            this.context.getApplicationContext(),
            this.clientId,
            new LoginSdkConfig(
                false,
                true,
                RegionType.IO
            )
        );
      } catch (final Exception e) {
        // An exception from init is only printed, and build still returns a TapPayment, so the
        // caller is not told here that initialization failed.
        e.printStackTrace();
      }
      TapSDKManager.init(this.context.getApplicationContext(), this.clientId, RegionType.IO);

      final TapPayment tapPayment = new TapPayment();
      // Only the client ID is carried over, and the new instance keeps no reference to the builder
      // or its context.
      tapPayment.clientId = this.clientId;
      return tapPayment;
    }

  }
}
