/*
 * Keeps app-wide settings in a private SharedPreferences file: a token and the time it was saved,
 * the merchant account and encryption key, an app identifier, and checkout options such as
 * recurring, gratuity, DCC and transaction type. Each typed accessor wraps a generic string, int,
 * long or boolean read or a committed write. getAppId returns "" until setDefaults or setAppId has
 * stored a value.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.util.Text;

import java.util.UUID;

public class Preferences{

	public static final String PREFS_NAME = "adyenprefs";

	private SharedPreferences prefs;

	private static final String TOKEN_TIME = "TOKEN_TIME";
	private static final String TOKEN = "TOKEN";
	/**
	 * The stored string differs from the constant's name. The string is what persists, so changing
	 * it loses the saved identifier.
	 */
	private static final String APP_ID_KEY = "APP_CONFIGURED_NAME";
	private static final String DEVICE_URL_USER_NAME_KEY = "DEVICE_URL_USER_NAME_KEY";
	private static final String DEVICE_MERCHANT_CODE_KEY = "DEVICE_MERCHANT_CODE_KEY";
	private static final String CLIENT_SIDE_ENCRYPTION_KEY = "CLIENT_SIDE_ENCRYPTION_KEY";

	private static final String RECURRING_KEY = "RECURRING_KEY";
	private static final String SHOPPER_REFERENCE_KEY = "SHOPPER_REFERENCE_KEY";
	private static final String SHOPPER_EMAIL_KEY = "SHOPPER_EMAIL_KEY";
	private static final String ASSOCIATED_MERCHANTS_KEY = "ASSOCIATED_MERCHANTS_KEY";
	private static final String MANUAL_KEYED_ENTRY_KEY = "MANUAL_KEYED_ENTRY";
	private static final String MAIL_TELEPHONE_ORDER_KEY = "MAIL_TELEPHONE_ORDER";

	private static final String GRATUITY_KEY = "GRATUITY_KEY";
	private static final String DCC_KEY = "DCC_KEY";
	private static final String TRANSACTION_TYPE_KEY = "TRANSACTION_TYPE_KEY";

	public Preferences(Context context){

		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Generates a random UUID only when no app identifier is stored, so repeated calls keep the
	 * first one. On first launch a new UUID is stored, and every later call finds it and does
	 * nothing.
	 */
	public void setDefaults(){
		if (Text.isEmptyOrNull(getAppId())){
			setAppId(UUID.randomUUID().toString());
		}
	}

	public String getPreference(String key){
		return prefs.getString(key, "");
	}

	public int getPreferenceInt(String key){
		return prefs.getInt(key, 0);
	}

	/**
	 * Used for TOKEN_TIME, where 0 means no token has been timestamped.
	 */
	public long getPreferenceLong(String key){
		return prefs.getLong(key, 0);
	}

	public boolean getPreferenceBoolean(String key){
		return prefs.getBoolean(key, false);
	}

	public void setPreference(String key, String value){
		prefs.edit().putString(key, value).commit();
	}

	public void setPreferenceInt(String key, int value){
		prefs.edit().putInt(key, value).commit();
	}

	public void setPreferenceLong(String key, long value){
		prefs.edit().putLong(key, value).commit();
	}

	public void setPreferenceBoolean(String key, boolean value){
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getToken(){
		return getPreference(TOKEN);
	}

	/**
	 * Milliseconds since the epoch when setToken last stored a non-empty token, or 0 if none.
	 * Callers can compare it with System.currentTimeMillis to judge the token's age.
	 */
	public long getTokenTime(){
		return getPreferenceLong(TOKEN_TIME);
	}

	public String getClientSideEncryptionKey(){
		return getPreference(CLIENT_SIDE_ENCRYPTION_KEY);
	}

	public String getMerchantAccount(){
		return getPreference(DEVICE_MERCHANT_CODE_KEY);
	}

	public String getAppId(){
		return getPreference(APP_ID_KEY);
	}

	public String getUrlUsername(){
		return getPreference(DEVICE_URL_USER_NAME_KEY);
	}

	public boolean getRecurring(){
		return getPreferenceBoolean(RECURRING_KEY);
	}

	public String getShopperReference(){
		return getPreference(SHOPPER_REFERENCE_KEY);
	}

	public String getShopperEmail(){
		return getPreference(SHOPPER_EMAIL_KEY);
	}

	public String getAssociatedMerchants(){
		return getPreference(ASSOCIATED_MERCHANTS_KEY);
	}

	public boolean getManualKeyedEntry(){
		return getPreferenceBoolean(MANUAL_KEYED_ENTRY_KEY);
	}

	public boolean getMailTelephoneOrder(){
		return getPreferenceBoolean(MAIL_TELEPHONE_ORDER_KEY);
	}

	public boolean getGratuity(){
		return getPreferenceBoolean(GRATUITY_KEY);
	}

	public boolean getDcc(){
		return getPreferenceBoolean(DCC_KEY);
	}

	/**
	 * Unlike the other string getters, this defaults to the GOODS_SERVICES enum name instead of
	 * "", so an unset preference still yields a valid TransactionTypes name.
	 */
	public String getTransactionType(){
		return prefs.getString(TRANSACTION_TYPE_KEY, CreateTenderRequest.TransactionTypes.GOODS_SERVICES.name());
	}

	/**
	 * The token and its timestamp are two separate commits. An empty or null token resets the time
	 * to 0, so a cleared token carries no timestamp.
	 */
	public void setToken(String token){
		setPreference(TOKEN, token);
		if (!Text.isEmptyOrNull(token)){
			setPreferenceLong(TOKEN_TIME, System.currentTimeMillis());
		} else {
			setPreferenceLong(TOKEN_TIME, 0);
		}
	}

	public void setClientSideEncryptionKey(String clientSideEncryptionKey){
		setPreference(CLIENT_SIDE_ENCRYPTION_KEY, clientSideEncryptionKey);
	}

	public void setMerchantAccount(String merchantAccount){
		setPreference(DEVICE_MERCHANT_CODE_KEY, merchantAccount);
	}

	public void setAppId(String configuredName){
		setPreference(APP_ID_KEY, configuredName);
	}

	public void setUrlUsername(String urlUsername){
		setPreference(DEVICE_URL_USER_NAME_KEY, urlUsername);
	}

	public void setRecurring(boolean recurring){
		setPreferenceBoolean(RECURRING_KEY, recurring);
	}

	public void setShopperReference(String shopperReference){
		setPreference(SHOPPER_REFERENCE_KEY, shopperReference);
	}

	public void setShopperEmail(String shopperEmail){
		setPreference(SHOPPER_EMAIL_KEY, shopperEmail);
	}

	public void setAssociatedMerchants(String associatedMerchants){
		setPreference(ASSOCIATED_MERCHANTS_KEY, associatedMerchants);
	}

	public void setManualKeyedEntry(boolean manualKeyedEntry){
		setPreferenceBoolean(MANUAL_KEYED_ENTRY_KEY, manualKeyedEntry);
	}

	public void setMailTelehponeOrder(boolean mailTelehponeOrder){
		setPreferenceBoolean(MAIL_TELEPHONE_ORDER_KEY, mailTelehponeOrder);
	}

	public void setGratuity(boolean gratuity){
		setPreferenceBoolean(GRATUITY_KEY, gratuity);
	}

	public void setDcc(boolean dcc){
		setPreferenceBoolean(DCC_KEY, dcc);
	}

	/**
	 * No check is made that the string is a TransactionTypes name; getTransactionType returns
	 * whatever is stored as it is.
	 */
	public void setTransactionType(String transactionType){
		setPreference(TRANSACTION_TYPE_KEY, transactionType);
	}

}
