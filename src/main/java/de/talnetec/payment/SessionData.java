package de.talnetec.payment;

/**
 * Stores information about the session to the talnetec gateway.
 * For example, the generated token.
 */
class SessionData {

  /**
   * Holds the values exactly as passed in, nulls included. The getters return them unchanged.
   */
  private final String token;
  private final String merchantId;
  private final AdyenCredentials adyenCredentials;

  public SessionData(String token, String merchantId, AdyenCredentials adyenCredentials) {
    this.token = token;
    this.merchantId = merchantId;
    this.adyenCredentials = adyenCredentials;
  }

  public String getToken() {
    return token;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public AdyenCredentials getAdyenCredentials() {
    return adyenCredentials;
  }
}
