/*
 * Holds the values needed to finish a purchase: the purchase token, which build requires, plus an
 * optional order ID and order token. Instances come only from Builder.build, since the constructor
 * is private, and they have no setters, so they stay fixed once built.
 */
package com.taptap.payment.api;

/**
 * Parameters for finishing a purchase in the TapTap Payment SDK.
 */
public class FinishPurchaseParams {

  private String id;
  private String orderToken;
  private String purchaseToken;

  /**
   * Creates a new instance of the Builder for constructing
   * FinishPurchaseParams.
   *
   * @return A new Builder instance.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Gets the purchase token associated with the purchase.
   *
   * @return The purchase token.
   */
  public String getPurchaseToken() {
    return this.purchaseToken;
  }

  /**
   * Gets the order token associated with the purchase.
   *
   * @return The order token.
   */
  public String getOrderToken() {
    return this.orderToken;
  }

  /**
   * Gets the order ID associated with the purchase.
   *
   * @return The order ID.
   */
  public String getId() {
    return this.id;
  }

  /**
   * Private so that every instance has passed the purchase token check in Builder.build.
   */
  private FinishPurchaseParams() {
  }

  /**
   * Builder for {@link FinishPurchaseParams}.
   */
  public static final class Builder {

    private String id;
    private String orderToken;
    private String purchaseToken;

    private Builder() {
    }

    /**
     * Sets the order ID. This is optional.
     *
     * @param id The order ID of the purchase.
     * @return The builder instance for chaining.
     */
    public Builder setId(final String id) {
      this.id = id;
      return this;
    }

    /**
     * Sets the order token. This is optional.
     *
     * @param orderToken The order token of the purchase.
     * @return The builder instance for chaining.
     */
    public Builder setOrderToken(final String orderToken) {
      this.orderToken = orderToken;
      return this;
    }

    /**
     * Sets the purchase token received from a successful purchase flow. This
     * is required to finish the purchase.
     *
     * @param purchaseToken The token uniquely identifying the purchase.
     * @return The current builder instance.
     */
    public Builder setPurchaseToken(final String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /**
     * Builds an instance of {@link FinishPurchaseParams} with the configured
     * parameters.
     *
     * @return An instance of {@link FinishPurchaseParams}.
     * @throws IllegalArgumentException if the purchase token is not set.
     */
    public FinishPurchaseParams build() {
      // Only null is rejected, so an empty purchase token passes. The other two fields may stay
      // null: a builder given only setPurchaseToken("abc") yields params whose getId and
      // getOrderToken return null.
      if (this.purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token must be set");
      }
      // The check above runs before anything is created, so a failed build leaves no partly built
      // object. The three values are copied here, and later setter calls on the builder do not
      // affect this instance.
      final FinishPurchaseParams params = new FinishPurchaseParams();
      params.id = this.id;
      params.orderToken = this.orderToken;
      params.purchaseToken = this.purchaseToken;
      return params;
    }

  }
}
