package com.dalvonor.healthy.blebluetooth;

/**
 * Bluetooth Services and Characteristics通讯 
 * 0000cf65 for Notify
 * 0000cf64 for writing
 * 0000cf66 for Bluetooth service
 * 
 * Bluetooth sends protocol
 * Set Centigrade unit: A204AA50	
 * Set Fahrenheit unit: A204BB61	
 */
public class BleProtocol {
	
	 
	/** bluetooth thermometer */
	public final static String ServiceUUID="0000cf66";
	public final static String WriteUUID="0000cf64";
	public final static String NotifyUUID="0000cf65";
	
	/**
	 * Hex command strings for the write characteristic. Each one switches the unit the thermometer
	 * reports in.
	 */
	public final static String SetCentigradeUnitOrder="A204AA50";
	public final static String SetFahrenheitUnitOrder="A204BB61";
	
	  
	/**
	 * Celsius limits for readings. The auto-shutdown limits below use the same 0 to 50 top range.
	 */
	public static final float MinCentigradeTemperatureValue =-10;
	public static final float MaxCentigradeTemperatureValue =50;
	public static final float MinAutoShutdownTemp = 0;
	public static final float MaxAutoShutdownTemp = 50;
 
	
}
