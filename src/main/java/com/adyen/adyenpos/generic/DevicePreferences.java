/*
 * Persists one payment terminal's identity and state in a private SharedPreferences file and
 * rebuilds it as a DeviceData object. Each typed getter and setter wraps the generic string or int
 * accessor with one of the keys below, and every write commits before returning. getDeviceData
 * reads the string fields and two upgrade counters into one object, splitting the comma-separated
 * lists. cleanDeviceData blanks the string identity fields and leaves the counters and other keys
 * in place.
 */
package com.adyen.adyenpos.generic;

import android.content.Context;
import android.content.SharedPreferences;

import com.adyen.library.DeviceData;
import com.adyen.util.Text;

import java.util.Arrays;
import java.util.List;

public class DevicePreferences{

	/**
	 * Name of the preferences file. It has the same text as DEFAULT_DEVICE_KEY, but file names and
	 * keys are separate namespaces, so the two do not clash.
	 */
	public static final String PREFS_NAME="defaultdevice"; 

	SharedPreferences prefs;

	private static final String DEFAULT_DEVICE_KEY="defaultdevice";
	/**
	 * The public keys are for callers using the generic getters and setters. The two list keys
	 * hold comma-separated values that getDeviceData splits, for example "EUR,USD".
	 */
	public static final String DEVICE_SUPPORTED_CURRENCIES_KEY="DEVICE_SUPPORTED_CURRENCIES_KEY";
	public static final String DEVICE_TERMINAL_MERCHANT_ACCOUNTS="DEVICE_TERMINAL_MERCHANT_ACCOUNTS";
	/**
	 * No typed accessor exists here for these two keys, so callers use the generic methods. They
	 * must read with the same type they wrote, since SharedPreferences throws ClassCastException
	 * on a type mismatch.
	 */
	public static final String DEVICE_PRINTER_WIDTH_KEY="DEVICE_PRINTER_WIDTH_KEY";
	public static final String DEVICE_UPDATE_AVAILABLE_KEY="DEVICE_UPDATE_AVAILABLE_KEY";

	private static final String DEVICE_TERMINAL_ID_KEY="DEVICE_TERMINAL_ID_KEY";
	private static final String DEVICE_BRAND_MODEL_KEY="DEVICE_BRAND_MODEL_KEY";
	private static final String DEVICE_BRAND_KEY="DEVICE_BRAND_KEY";
	private static final String DEVICE_SERIAL_NUMBER_KEY="DEVICE_SERIAL_NUMBER_KEY";
	private static final String DEVICE_API_VERSION_KEY="DEVICE_API_VERSION_KEY";
	private static final String DEVICE_API_VERSION_UPGRADE_KEY="DEVICE_API_VERSION_UPGRADE_KEY";
	private static final String DEVICE_MAC_ADDRESS_KEY="DEVICE_MAC_ADDRESS_KEY";
	private static final String DEVICE_OS_VERSION_KEY="DEVICE_OS_VERSION_KEY";
	private static final String DEVICE_HARDWARE_VERSION_KEY="DEVICE_HARDWARE_VERSION_KEY";
	/**
	 * The stored string, not the constant name, is what gets persisted. Changing any key string
	 * here orphans values already saved on the device.
	 */
	private static final String DEVICE_CONFIGURED_NAME_KEY="DEVICE_TERMINAL_CONFIGURED_NAME_KEY";
	private static final String DEVICE_SOAP_VERSION_KEY="DEVICE_SOAP_VERSION_KEY";
	private static final String DEVICE_UNCONFIRMED_BATCHES_KEY="DEVICE_UNCONFIRMED_BATCHES_KEY";
	private static final String DEVICE_SILENT_UPGRADE_LAST_SENT_INSTALL_ORDER_KEY="DEVICE_SILENT_UPGRADE_LAST_INSTALL_ORDER";
	private static final String DEVICE_UPGRADE_BYTES_RECEIVED="UPGRADE_BYTES_RECEIVED";
	private static final String DEVICE_UPGRADE_LAST_RECEIVED_INSTALL_ORDER="UPGRADE_LAST_RECEIVED_INSTALL_ORDER";
	private static final String SILENT_PROCESS_FAILURE_COUNT="SILENT_PROCESS_FAILURE_COUNT";

