/*
 * Carries the inputs for launching a purchase: an account ID string and a ProductDetailsParams
 * that wraps the ProductDetails being bought. Callers get a Builder from newBuilder, chain its
 * setters and call build, which copies the builder's current fields into a new instance. The
 * nested ProductDetailsParams is built the same way with its own builder and then passed to
 * setProductDetailsParams. Neither build method checks its inputs, so any field left unset stays
 * null and its getter returns null.
 */
package com.taptap.payment.api;

import com.taptap.payment.api.bean.ProductDetails;

/**
 * Parameters for initiating a billing flow within the TapTap Payment SDK.
 * This class encapsulates all necessary information required to start a payment
 * process for a specific product.
 */
public class BillingFlowParams {

  /**
   * Set only by Builder.build and never reassigned, because the class has no setters, so a built
   * instance does not change.
   */
  private ProductDetailsParams productDetailsParams;
  private String accountId;

  /**
   * Creates a new instance of the Builder for constructing BillingFlowParams.
   *
   * @return A new Builder instance.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Gets the obfuscated account ID.
   *
   * @return The obfuscated account ID, or null if not set.
   */
  public final String getObfuscatedAccountId() {
    return this.accountId;
  }

  /**
   * Gets the parameters specific to the product being purchased.
   *
   * @return The ProductDetailsParams object.
   */
  public ProductDetailsParams getProductDetailsParams() {
    return this.productDetailsParams;
  }

  /**
   * Parameters specific to the product being purchased.
   */
  public static final class ProductDetailsParams {

    private final ProductDetails productDetails;

    /**
     * Creates a new instance of the Builder for constructing
     * ProductDetailsParams.
     *
     * @return A new Builder instance.
     */
    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Reachable only through Builder.build; the ProductDetails reference is stored as given,
     * including null.
     */
    private ProductDetailsParams(final Builder builder) {
      this.productDetails = builder.productDetails;
    }

    /**
     * The product that the user is purchasing.
     *
     * @return The ProductDetails object.
     */
    public final ProductDetails getProductDetails() {
      return this.productDetails;
    }

    /**
     * Builder for {@link BillingFlowParams.ProductDetailsParams}.
     */
    public static class Builder {

      private ProductDetails productDetails;

      /**
       * Private, so code outside BillingFlowParams can only get a builder through
       * ProductDetailsParams.newBuilder.
       */
      private Builder() {
      }

      /**
       * Sets the product details for the item to be purchased.
       *
       * @param productDetails The details of the product.
       * @return The current builder instance.
       */
      public Builder setProductDetails(final ProductDetails productDetails) {
        this.productDetails = productDetails;
        return this;
      }

      /**
       * Builds a new ProductDetailsParams instance with the specified
       * parameters.
       *
       * @return A new ProductDetailsParams instance.
       */
      public ProductDetailsParams build() {
        // Each call makes a new instance from the builder's current field, so one builder can
        // produce several objects, and a later setProductDetails call does not change the ones
        // already built.
        return new ProductDetailsParams(this);
      }

    }
  }

  /**
   * Builder for {@link BillingFlowParams}.
   */
  public static class Builder {

    private String accountId;
    private ProductDetailsParams productDetailsParams;

    private Builder() {
    }

    /**
     * Sets the obfuscated account ID.
     *
     * @param accountId The obfuscated account ID.
     * @return The current builder instance.
     */
    public Builder setObfuscatedAccountId(final String accountId) {
      this.accountId = accountId;
      return this;
    }

    /**
     * Sets the product details parameters.
     *
     * @param productDetailsParams The parameters specific to the product.
     * @return The current builder instance.
     */
    public Builder setProductDetailsParams(
        final ProductDetailsParams productDetailsParams) {
      this.productDetailsParams = productDetailsParams;
      return this;
    }

    /**
     * Builds a new BillingFlowParams instance with the specified parameters.
     *
     * @return A new BillingFlowParams instance.
     */
    public BillingFlowParams build() {
      // Fields are copied at this moment, so setters called on the builder afterwards leave this
      // instance unchanged, and calling build twice gives two separate objects with the same
      // values.
      final BillingFlowParams billingFlowParams = new BillingFlowParams();
      billingFlowParams.accountId = accountId;
      billingFlowParams.productDetailsParams = productDetailsParams;
      return billingFlowParams;
    }

  }
}
