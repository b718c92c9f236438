/*
 * Holds static mode flags; simulator mode is reported only when testing mode is also on.
 */
package com.adyen.adyenpos.generic;

public class TestProperties{

	private static final String tag="adyen-lib-"+TestProperties.class.getSimpleName();

	private static boolean testingMode=true;
	
	public static boolean certificationMode=true;

	private static boolean simulatorMode=false;

	private static boolean bluetoothDemo=false;

	public static void setTestProperties(){
		if (!testingMode){
		}
	}

	/**
	 * Both flags must be true; with the initial values shown it returns false.
	 */
	public static boolean isSimulatorMode(){
		return testingMode&&simulatorMode;
	}
}
