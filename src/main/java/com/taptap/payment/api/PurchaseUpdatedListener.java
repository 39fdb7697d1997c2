package com.taptap.payment.api;

import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResult;

/**
 * Receives the end of a purchase started by {@link TapPayment#launchBillingFlow}, on the main
 * thread.
 */
public interface PurchaseUpdatedListener {

  /**
   * Called once when the purchase screen closes.
   *
   * @param result   The outcome of the purchase.
   * @param purchase The purchase when it was paid, otherwise null.
   */
  void onPurchaseUpdated(TapPaymentResult result, Purchase purchase);
}
