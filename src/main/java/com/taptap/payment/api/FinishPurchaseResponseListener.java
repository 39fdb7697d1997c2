package com.taptap.payment.api;

import com.taptap.payment.api.bean.TapPaymentResult;

/**
 * Receives the answer of {@link TapPayment#finishPurchaseAsync}, on the main thread.
 */
public interface FinishPurchaseResponseListener {

  /**
   * Called once the payment server has answered.
   *
   * @param result        The outcome of finishing the purchase.
   * @param purchaseToken The purchase token that was finished.
   */
  void onFinishPurchaseResponse(TapPaymentResult result, String purchaseToken);
}
