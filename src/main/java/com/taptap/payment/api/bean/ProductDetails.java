/*
 * A product as the app sees it, built from the payment server's product record.
 */
package com.taptap.payment.api.bean;

/**
 * The details of a product sold through the TapTap Payment SDK.
 */
public class ProductDetails {

  private final String type;
  private final String id;
  private final String name;
  private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
  private final String description;
  private final String regionId;

  public ProductDetails(final String type, final String id, final String name,
      final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails, final String description,
      final String regionId) {
    this.type = type;
    this.id = id;
    this.name = name;
    this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    this.description = description;
    this.regionId = regionId;
  }

  /**
   * @return The product type.
   */
  public String getType() {
    return this.type;
  }

  /**
   * @return The product id.
   */
  public String getId() {
    return this.id;
  }

  /**
   * @return The product name.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @return The price offer of a one-time purchase.
   */
  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
    return this.oneTimePurchaseOfferDetails;
  }

  /**
   * @return The product description.
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * @return The id of the region the price belongs to.
   */
  public String getRegionId() {
    return this.regionId;
  }

  /**
   * The price of a one-time purchase.
   */
  public static final class OneTimePurchaseOfferDetails {

    private final String formattedPrice;
    private final long amount;
    private final String currency;

    public OneTimePurchaseOfferDetails(final String formattedPrice, final long amount,
        final String currency) {
      this.formattedPrice = formattedPrice;
      this.amount = amount;
      this.currency = currency;
    }

    /**
     * @return The price formatted for display.
     */
    public String getFormattedPrice() {
      return this.formattedPrice;
    }

    /**
     * @return The price in the currency's minor unit.
     */
    public long getAmount() {
      return this.amount;
    }

    /**
     * @return The currency code.
     */
    public String getCurrency() {
      return this.currency;
    }
  }
}
