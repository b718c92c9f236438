/*
 * Holds the inputs for one payment transaction as a mutable bean, filled through setters and read
 * back through getters, with no validation or cross-field checks. The amount and gratuity are kept
 * as separate long values, each with its own currency code, so a caller must set all of them
 * consistently. Tender options, transaction type and coordinates default as shown unless
 * overwritten, while every other field stays null or zero until set.
 */
package com.adyen.library;

import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.services.posregister.TenderOptions;

import java.util.List;

public class TransactionRequest {
    /**
     * Stored exactly as given, so zero or a negative number is accepted here.
     */
    private long value;
    /**
     * Kept apart from value and never added to it here, so a caller needing a total must combine
     * the two itself.
     */
    private long gratuityValue;
    private String currencyCode;
    /**
     * Independent of gratuityCurrencyCode; nothing here requires the two codes to match.
     */
    private String gratuityCurrencyCode;
    private String buyerDescription;
    private String vendorDescription;
    /**
     * email from a shopper
     */
    private String shopperEmail;
    /**
     * Reference identifying the shopper
     */
    private String shopperReference;

    /**
     * Recurring contract of the transaction
     */
    private String recurringContract;
    /**
     * Specifies the tender options of a tender.
     */
    private List<TenderOptions> tenderOptions;
    /**
     * shopper locale
     */
    private String shopperLocale;
    /**
     * latitude (-90 – 90)
     */
    private double latitude = 83.296968;
    /**
     * longitude (-180 – 180)
     */
    private double longitude = -32.915039;
    /**
     * Use this to set the transactionType.
     */
    private CreateTenderRequest.TransactionTypes transactionType = CreateTenderRequest.TransactionTypes.GOODS_SERVICES;


    public long getValue() {
        return value;
    }

    /**
     * The amount, not including the gratuity
     */
    public void setValue(long value) {
        this.value = value;
    }

    public long getGratuityValue() {
        return gratuityValue;
    }

    public void setGratuityValue(long gratuityValue) {
        this.gratuityValue = gratuityValue;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getGratuityCurrencyCode() {
        return gratuityCurrencyCode;
    }

    public void setGratuityCurrencyCode(String gratuityCurrencyCode) {
        this.gratuityCurrencyCode = gratuityCurrencyCode;
    }

    public String getVendorDescription() {
        return vendorDescription;
    }

    public void setVendorDescription(String vendorDescription) {
        this.vendorDescription = vendorDescription;
    }

    public String getBuyerDescription() {
        return buyerDescription;
    }

    public void setBuyerDescription(String buyerDescription) {
        this.buyerDescription = buyerDescription;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public String getShopperReference() {
        return shopperReference;
    }

    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    public String getRecurringContract() {
        return recurringContract;
    }

    public void setRecurringContract(String recurringContract) {
        this.recurringContract = recurringContract;
    }

    public List<TenderOptions> getTenderOptions() {
        return tenderOptions;
    }

    /**
     * Assigns the caller's list reference without copying, so later changes to that list, or to
     * the one returned by getTenderOptions, alter this request; null is accepted.
     */
    public void setTenderOptions(List<TenderOptions> tenderOptions) {
        this.tenderOptions = tenderOptions;
    }

    public String getShopperLocale() {
        return shopperLocale;
    }

    public void setShopperLocale(String shopperLocale) {
        this.shopperLocale = shopperLocale;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * The setter does not enforce the -90 to 90 range in the field comment, so out-of-range or NaN
     * values are stored as given.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Like setLatitude, this stores any double without checking the -180 to 180 range.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public CreateTenderRequest.TransactionTypes getTransactionType() {
        return transactionType;
    }

    /**
     * Replaces the GOODS_SERVICES default, and accepts null, which then comes back from
     * getTransactionType.
     */
    public void setTransactionType(CreateTenderRequest.TransactionTypes transactionType) {
        this.transactionType = transactionType;
    }
}
