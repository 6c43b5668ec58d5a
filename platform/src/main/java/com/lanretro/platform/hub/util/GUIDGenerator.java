package com.lanretro.platform.hub.util;

import java.util.UUID;

/**
 * This class is an utility class used to generate GUID and various other objects based on GUID. A new GUID generated based on 
 * java.util.UUID.randomUUID().
 * 
 */
public class GUIDGenerator {
	
	/**
	 * This method generates a random GUID using java.util.UUID.randomUUID().
	 * 
	 * @return GUID instance that wraps UUID
	 */
	public static GUID generateGUID() {
		return new GUID(UUID.randomUUID());
	}
	
	/**
	 * This method generates a random GUID using java.util.UUID.randomUUID() and returns the string representation of the GUID. The GUID
	 * string is in upper case, without '-' separators.
	 * 
	 * @return String representation of the GUID.
	 */
	public static String generateGUIDAsString() {
		// Gives 32 uppercase hex characters with no dashes.
		return new GUID(UUID.randomUUID()).toString();
	}
	
	/**
	 * This method generates a GUID object form the string representation of a GUID
	 * @param id
	 * @return
	 */
	public static GUID generateGUIDFromString(String id){
		// Only the 32-character form without dashes is accepted. Shorter input throws
		// IllegalArgumentException.
		return new GUID(id);
	}
	
	/**
	 * This method generates UUID as string and further converts into a byte array.
	 * @return byte[]
	 */
	public static byte[] generateGUIDAsByteArray(){
		// The source is the 32-character text form, not the 16 bytes of the UUID.
		return StringUtil.toByteArray(new GUID(UUID.randomUUID()).toString());
	}
	

}
