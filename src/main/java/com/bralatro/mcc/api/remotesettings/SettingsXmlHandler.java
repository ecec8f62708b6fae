package com.bralatro.mcc.api.remotesettings;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of SettingsXmlParser: builds the table of settings of a remote settings response.
 *
 * Format (element and attribute names matched without regard to case, no namespace):
 *
 *    <?xml version="1.0" encoding="utf-8"?>
 *    <settings>
 *       <setting key="MccApi/HttpEventUploadInterval" value="60" />
 *       <setting key="MccApi/TestScript"><![CDATA[<script>...</script>]]></setting>
 *    </settings>
 *
 * - Every <setting> element gives one Setting; where in the document it stands does not matter.
 * - key (required): the full key, domain first: "MccApi/<name>", or "<app_type>/MccApi/<name>"
 *   for an app type other than "api"/"mcc" (see MccServiceRemoteSettings.getDomain). Keys are
 *   lower-cased by MccServiceRemoteSettings.parseSettingsXml, so case does not matter.
 * - value: the value as text. Without a value attribute the element's text (usually CDATA, for
 *   long values such as XML or JSON) is the value, trimmed.
 * - A <setting> without a key is skipped; a later setting with the same key replaces an earlier one.
 * - A document without settings gives an empty table.
 */
public class SettingsXmlHandler extends DefaultHandler
{
	private static final String SETTING = "setting";
	private static final String KEY = "key";
	private static final String VALUE = "value";

	private Hashtable<String, Setting> mSettings = new Hashtable<String, Setting>();
	private StringBuilder mBuilder = new StringBuilder();
	private String mKey = null;
	private String mValue = null;

	public Hashtable<String, Setting> getSettings()
	{
		return mSettings;
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		mSettings = new Hashtable<String, Setting>();
		mBuilder = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);
		mBuilder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		try
		{
			if (localName.equalsIgnoreCase(SETTING))
			{
				mKey = null;
				mValue = null;
				for (int i = 0; i < attributes.getLength(); i++)
				{
					String name = attributes.getLocalName(i);
					if (name == null || name.length() == 0)
					{
						name = attributes.getQName(i);
					}
					if (name.equalsIgnoreCase(KEY))
					{
						mKey = attributes.getValue(i);
					}
					else if (name.equalsIgnoreCase(VALUE))
					{
						mValue = attributes.getValue(i);
					}
				}
				mBuilder.setLength(0);
			}
		}
		catch (Exception e)
		{
			BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		try
		{
			if (localName.equalsIgnoreCase(SETTING))
			{
				if (mKey != null && mKey.trim().length() > 0)
				{
					String value = (mValue != null) ? mValue : mBuilder.toString().trim();
					mSettings.put(mKey.trim(), new Setting(mKey.trim(), value));
				}
				else
				{
					BralatroTools.logError(getClass().getName(), "<setting> without a key");
				}
				mKey = null;
				mValue = null;
			}
		}
		catch (Exception e)
		{
			BralatroTools.logError(getClass().getName(), "<" + localName + "> " + e.toString());
		}
		mBuilder.setLength(0);
	}
}
