package com.bralatro.mcc.api.remotesettings;

import java.io.Serializable;

/**
 * Wrapper class for a setting:
 * 
 *    <setting key="context" value="DESKTOP" />
 *    
 */
public class Setting implements Serializable
{
	private static final long serialVersionUID = 1101094358920414160L;
	
	/** Setting key */
	private String mKey = null;
	
	/** Setting value */
	private String mValue = null;
	
	
	/**
	 * Constructor
	 * 
	 * @param key
	 * @param value
	 */
	public Setting(String key, long value)
	{
		mKey = key;
		mValue = "" + value;
	}
	
	/**
	 * Constructor
	 * 
	 * @param key
	 * @param value
	 */
	public Setting(String key, boolean value)
	{
		mKey = key;
		mValue = ((value == true)?"true":"false");
	}
	
	/**
	 * Constructor
	 * 
	 * @param key
	 * @param value
	 */
	public Setting(String key, String value)
	{
		mKey = key;
		mValue = value;
	}
	
	/**
	 * @return
	 * 		The key for this setting
	 */
	public String getKey()
	{
		return mKey;
	}
	
	/**
	 * @return
	 * 		The value of this setting
	 */
	public String getValue()
	{
		return mValue;
	}

	/**
	 * @param key
	 * 		The key for this setting
	 */
	public void setKey(String key)
	{
		mKey = key;
	}
	
	/**
	 * @param value
	 * 		The value of this setting
	 */
	public void setValue(String value)
	{
		mValue = value;
	}
	
	/**
	 * @return
	 * 		Long value for this setting
	 */
	public long getLongValue()
	{
		// Long.MAX_VALUE is returned for a null or non-numeric value, so callers can tell it apart
		// from a real interval.
		long longValue = Long.MAX_VALUE;
		
		try
		{
			longValue = Long.parseLong(mValue);
		}
		catch (Exception e)
		{
		}
		
		return longValue;
	}
	
	/**
	 * @return
	 * 		Integer value for this setting
	 */
	public int getIntValue()
	{
		// Integer.MAX_VALUE is returned for a null, non-numeric or out-of-int-range value.
		int intValue = Integer.MAX_VALUE;
		
		try
		{
			intValue = Integer.parseInt(mValue);
		}
		catch (Exception e)
		{
		}
		
		return intValue;
	}

	/**
	 * @return
	 * 		Boolean value for this setting
	 */
	public boolean getBooleanValue()
	{
		try
		{
			// Case-insensitive "true", "yes", "1" or "on" give true; anything else, including
			// null, gives false.
			return
			(
					mValue.equalsIgnoreCase("true") ||
					mValue.equalsIgnoreCase("yes") ||
					mValue.equalsIgnoreCase("1") ||
					mValue.equalsIgnoreCase("on")
			);
		}
		catch (Exception e)
		{
		}
		
		return false;
	}

	
	@Override
	public String toString()
	{
		return mKey+"="+mValue;
	}
}
