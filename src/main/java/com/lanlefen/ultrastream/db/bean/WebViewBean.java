/*
 * Holds what a web-view screen needs: a title resource id, two URL variants and a page type chosen
 * from the three constants. getTitleStr resolves the title through the given Context. It falls
 * back to "Web View" when there is no context, no resources or no title id. For the features page
 * type, it fills the resource's format placeholder with a fixed version string.
 */
package com.lanlefen.ultrastream.db.bean;

import android.content.Context;

import java.io.Serializable;

public class WebViewBean implements Serializable{

    // 使用webview简单加载页面
    public final static int VALUE_WEB_VIEW_TYPE_NORMAL = 0;
    // 在线查看开源协议
    public final static int VALUE_WEB_VIEW_TYPE_LICENSE = 1;
    // 在线查看新功能
    public final static int VALUE_WEB_VIEW_TYPE_FEATURES = 2;
    /**
     * -1 marks "no title" and triggers the fallback in getTitleStr.
     */
    private int titleId = -1;
    private String url_en;
    private String url_ch;
    private int pageType;


    public WebViewBean( int titleId, String url_en, String url_ch,int pageType) {
        this.titleId = titleId;
        this.url_en = url_en;
        this.url_ch = url_ch;
        this.pageType = pageType;
    }

    public String getTitleStr(Context context) {

        if(context == null || context.getResources() == null|| titleId == -1){
            return "Web View";
        }
        if(pageType == VALUE_WEB_VIEW_TYPE_FEATURES){
            return String.format(context.getResources().getString(titleId),"1.4.10");
        }

        return context.getResources().getString(titleId);
    }


    public String getUrl_en() {
        return url_en;
    }

    public String getUrl_ch(){
        return url_ch;
    }

    public int getPageType() {
        return pageType;
    }

}
