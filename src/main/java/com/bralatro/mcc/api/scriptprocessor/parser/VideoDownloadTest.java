/*
 * Holds a video download test's URL, bitrate and resolution; the bitrate and resolution are parsed
 * from text by the inherited tryParseInt.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * This class holds the data relating to a video download test
 */
public class VideoDownloadTest extends BaseTest {

    /**
     * Both stay 0 until their setters run.
     */
    private int mBitrate;
    private int mResolution;
    private String mUrl;

    public VideoDownloadTest() {
    }

    public String getUrl() {
        String result = mUrl;
        if (mUrl != null) {
            if (!mUrl.toLowerCase().startsWith("http://")
                    && !mUrl.toLowerCase().startsWith("https://")) {
                result = "http://" + mUrl;
            }
        }
        return result;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(String bitrate) {
        mBitrate = tryParseInt(bitrate);
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(String resolution) {
        mResolution = tryParseInt(resolution);
    }

}
