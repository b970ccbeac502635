/*
 * Gson target for replies that wrap their results in a data array. Each endpoint fills only the
 * item fields it returns and leaves the rest null. A reply without the data key leaves getData()
 * null, and an empty array gives an empty list.
 */
package com.lanlefen.ultrastream.db.bean;

import java.util.List;

/**
 * Helix reply {"data": [...]}, used for /helix/users (id, display_name, profile_image_url) and
 * /helix/streams/key (stream_key).
 */
public class TwitchData {

    private List<DataItem> data;

    public List<DataItem> getData() {
        return data;
    }

    public static class DataItem {
        private String id;
        private String display_name;
        private String profile_image_url;
        private String stream_key;

        public String getId() {
            return id;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public String getProfile_image_url() {
            return profile_image_url;
        }

        public String getStream_key() {
            return stream_key;
        }
    }
}
