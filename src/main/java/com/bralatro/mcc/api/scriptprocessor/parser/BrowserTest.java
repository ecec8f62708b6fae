package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * A single page load (script type httptest).
 */
public class BrowserTest extends BaseTest {
	private String mUrl;

	public String getUrl() {
		if (mUrl==null) {
			return null;
		}
		else {
			String url = mUrl;
			if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
				url = "http://" + url;
			}
			return url;
		}
	}

	public void setUrl(String aUrl)
	{
		mUrl = aUrl;
	}
}