	/**
	 * MODE_PRIVATE limits the file to this app. Android caches preferences by name, so several
	 * instances in one process share the same data.
	 */
	public DevicePreferences(Context context){
		prefs=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "" rather than null when the key is absent, so callers can test for emptiness
	 * without a null check. A cleared field and a never-set field therefore look the same.
	 */
	public String getPreference(String key){
		return prefs.getString(key, "");
	}

	/**
	 * 0 stands for unset, so counters read as 0 before their first write.
	 */
	public int getPreferenceInt(String key){
		return prefs.getInt(key, 0);
	}

	public boolean getPreferenceBoolean(String key){
		return prefs.getBoolean(key, false);
	}

	/**
	 * commit() writes to disk synchronously before returning, so a read right after sees the
	 * value, but the calling thread blocks. Each field is its own commit, so a multi-field update
	 * is not atomic.
	 */
	public void setPreference(String key, String value){
		prefs.edit().putString(key, value).commit();
	}

	public void setPreferenceInt(String key, int value){
		prefs.edit().putInt(key, value).commit();
	}

	public void setPreferenceBoolean(String key, boolean value){
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * Builds a fresh DeviceData from the stored fields. Absent strings come through as "" and
	 * absent counters as 0.
	 */
	public DeviceData getDeviceData(){
		DeviceData result=new DeviceData();
		result.setDevice(getDefaultDevice());
		String currenciesString= getPreference(DEVICE_SUPPORTED_CURRENCIES_KEY);
		// The list setters are skipped when nothing is stored, because "".split(",") would give a
		// list holding one empty string.
		if (!Text.isEmptyOrNull(currenciesString)){
			// split drops trailing empty parts and does not trim, so "EUR,USD," gives [EUR, USD]
			// while "EUR, USD" gives [EUR, " USD"].
			String[] currencies=currenciesString.split(",");
			// Arrays.asList returns a fixed-size view of the array, so adding to or removing from
			// this list throws UnsupportedOperationException.
			List<String> supportedCurrencies=Arrays.asList(currencies);
			result.setSupportedCurrencies(supportedCurrencies);
		}
		String terminalIdsString= getPreference(DEVICE_TERMINAL_MERCHANT_ACCOUNTS);
		if (!Text.isEmptyOrNull(terminalIdsString)){
			String[] terminalIds=terminalIdsString.split(",");
			List<String> terminalIdsList=Arrays.asList(terminalIds);
			result.setTerminalMerchantAccounts(terminalIdsList);
		}
		result.setTerminalApiVersion(getApiVersion());
		result.setTerminalApiVersionUpgrade(getApiVersionUpgrade());
		result.setTerminalBrand(getBrand());
		result.setTerminalBrandModel(getBrandModel());
		result.setTerminalConfiguredName(getConfiguredName());
		result.setTerminalHardwareVersion(getHardwareVersion());
		result.setTerminalId(getTerminalId());
		result.setTerminalMacAddress(getMacAddress());
		result.setTerminalOsVersion(getOsVersion());
		result.setTerminalSerialNumber(getSerialNumber());
		// Only the two receiving-side upgrade counters are copied. The last sent install order,
		// unconfirmed batches, failure count and SOAP version stay out of DeviceData.
		result.setTerminalUpgradeLastReceivedInstallOrder(getUpgradeLastReceivedInstallOrder());
		result.setTerminalUpgradeBytesReceived(getUpgradeBytesReceived());
		return result;
	}

	/**
	 * Overwrites the default device, both lists and ten identity fields with "" instead of
	 * removing the keys, which reads back the same through getPreference. The SOAP version, every
	 * int counter, and the printer width and update keys are left untouched.
	 */
	public void cleanDeviceData(){
		setPreference(DEFAULT_DEVICE_KEY, "");
		setPreference(DEVICE_SUPPORTED_CURRENCIES_KEY, "");
		setPreference(DEVICE_TERMINAL_MERCHANT_ACCOUNTS, "");
		setPreference(DEVICE_API_VERSION_KEY, "");
		setPreference(DEVICE_API_VERSION_UPGRADE_KEY, "");
		setPreference(DEVICE_BRAND_KEY, "");
		setPreference(DEVICE_BRAND_MODEL_KEY, "");
		setPreference(DEVICE_CONFIGURED_NAME_KEY, "");
		setPreference(DEVICE_HARDWARE_VERSION_KEY, "");
		setPreference(DEVICE_TERMINAL_ID_KEY, "");
		setPreference(DEVICE_MAC_ADDRESS_KEY, "");
		setPreference(DEVICE_OS_VERSION_KEY, "");
		setPreference(DEVICE_SERIAL_NUMBER_KEY, "");
	}

	public String getDefaultDevice(){
		return getPreference(DEFAULT_DEVICE_KEY);
	}

	public String getTerminalId(){
		return getPreference(DEVICE_TERMINAL_ID_KEY);
	}

	public String getBrandModel(){
		return getPreference(DEVICE_BRAND_MODEL_KEY);
	}

	public String getBrand(){
		return getPreference(DEVICE_BRAND_KEY);
	}

	public String getSerialNumber(){
		return getPreference(DEVICE_SERIAL_NUMBER_KEY);
	}

	public String getApiVersion(){
		return getPreference(DEVICE_API_VERSION_KEY);
	}

	public String getApiVersionUpgrade(){
		return getPreference(DEVICE_API_VERSION_UPGRADE_KEY);
	}

	public String getMacAddress(){
		return getPreference(DEVICE_MAC_ADDRESS_KEY);
	}

	public String getOsVersion(){
		return getPreference(DEVICE_OS_VERSION_KEY);
	}

	public String getHardwareVersion(){
		return getPreference(DEVICE_HARDWARE_VERSION_KEY);
	}

	public String getConfiguredName(){
		return getPreference(DEVICE_CONFIGURED_NAME_KEY);
	}

	public String getSoapVersion(){
		return getPreference(DEVICE_SOAP_VERSION_KEY);
	}

	public int getUnconfirmedBatches(){
		return getPreferenceInt(DEVICE_UNCONFIRMED_BATCHES_KEY);
	}

	public int getUpgradeLastSentInstallOrder(){
		return getPreferenceInt(DEVICE_SILENT_UPGRADE_LAST_SENT_INSTALL_ORDER_KEY);
	}

	public int getUpgradeBytesReceived(){
		return getPreferenceInt(DEVICE_UPGRADE_BYTES_RECEIVED);
	}

	public int getUpgradeLastReceivedInstallOrder(){
		return getPreferenceInt(DEVICE_UPGRADE_LAST_RECEIVED_INSTALL_ORDER);
	}

	public int getSilentProcessFailureCount(){
		return getPreferenceInt(SILENT_PROCESS_FAILURE_COUNT);
	}

	/**
	 * Passing null to putString removes the key, after which reads return "" again.
	 */
	public void setDefaultDevice(String defaultDevice){
		setPreference(DEFAULT_DEVICE_KEY, defaultDevice);
	}

	public void setTerminalId(String terminalId){
		setPreference(DEVICE_TERMINAL_ID_KEY, terminalId);
	}

	public void setBrandModel(String brandModel){
		setPreference(DEVICE_BRAND_MODEL_KEY, brandModel);
	}

	public void setBrand(String brand){
		setPreference(DEVICE_BRAND_KEY, brand);
	}

	public void setSerialNumber(String serialNumber){
		setPreference(DEVICE_SERIAL_NUMBER_KEY, serialNumber);
	}

	public void setApiVersion(String apiVersion){
		setPreference(DEVICE_API_VERSION_KEY, apiVersion);
	}

	public void setApiVersionUpgrade(String apiVersionUpgrade){
		setPreference(DEVICE_API_VERSION_UPGRADE_KEY, apiVersionUpgrade);
	}

	public void setMacAddress(String macAddress){
		setPreference(DEVICE_MAC_ADDRESS_KEY, macAddress);
	}

	public void setOsVersion(String osVersion){
		setPreference(DEVICE_OS_VERSION_KEY, osVersion);
	}

	public void setHardwareVersion(String hardwareVersion){
		setPreference(DEVICE_HARDWARE_VERSION_KEY, hardwareVersion);
	}

	public void setConfiguredName(String configuredName){
		setPreference(DEVICE_CONFIGURED_NAME_KEY, configuredName);
	}

	public void setSoapVersion(String soapVersion){
		setPreference(DEVICE_SOAP_VERSION_KEY, soapVersion);
	}

	public void setUnconfirmedBatches(int unconfirmedBatches){
		setPreferenceInt(DEVICE_UNCONFIRMED_BATCHES_KEY, unconfirmedBatches);
	}

	public void setUpgradeLastSentInstallOrder(int installOrder){
		setPreferenceInt(DEVICE_SILENT_UPGRADE_LAST_SENT_INSTALL_ORDER_KEY, installOrder);
	}

	public void setUpgradeBytesReceived(int upgradeBytesReceived){
		setPreferenceInt(DEVICE_UPGRADE_BYTES_RECEIVED, upgradeBytesReceived);
	}

	public void setUpgradeLastReceivedInstallOrder(int upgradeLastReceivedInstallOrder){
		setPreferenceInt(DEVICE_UPGRADE_LAST_RECEIVED_INSTALL_ORDER, upgradeLastReceivedInstallOrder);
	}

	public void setSilentProcessFailureCount(int silentProcessFailureCount){
		setPreferenceInt(SILENT_PROCESS_FAILURE_COUNT, silentProcessFailureCount);
	}


}
