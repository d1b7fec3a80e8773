package org.fourthline.cling.support.model;

/**
 * Stand-in for Cling support's org.fourthline.cling.support.model.PositionInfo: the renderer's
 * current track URI and position ("hh:mm:ss").
 */
public class PositionInfo {

    private final String trackURI;

    private final String relTime;

    public PositionInfo(String trackURI, String relTime) {
        this.trackURI = trackURI;
        this.relTime = relTime;
    }

    public String getTrackURI() {
        return trackURI;
    }

    public String getRelTime() {
        return relTime;
    }
}
