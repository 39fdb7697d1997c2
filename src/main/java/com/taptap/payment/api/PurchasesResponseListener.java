package com.taptap.payment.api;

import com.taptap.payment.api.bean.Purchase;
import com.taptap.payment.api.bean.TapPaymentResult;

import java.util.List;

/**
 * Receives the answer of {@link TapPayment#queryUnfinishedPurchaseAsync}, on the main thread.
 */
public interface PurchasesResponseListener {

  /**
   * Called with the paid purchases that are not finished yet.
   *
   * @param result    The outcome of the query.
   * @param purchases The unfinished purchases, empty on failure.
   */
  void onQueryPurchasesResponse(TapPaymentResult result, List<Purchase> purchases);
}
