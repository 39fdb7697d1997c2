package com.taptap.payment.api;

import com.taptap.payment.api.bean.ProductDetails;
import com.taptap.payment.api.bean.TapPaymentResult;

import java.util.List;

/**
 * Receives the answer of {@link TapPayment#queryProductDetailsAsync}, on the main thread.
 */
public interface ProductDetailsResponseListener {

  /**
   * Called with the products found and the ids that are not available.
   *
   * @param result                The outcome of the query.
   * @param productDetailsList    The details of the available products.
   * @param unavailableProductIds The ids asked for that are not available.
   */
  void onProductDetailsResponse(TapPaymentResult result, List<ProductDetails> productDetailsList,
      List<String> unavailableProductIds);
}
