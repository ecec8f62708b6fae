/*
 * Mutable holder for the figures of one download or upload phase; the speed manager fills it in
 * place and hands out copies made with the copy constructor.
 */
package com.bralatro.mcc.api.speedtest;

import org.json.JSONArray;

public class SpeedTestStats {

	public long speedAvg = 0;
    public long speedMax = 0;
    public long size = 0;
    public long duration = 0;
    public int technologyType = 0;
    public String technologyTypeString = null;
    public String url = null;
    public boolean multithreaded = false;
    public JSONArray speedSamples = null;

    public SpeedTestStats() {
    }

    /**
     * Size, duration, URL, threading and samples keep their defaults.
     */
    public SpeedTestStats(long speedAvg, long speedMax, int technologyType, String technologyTypeString) {
        this.speedAvg = speedAvg;
        this.speedMax = speedMax;
        this.technologyType = technologyType;
        this.technologyTypeString = technologyTypeString;
    }

    /**
     * Shallow copy: the speedSamples array is shared with the source, not duplicated.
     */
    public SpeedTestStats(SpeedTestStats existing) {
        this.speedAvg = existing.speedAvg;
        this.speedMax = existing.speedMax;
        this.size = existing.size;
        this.duration = existing.duration;
        this.technologyType = existing.technologyType;
        this.technologyTypeString = existing.technologyTypeString;
        this.url = existing.url;
        this.multithreaded = existing.multithreaded;
        this.speedSamples = existing.speedSamples;
    }

}
