/*
 * Holds the product ids that queryProductDetailsAsync asks the payment server for. Instances come
 * only from Builder.build, which requires the id list.
 */
package com.taptap.payment.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters for querying product details in the TapTap Payment SDK.
 */
public class QueryProductDetailsParams {

  private List<String> productIdList;

  /**
   * Creates a new instance of the Builder for constructing
   * QueryProductDetailsParams.
   *
   * @return A new Builder instance.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Gets the ids of the products to query.
   *
   * @return The product ids.
   */
  public List<String> getProductIdList() {
    return this.productIdList;
  }

  private QueryProductDetailsParams() {
  }

  /**
   * Builder for {@link QueryProductDetailsParams}.
   */
  public static final class Builder {

    private List<String> productIdList;

    private Builder() {
    }

    /**
     * Sets the ids of the products to query.
     *
     * @param productIdList The product ids.
     * @return The current builder instance.
     */
    public Builder setProductIdList(final List<String> productIdList) {
      this.productIdList = productIdList;
      return this;
    }

    /**
     * Builds an instance of {@link QueryProductDetailsParams}.
     *
     * @return An instance of {@link QueryProductDetailsParams}.
     * @throws IllegalArgumentException if the product id list is not set.
     */
    public QueryProductDetailsParams build() {
      if (this.productIdList == null) {
        throw new IllegalArgumentException("Product id list must be set");
      }
      final QueryProductDetailsParams params = new QueryProductDetailsParams();
      params.productIdList = new ArrayList<>(this.productIdList);
      return params;
    }

  }
}
