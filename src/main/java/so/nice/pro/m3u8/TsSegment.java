/*
 * Holds one playlist segment: its remote URL, the local file name it is saved under and its start
 * time. Only the urgent flag can change after construction.
 */
package so.nice.pro.m3u8;

public class TsSegment {

    private String localName;
    private Long startTime;
    private String url;
    /**
     * Starts false until setUrgent is called.
     */
    private boolean urgent;

    public TsSegment(String url,String localName,Long startTime){
        this.url =url;
        this.localName =localName;
        this.startTime =startTime;
    }

    public String getLocalName() {
        return localName;
    }

    public Long getStartTime() {
        return startTime;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }
}
