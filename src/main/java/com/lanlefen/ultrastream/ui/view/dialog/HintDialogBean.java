/*
 * Holds the settings for one hint dialog: an identifying code, title, optional subtitle, content,
 * button labels, an icon resource with its playback speed, a warning flag and a Message for the
 * follow-up to the user's choice. Both constructors fill the yes/no labels from the app's string
 * resources, and the setters can replace them afterwards. The subtitle has no setter, so only the
 * four-argument constructor can set it. The Message is transient, so a serialized copy comes back
 * without it.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.os.Message;

import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;

import java.io.Serializable;

public class HintDialogBean implements Serializable {

    /**
     * 提示框图标
     */
    private int drawRes = 0;
    /**
     * 提示框图标播放速度
     */
    private int speed = 0;
    /**
     * 提示框编码
     */
    private String code;
    /**
     * 提示框标题
     */
    private String title;
    /**
     * 第二个标题
     */
    private String subTitle;
    /**
     * 提示框内容
     */
    private String content;
    /**
     * 提示框确定按钮的文本
     */
    private String yes = "";
    /**
     * 提示框取消按钮的文本
     */
    private String no = "";
    /**
     * 提示框内容是否属于警告
     */
    private boolean isWarning = false;
    /**
     * 确定或取消，需要处理后续事件的消息
     */
    private transient Message message;

    /**
     * Builds a dialog without a subtitle. The button labels are read at construction time, so they
     * follow the locale active when the bean is created.
     */
    public HintDialogBean(String code, String title, String content) {
        this.code = code;
        this.title = title;
        this.content = content;
        this.yes = StreamArtApplication.getResourcesString(R.string.yes);
        this.no = StreamArtApplication.getResourcesString(R.string.no);
    }

    /**
     * Same as the three-argument form, but also sets the subtitle, which nothing else can change
     * later.
     */
    public HintDialogBean(String code, String title, String subTitle, String content) {
        this.code = code;
        this.title = title;
        this.content = content;
        this.subTitle = subTitle;
        this.yes = StreamArtApplication.getResourcesString(R.string.yes);
        this.no = StreamArtApplication.getResourcesString(R.string.no);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setYes(String yes) {
        this.yes = yes;
    }

    public String getYes() {
        return yes;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getNo() {
        return no;
    }

    public boolean isWarning() {
        return isWarning;
    }

    public void setWarning(boolean warning) {
        isWarning = warning;
    }

    public void setDrawRes(int drawRes) {
        this.drawRes = drawRes;
    }

    public int getDrawRes() {
        return drawRes;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Returns null after the bean has been deserialized, because the field is transient.
     */
    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
