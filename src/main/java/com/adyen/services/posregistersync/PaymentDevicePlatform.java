/*
 * Lists the device platforms a sync message can come from and splits them into POS terminals and
 * cash-register platforms, both as instance checks and as lists of constant names.
 */
package com.adyen.services.posregistersync;

import java.util.Arrays;
import java.util.List;

public enum PaymentDevicePlatform{
	None,
	iOS,
	Android,
	Windows,
	WindowsPos,
	Miura,
	Verifone;
	
	/**
	 * True for Miura and Verifone only; None matches neither this check nor isCashRegister.
	 */
	public final boolean isPos(){
		return this == PaymentDevicePlatform.Miura || this == PaymentDevicePlatform.Verifone;
	}
	
	public final boolean isCashRegister(){
		return this == PaymentDevicePlatform.iOS || 
				this == PaymentDevicePlatform.Android || 
				this == PaymentDevicePlatform.Windows || 
				this == PaymentDevicePlatform.WindowsPos;
	}
	
    /**
     * Returns a new fixed-size list of names that includes None besides the four cash-register
     * platforms.
     */
    public static List<String> getCashRegisterPaymentDevicePlatform() {
		return Arrays.asList(
        		PaymentDevicePlatform.None.name(),
        		PaymentDevicePlatform.iOS.name(),
        		PaymentDevicePlatform.Android.name(),
        		PaymentDevicePlatform.Windows.name(),
        		PaymentDevicePlatform.WindowsPos.name()
        		);
	}
	
	public static List<String> getPosPaymentDevicePlatform() {
		return Arrays.asList(
	        		PaymentDevicePlatform.Miura.name(), 
	        		PaymentDevicePlatform.Verifone.name()
	        		); 
	}
}
