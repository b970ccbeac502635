/*
 * Integer codes for the player side: PLAYER_STATUS_ values 100 to 105 describe playback state, and
 * MWS_ values report stream events. Connection states use 1 to 4, format and frame events 201 to
 * 203, received bitrate 301 and internal error 401. Frame-type codes 1, 4 and 5 tag video key
 * frames, video P frames and AAC audio. 2002 and 2003 are message identifiers, kept away from the
 * other ranges.
 */
package com.lanlefen.streamsdk.constant;

public class StreamPlayerConstant {

    public static final int PLAYER_STATUS_INIT = 100;
    public static final int PLAYER_STATUS_PLAY = 101;
    public static final int PLAYER_STATUS_PAUSE  = 102;
    public static final int PLAYER_STATUS_STOP  = 103;
    public static final int PLAYER_STATUS_ERROR  = 104;
    //loading
    public static final int PLAYER_STATUS_LOADING  = 105;

    public static final int MWS_CONNECTING = 1;
    public static final int MWS_ONLINE     = 2;
    public static final int MWS_WAITTING   = 3;
    public static final int MWS_BUFFERING   = 4;
    public static final int MWS_RECV_BPS      = 301;
    public static final int MWS_INTERNAL_ERROR    = 401;

    /**
     * Frame types skip 2 and 3, so these values cannot be treated as a dense index.
     */
    public static final int frame_video_idr = 1;
    public static final int frame_video_p = 4;
    public static final int frame_audio_aac = 5;
    public static final int MWS_FORMAT_CHANGED    = 201;
    public static final int MWS_VIDEO_FRAME       = 202;
    public static final int MWS_AUDIO_FRAME       = 203;

    public static final int MSG_VIDEO_FRAME_ARRIVE = 2002;
    public static final int MWS_AUDIO_VUMETER     = 2003;

}
