/*
 * Holds one live-streaming destination of the box, either parsed from a fixed-layout ByteBuffer
 * record or built by the UI, and checks, normalizes and compares it. The buffer constructor fills
 * the raw fields in record order. For YouTube and Facebook entries it then decodes the EventData
 * JSON into title, description, privacy and the default and selected StreamEventBean. isLegal
 * picks a rule set by Type and delegates to the static regex and field checkers. getCheckURL,
 * getUserByType and getIPFormURL derive display values from URL, while isEmpty and equals look
 * only at the user-editable fields.
 */
package com.lanlefen.streamsdk.bean.boxsetting;

import android.text.TextUtils;

import com.lanlefen.nlib.utils.ByteBufferUtils;
import com.lanlefen.nlib.utils.GsonUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.db.bean.StreamEventBean;
import com.lanlefen.ultrastream.utils.Utils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NmdBoxLiving implements Serializable {

    /**
     * For TYPE_CUSTOM this is an rtmp/rtmps address or bare host; for TYPE_RTSP isLegal checks it
     * as a port number instead.
     */
    private String URL = "";
    /**
     * For TYPE_RTSP isLegal checks this as the main-stream key; for YouTube the literal "new"
     * means a new event is to be created (see isYoutubeCreateNew).
     */
    private String Key = "";
    private String User = "";
    private String Passwd = "";
    /**
     * Zero means no authentication; any other value makes the user, and for custom entries the
     * password, subject to validation.
     */
    private int Auth = 0;
    private int Type;
    private int ReconnectTimes;
    private int resv;
    /**
     * isFaceBookLiving treats the value 1 as the in-use flag.
     */
    private int isUsed = 0;
    /**
     * Platform codes stored in Type; TYPE_RTSP sits apart at 100 and has its own branch in
     * isLegal.
     */
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_TWITCH = 1;
    public static final int TYPE_YOUTUBE = 2;
    public static final int TYPE_FACEBOOK = 3;
    public static final int TYPE_RESTREAM = 4;
    public static final int TYPE_USTREAM = 5;
    public static final int TYPE_RTSP = 100;

    /**
     * YouTube privacy values are lowercase and the Facebook ones below are uppercase; isEmpty
     * treats either default as unset.
     */
    public static final String YOUTUBE_PRIVACY_DEFAULT = "public";
    public static final String YOUTUBE_PRIVACY_PUBLIC = "public";
    public static final String YOUTUBE_PRIVACY_PRIVATE = "private";
    public static final String YOUTUBE_PRIVACY_UNLISTED = "unlisted";
    
    public static final String PRIVACY_SELF = "SELF";
    public static final String PRIVACY_ALL_FRIENDS = "ALL_FRIENDS";
    public static final String PRIVACY_EVERYONE = "EVERYONE";
    public static final String PRIVACY_DEFAULT = PRIVACY_EVERYONE;
    
    /**
     * getCheckURL and urlPrefixToLower remove these prefixes by fixed length, 8 and 7 characters,
     * so the two lengths must stay in step with the strings.
     */
    public static final String RTMPS_PREFIX = "rtmps://";
    public static final String RTMP_PREFIX = "rtmp://";
    
    public static final int MOBLIE_PRIORITY = 0;
    public static final int ETH_PRIORITY = 1;
    public static final int WIRELESS_PRIORITY =2;

    /**
     * Passed to Utils to decide which RTSP streams are enabled; isEmpty requires it to be zero.
     */
    private int netMode = 0;
    /**
     * Stays null until set or read from the buffer, and getToken maps null to "". For TYPE_RTSP
     * isLegal checks it as the sub-stream key.
     */
    private String token;
    private int id = -1;
    private String Name = "";

    /**
     * Sets the event-derived strings to "" so a freshly built entry returns "" from their getters
     * and equals; token is left null.
     */
    public NmdBoxLiving() {
        infoTitle = "";
        infoDesc = "";
        privacy = "";
        ip = "";
    }

    public int getAuth() {
        return Auth;
    }

    public int getReconnectTimes() {
        return ReconnectTimes;
    }

    public int getResv() {
        return resv;
    }

    public int getType() {
        return Type;
    }


    public String getKey() {
        return Key == null ? "" : Key;
    }

    public String getPasswd() {
        return Passwd == null ? "" : Passwd;
    }

    public String getURL() {
        return URL == null ? "" : URL;
    }

    public String getToken() {
        return token == null ? "" : token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCheckURL() {

        if (Type == TYPE_CUSTOM) {
            // The lowercased copy is used only for the prefix test; the substrings are cut from
            // the original, so host and path keep their case.
            String source = URL.toLowerCase();
            String tempURL;
            if (source.startsWith(RTMPS_PREFIX)) {
                tempURL = URL.substring(8, URL.length());

            } else if (source.startsWith(RTMP_PREFIX)) {
                tempURL = URL.substring(7, URL.length());

            } else {
                tempURL = URL;

            }

            if (isUrlLegalIP(URL)) {
                // The host-and-port part is everything before the first slash.
                String ipPort = tempURL.split("/")[0];

                if (ipPort.contains(":")) {    //自定义IP包含端口号
                    return tempURL;

                } else {
                    tempURL = tempURL.replace(ipPort, ipPort + ":1935");

                    return tempURL;
                }
            }


            return tempURL;


        } else {
            return getURL();
        }
    }

    public String getUser() {

        if (TextUtils.isEmpty(User)) {
            return "";
        } else
            return User;
    }

    public String getUserByType() {
        if (Type != TYPE_CUSTOM) {
            return User;

        } else if (isUrlLegalIP(URL)) {        //自定义格式为IP 则取IP值
            String ip = getIPFormURL(URL);
            return ip;
        } else {
            return URL;   //自定义格式非IP 则取URL
        }
    }

    public void setAuth(int auth) {
        Auth = auth;
    }

    public void setKey(String key) {
        Key = key;
    }

    public void setPasswd(String passwd) {
        Passwd = passwd;
    }

    public void setReconnectTimes(int paramInt) {
        ReconnectTimes = paramInt;
    }

    public void setResv(int resv1) {
        resv = resv1;
    }

    public void setType(int type1) {
        Type = type1;
    }

    public void setURL(String URL1) {
        URL = URL1;
    }

    public void setUser(String user1) {
        User = user1;
    }

    public void setIsUsed(int isUsed) {
        this.isUsed = isUsed;
    }

    public int getIsUsed() {
        return isUsed;
    }

    public int getNetMode() {
        return netMode;
    }

    public void setNetMode(int netMode) {
        this.netMode = netMode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Falls back to getUserByType when no name is stored, so an unnamed custom entry shows its IP
     * or URL.
     */
    public String getName() {
        if (TextUtils.isEmpty(Name)) {
            return getUserByType();
        } else
            return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    private static final Pattern url_ip = Pattern.compile("^((rtmp|RTMP|rtmps|RTMPS)://)?" +
            "((25[0-5])|(2[0-4]\\d)|(1\\d{2})|([1-9]\\d)|[1-9])(\\.((25[0-5])|(2[0-4]\\d)|(1\\d{2})|([1-9]\\d)|\\d)){3}" +
            "(:([1-9]|[1-9]\\d|[1-9]\\d{2}|[1-9]\\d{3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]))?" +
            "(/[^/]+)+/?$");

    public static Pattern getUrl_ip() {
        return url_ip;
    }

    /**
     * 地址格式： rtmp://x.x.x.x(:port)(/xxx){1,}
     */

    private static final Pattern url_addres = Pattern.compile("^((rtmp|RTMP|rtmps|RTMPS)://)?" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,62}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,62})+\\.?" +
            "(:([1-9]|[1-9]\\d|[1-9]\\d{2}|[1-9]\\d{3}|[1-5]\\d{4}|6[0-4]\\d{3}|65[0-4]\\d{2}|655[0-2]\\d|6553[0-5]))?" +
            "(/[^/]+)+/?$");

    /**
     * Accepts only 554 or a five-digit port from 10000 to 65535 as the whole string, so "10554"
     * passes while "8554" and "1935" fail.
     */
    private static final Pattern url_port = Pattern.compile(

            "^554$|^[1-5]\\d{4}$|^6[0-4]\\d{3}$|^65[0-4]\\d{2}$|^655[0-2]\\d$|^6553[0-5]$");


    public StreamEventBean getSelectEvent() {
        return selectEvent;
    }

    public void setSelectEvent(StreamEventBean selectEvent) {
        this.selectEvent = selectEvent;
    }

    public StreamEventBean getDefaultEvent() {
        return defaultEvent;
    }

    public void setDefaultEvent(StreamEventBean defaultEvent) {
        this.defaultEvent = defaultEvent;
    }

    public static Pattern getUrl_addres() {
        return url_addres;
    }

    /**
     * Raw JSON text read from the buffer; the buffer constructor uses it only as the source for
     * the event fields.
     */
    private String EventData = "";

    /**
     * These are filled only for YouTube and Facebook entries built from a buffer; selectEvent
     * stays null when no selection id is stored.
     */
    private StreamEventBean selectEvent;
    private StreamEventBean defaultEvent;

    private String infoTitle;
    private String infoDesc;
    private String privacy;
    private String ip;

    public NmdBoxLiving(int type) {
        Type = type;
        infoTitle = "";
        infoDesc = "";
        privacy = "";
        ip = "";
    }

    /**
     * Reads sequentially, so the call order here defines the record layout: four strings of length
     * 256, five ints, a 256 token, two ints, a 64 name and a 1024 JSON string. Reordering or
     * resizing any read shifts every later field.
     */
    public NmdBoxLiving(ByteBuffer buffer) {
        infoTitle = "";
        infoDesc = "";
        privacy = "";
        ip = "";
        URL = ByteBufferUtils.getString(buffer, 256);
        Key = ByteBufferUtils.getString(buffer, 256);
        User = ByteBufferUtils.getString(buffer, 256);
        Passwd = ByteBufferUtils.getString(buffer, 256);
        Auth = ByteBufferUtils.getInt(buffer);
        Type = ByteBufferUtils.getInt(buffer);
        ReconnectTimes = ByteBufferUtils.getInt(buffer);
        resv = ByteBufferUtils.getInt(buffer);
        isUsed = ByteBufferUtils.getInt(buffer);
        token = ByteBufferUtils.getString(buffer, 256);
        netMode = ByteBufferUtils.getInt(buffer);
        id = ByteBufferUtils.getInt(buffer);
        Name = ByteBufferUtils.getString(buffer, 64);
        EventData = ByteBufferUtils.getString(buffer, 1024);
        // A null result is replaced with an empty BoxLivingEventData, so the getters below are
        // always called on an object.
        BoxLivingEventData eventData = GsonUtil.parseJsonWithGson(EventData, BoxLivingEventData.class);
        if (eventData == null) {
            eventData = new BoxLivingEventData();
        }
        boolean isFacebook = Type == TYPE_FACEBOOK;
        boolean isYoutube = Type == TYPE_YOUTUBE;
        if (isFacebook || isYoutube) {
            infoTitle = eventData.getTitle();
            infoDesc = eventData.getDesc();
            privacy = eventData.getPrivacy();
            if (isFacebook) {
                // Facebook keeps the stored privacy only when the selection id is "me" and the
                // privacy is non-empty; otherwise it uses EVERYONE.
                if (!"me".equals(eventData.getSel_id()) || TextUtils.isEmpty(privacy)) {
                    privacy = PRIVACY_DEFAULT;
                }
                //绑定session还没有创建事件，default也设置为已有的接口参数
                if (TextUtils.isEmpty(eventData.getDef_key())) {
                    defaultEvent = StreamEventBean.getDefFacebookEvent(Key, URL, token);
                } else {
                    defaultEvent = new StreamEventBean(eventData.getDef_id(), eventData.getDef_bound_id(), eventData.getDef_url(), eventData.getDef_key(), eventData.getDef_title());
                }

            } else {
                // YouTube keeps the stored privacy only in create-new mode (Key "new") with a
                // non-empty value; otherwise it uses "public".
                if (!isYoutubeCreateNew() || TextUtils.isEmpty(privacy))
                    privacy = YOUTUBE_PRIVACY_DEFAULT;
                defaultEvent = StreamEventBean.getDefYoutubeEvent("");

            }
            if (TextUtils.isEmpty(eventData.getSel_id())) {
                selectEvent = null;
            } else {
                // The selected event reuses this entry's token, URL and Key together with the
                // stored selection id and title.
                selectEvent = new StreamEventBean(eventData.getSel_id(), token, URL, Key, eventData.getSel_title());
            }

        }
    }

    public String getInfoTitle() {
        return infoTitle;
    }

    public void setInfoTitle(String infoTitle) {
        this.infoTitle = infoTitle;
    }

    public String getInfoDesc() {
        return infoDesc;
    }

    public void setInfoDesc(String infoDesc) {
        this.infoDesc = infoDesc;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    //仅仅比较设置窗界面展示的参数
    @Override
    public boolean equals(Object obj) {
        NmdBoxLiving other = (NmdBoxLiving) obj;
        if (other == null) {
            return false;
        }


        // For YouTube and Facebook, both sides must agree on whether a selected event exists and,
        // if so, on its id.
        if (Type == TYPE_YOUTUBE || Type == TYPE_FACEBOOK) {
            StreamEventBean otherEvent = other.getSelectEvent();

            if ((selectEvent == null && otherEvent != null) || (selectEvent != null && otherEvent == null)) {
                return false;
            }

            if (selectEvent != null && !selectEvent.getId().equals(otherEvent.getId())) {
                return false;
            }
        }

        boolean sameURL;

        if (Type == TYPE_CUSTOM) {
            String thisURL = NmdBoxLiving.urlPrefixToLower(getURL());
            String otherURL = NmdBoxLiving.urlPrefixToLower(other.getURL());
            sameURL = thisURL.equals(otherURL);

            LogUtil.localLog("getURL1: " + thisURL + "  --> " + otherURL);

        } else {
            sameURL = getURL().equals(other.getURL());
            LogUtil.localLog("getURL2: " + getURL() + "  --> " + other.getURL());
        }

        // The fields id, isUsed, ReconnectTimes, resv and ip are not part of the comparison.
        return Type == other.Type && sameURL &&
                getKey().equals(other.getKey()) &&
                getAuth() == other.getAuth() &&
                getUser().equals(other.getUser()) &&
                getPasswd().equals(other.getPasswd()) &&
                getNetMode() == other.getNetMode() &&
                getToken().equals(other.getToken()) &&
                getName().equals(other.getName()) &&
                getInfoTitle().equals(other.getInfoTitle()) &&
                getInfoDesc().equals(other.getInfoDesc()) &&
                getPrivacy().equals(other.getPrivacy());

    }

    public static String urlPrefixToLower(String url) {
        String tempURL;
        String source = url.toLowerCase();

        if (source.startsWith(NmdBoxLiving.RTMPS_PREFIX)) {
            tempURL = NmdBoxLiving.RTMPS_PREFIX + url.substring(8);

        } else if (source.startsWith(NmdBoxLiving.RTMP_PREFIX)) {
            tempURL = NmdBoxLiving.RTMP_PREFIX + url.substring(7);

        } else {
            tempURL = NmdBoxLiving.RTMP_PREFIX + url;
        }

        return tempURL;
    }


    public boolean isEmpty() {

        boolean checkURL = TextUtils.isEmpty(URL);

        if (!checkURL) {
            //选择自定义并未输入,,缺省赋值RTMP:// 应判空
            if (Type == TYPE_CUSTOM && RTMP_PREFIX.equals(URL)) {
                checkURL = true;
            }
        }

        return checkURL && TextUtils.isEmpty(Key) &&
                Auth == 0 &&
                TextUtils.isEmpty(User) &&
                TextUtils.isEmpty(Passwd) &&
                netMode == 0 &&
                (TextUtils.isEmpty(privacy) || PRIVACY_EVERYONE.equals(privacy) || YOUTUBE_PRIVACY_PUBLIC.equals(privacy)) &&
                TextUtils.isEmpty(Name) &&
                TextUtils.isEmpty(infoTitle) &&
                TextUtils.isEmpty(infoDesc);

    }

    public boolean isLegal() {
        boolean checkLegal;
        if (Type == TYPE_CUSTOM) {
            checkLegal = NmdBoxLiving.isUrlLegal(URL) &&
                    NmdBoxLiving.isKeyLegal(Key, Type) &&
                    NmdBoxLiving.isUserLegal(Auth, User) &&
                    NmdBoxLiving.isPwdLegal(Auth, Passwd) &&
                    Utils.isNameLegal(Name);

        } else if (Type == TYPE_RTSP) {
            // netMode decides which RTSP streams are enabled; Key is checked for the main stream
            // and token for the sub stream.
            boolean mainStreamLegal = Utils.isRtspMainStreamEnable(getNetMode());
            boolean subStreamLegal = Utils.isRtspSubStreamEnable(getNetMode());

            // A bad key on any enabled stream clears both flags, so the entry fails even if the
            // other stream is valid. It also fails when neither stream is enabled.
            if (mainStreamLegal) {
                if (!NmdBoxLiving.isKeyLegal(Key, Type)) {
                    mainStreamLegal = false;
                    subStreamLegal = false;
                }
            }

            if (subStreamLegal) {
                if (!NmdBoxLiving.isKeyLegal(token, Type)) {
                    mainStreamLegal = false;
                    subStreamLegal = false;
                }
            }
            // For RTSP the URL field must be a port accepted by url_port, for example "554".
            checkLegal = isPortLegal(URL) && (mainStreamLegal || subStreamLegal) && Utils.isNameLegal(Name);

        } else {
            //只有YouTube 可能需要多选一
            if (isYoutubeCreateNew() && TextUtils.isEmpty(infoTitle)) {
                // A YouTube entry set to create a new event needs a title before any other field
                // is checked.
                checkLegal = false;

            } else {
                // Platform types use the three-argument user check, which requires a non-empty
                // user only when Auth is non-zero; the password is not validated in this branch.
                checkLegal = NmdBoxLiving.isUrlLegal(URL) &&
                        NmdBoxLiving.isKeyLegal(Key, Type) &&
                        NmdBoxLiving.isUserLegal(Auth, User, Passwd) &&
                        Utils.isNameLegal(Name);
            }
        }

        return checkLegal;
    }

    /**
     * 若用户认证，用户名需要1-32个字符，头尾不允许有空格
     */
    public static boolean isUserLegal(int isAuth, String param) {
        if (isAuth == 0) { //表示为非认证模式，用户名无需校验
            return true;

        } else if (TextUtils.isEmpty(param)) {
            return false;

        } else if (Utils.isStartOrEndWithSpace(param)) {
            return false;


        } else if (param.length() > 32) {
            return false;

        } else {
            // As a last step the whole user string must match Utils.name_pattern.
            boolean result = Utils.name_pattern.matcher(param).matches();
            return result;
        }
    }

    /**
     * 若用户认证，密码需要0-32个字符，头尾不允许有空格
     */
    public static boolean isPwdLegal(int isAuth, String param) {
        if (isAuth == 0) { //表示为非认证模式，密码无需校验
            return true;

        } else if (TextUtils.isEmpty(param)) {
            // Under authentication an empty password is accepted.
            return true;

        } else if (!TextUtils.isEmpty(param) && Utils.isStartOrEndWithSpace(param)) {
            return false;


        } else if (param.length() > 32) {
            return false;

        } else {
            // A non-empty password must match the same Utils.name_pattern as user names.
            boolean result = Utils.name_pattern.matcher(param).matches();
            return result;
        }
    }

    /**
     * URL是地址或者IP
     */
    public static boolean isUrlLegal(String param) {
        if (TextUtils.isEmpty(param)) {
            return false;
        }

        if (Utils.isStartOrEndWithSpace(param)) {
            return false;
        }

        Matcher matcher = url_ip.matcher(param.toLowerCase());
        Matcher matcher2 = url_addres.matcher(param);

        boolean mathchIP1 = matcher.matches();
        boolean mathchIP2 = matcher2.matches();

        return mathchIP1 || mathchIP2;
    }


    public static boolean isPortLegal(String param) {
        if (TextUtils.isEmpty(param)) {
            return false;
        }

        if (Utils.isStartOrEndWithSpace(param)) {
            return false;
        }

        return url_port.matcher(param).matches();
    }

    /**
     * URL是IP，格式 rtmp://x.x.x.x:port
     */
    public static boolean isUrlLegalIP(String param) {
        if (TextUtils.isEmpty(param)) {
            return false;
        }

        return url_ip.matcher(param).matches();
    }


    /**
     * URL是地址格式 rtmp://x.x.x.x:port
     */
    public static boolean isUrlLegalAddress(String param) {
        if (TextUtils.isEmpty(param)) {
            return false;
        }


        return url_addres.matcher(param).matches();
    }

    /**
     * Custom entries may leave the key empty; every other type needs a non-empty key that
     * Utils.isStartOrEndWithSpace does not reject.
     */
    public static boolean isKeyLegal(String param, int type) {
        if (type == TYPE_CUSTOM && TextUtils.isEmpty(param)) {
            return true;
        }

        if (TextUtils.isEmpty(param)) {
            return false;

        } else if (Utils.isStartOrEndWithSpace(param)) {
            return false;

        } else {
            return true;

        }
    }

    /**
     * Returns true when ret is 0; otherwise it returns true only when the user is non-empty.
     */
    public static boolean isUserLegal(int ret, String param1, String key) {
        if (ret == 0)  // 0 is anonymous
            return true;
        else if (TextUtils.isEmpty(param1)) {
            return false;
        } else
            return true;
    }

    /**
     * 1、rtmp://stream.example/test      无用户名
     * 2、rtmp://x.x.x.x:port/           用户名为 x.x.x.x
     * 3、rtmp://x.x.x.x:port/ilive      用户名为空
     * 返回的主机部分为小写
     */
    public static String getIPFormURL(String url) {
        String source = url.toLowerCase();
        String path;

        if (source.startsWith(NmdBoxLiving.RTMPS_PREFIX)) {
            path = source.replace(NmdBoxLiving.RTMPS_PREFIX, "");   //去除前缀
        } else {
            path = source.replace(NmdBoxLiving.RTMP_PREFIX, "");   //去除前缀
        }

        String ipPort = path.split("/")[0];
        String ip = ipPort.split(":")[0];

        return ip;
    }

    /**
     * Null-tolerant static test for a Facebook entry whose isUsed flag is 1.
     */
    public static boolean isFaceBookLiving(NmdBoxLiving item) {
        return (item != null && item.getIsUsed() == 1 && item.getType() == TYPE_FACEBOOK);
    }

    /**
     * When true, isLegal demands a title and the buffer constructor keeps the stored privacy.
     */
    public boolean isYoutubeCreateNew() {
        return Type == TYPE_YOUTUBE && "new".equals(Key);
    }

    @Override
    public String toString() {
        // Shows getCheckURL rather than the raw URL, so custom entries appear without a scheme and
        // with port 1935 added to a bare IPv4 host.
        return "NmdBoxLiving{" +
                "CheckURL='" + getCheckURL() + '\'' +
                ", id='" + getId() + '\'' +
                ", Key='" + getKey() + '\'' +
                ", User='" + User + '\'' +
                ", Passwd='" + Passwd + '\'' +
                ", Auth=" + Auth +
                ", Type=" + Type +
                ", ReconnectTimes=" + ReconnectTimes +
                ", isUsed=" + isUsed +
                ", netMode=" + netMode +
                ", token='" + token + '\'' +
                '}';
    }
}
