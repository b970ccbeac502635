/*
 * Holds a live stream event: an event id, the bound stream id, an RTMP ingest URL, a stream key
 * and a title, with defaults for a new event. The copy constructor and the two static factories
 * build ready-made instances. getDefFacebookEvent takes the URL, key and bound id from its caller
 * and uses FACEBOOK_DEFAULT_ID as the event id.
 */
package com.lanlefen.ultrastream.db.bean;

import java.io.Serializable;

public class StreamEventBean implements Serializable {

    /**
     * These are the ids the two factory methods give their default events.
     */
    public static final String YOUTUBE_DEFAULT_ID = "new";
    public static final String FACEBOOK_DEFAULT_ID = "me";

    /**
     * The initial id equals YOUTUBE_DEFAULT_ID, so a bean from the no-argument constructor has the
     * same id as one from getDefYoutubeEvent.
     */
    private String id = "new";
    private String boundStreamId = "";
    private String streamUrl = "rtmp://a.rtmp.youtube.com/live2";
    private String streamKey = "";
    private String title = "";

    public StreamEventBean() {
    }

    /**
     * Copies each field; the fields are Strings, which are immutable, so later setters on either
     * bean do not affect the other.
     */
    public StreamEventBean(StreamEventBean streamEventBean) {
        this.id = streamEventBean.id;
        this.boundStreamId = streamEventBean.boundStreamId;
        this.streamUrl = streamEventBean.streamUrl;
        this.streamKey = streamEventBean.streamKey;
        this.title = streamEventBean.title;
    }

    public StreamEventBean(String id, String boundStreamId, String streamUrl, String streamKey, String title) {
        this.id = id;
        this.boundStreamId = boundStreamId;
        this.streamUrl = streamUrl;
        this.streamKey = streamKey;
        this.title = title;
    }

    public static StreamEventBean getDefYoutubeEvent(String streamKey) {
        return new StreamEventBean(YOUTUBE_DEFAULT_ID,
                YOUTUBE_DEFAULT_ID,
                "rtmp://a.rtmp.youtube.com/live2",
                YOUTUBE_DEFAULT_ID,
                "");
    }

    public static StreamEventBean getDefFacebookEvent(String streamKey, String streamUrl, String id) {
        return new StreamEventBean(FACEBOOK_DEFAULT_ID,
                id, streamUrl, streamKey, "");
    }


    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBoundStreamId() {
        return boundStreamId;
    }

    public void setBoundStreamId(String boundStreamId) {
        this.boundStreamId = boundStreamId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
