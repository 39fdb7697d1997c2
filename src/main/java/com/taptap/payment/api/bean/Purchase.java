/*
 * A paid purchase as the payment server reports it, with what FinishPurchaseParams needs.
 */
package com.taptap.payment.api.bean;

/**
 * A purchase made through the TapTap Payment SDK.
 */
public class Purchase {

  private final String id;
  private final String orderToken;
  private final String purchaseToken;
  private final String productId;

  public Purchase(final String id, final String orderToken, final String purchaseToken,
      final String productId) {
    this.id = id;
    this.orderToken = orderToken;
    this.purchaseToken = purchaseToken;
    this.productId = productId;
  }

  /**
   * @return The order id.
   */
  public String getId() {
    return this.id;
  }

  /**
   * @return The order token.
   */
  public String getOrderToken() {
    return this.orderToken;
  }

  /**
   * @return The token that finishes the purchase.
   */
  public String getPurchaseToken() {
    return this.purchaseToken;
  }

  /**
   * @return The id of the product bought.
   */
  public String getProductId() {
    return this.productId;
  }

  @Override
  public String toString() {
    return "Purchase(" + id + ", " + productId + ", " + purchaseToken + ")";
  }
}
