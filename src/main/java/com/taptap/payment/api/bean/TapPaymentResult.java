/*
 * The outcome of a TapPayment call: OK, or the code of the ErrorCode that ended it, with a message.
 */
package com.taptap.payment.api.bean;

/**
 * The result of a TapTap Payment SDK call.
 */
public class TapPaymentResult {

  /**
   * The response code of a call that succeeded; failures carry their ErrorCode's code.
   */
  public static final int OK = 0;

  private final int responseCode;
  private final String message;

  /**
   * @param responseCode {@link #OK} or an ErrorCode's code.
   * @param message      A description of the outcome.
   */
  public TapPaymentResult(final int responseCode, final String message) {
    this.responseCode = responseCode;
    this.message = message;
  }

  /**
   * Gets the response code.
   *
   * @return {@link #OK} or an ErrorCode's code.
   */
  public int getResponseCode() {
    return this.responseCode;
  }

  /**
   * Gets the message.
   *
   * @return A description of the outcome.
   */
  public String getMessage() {
    return this.message;
  }

  @Override
  public String toString() {
    return "TapPaymentResult(" + responseCode + ", " + message + ")";
  }
}
