package com.bralatro.mcc.api.routetracker;

import android.os.Build;

import java.io.Serializable;
import java.util.Locale;

public class RouteHandset implements Serializable 
{

	private static final long serialVersionUID = 4883022882843122207L;
	
	private String mPlatformVersion;
	private String mManufacturer;
	private String mModel;
	private String mLanguage;
	
	public RouteHandset()
	{
		// Get system language	
		Locale myLocale = Locale.getDefault();
        String lang = myLocale.getLanguage();
        // mLanguage falls back to "en" when the system language is missing or too short;
        // otherwise it holds the system language.
        if (lang == null)
        {
        	mLanguage = "en";
        }
        else if (lang.length() < 2)
        {
        	mLanguage = "en";
        }	
        else
        {
        	mLanguage = lang;
        }
        // Build values are escaped here once, because toXmlString writes them as they are.
        mManufacturer = Route.makeXmlSafe(Build.MANUFACTURER);
        mModel = Route.makeXmlSafe(Build.MODEL);
        mPlatformVersion = Route.makeXmlSafe(Build.VERSION.RELEASE) ;
	}
	
	public String toXmlString()
	{
		// Create the XML header
		StringBuffer sb = new StringBuffer();

		sb.append("<handset>");

		sb.append("<platform>android</platform>");
		sb.append("<platform_version>" + this.mPlatformVersion + "</platform_version>");
		sb.append("<manufacturer>" + this.mManufacturer + "</manufacturer>");
		sb.append("<model>" + this.mModel + "</model>");
		if (mLanguage != null)
		{
			sb.append("<language>" + this.mLanguage + "</language>");
		}

		// Close handset block
		sb.append("</handset>");

		return sb.toString();
	}
}
