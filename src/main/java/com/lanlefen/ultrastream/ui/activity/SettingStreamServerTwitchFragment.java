/*
 * Binds one streaming service's server settings screen to an NmdBoxLiving record. restoreInitData
 * feeds a stored record through the upDate methods, and each of them both writes its field into
 * living and refreshes the views. getNmdLiving adds the net mode and name held by the base class
 * before returning that same record. Clicks on the URL or key view are forwarded to the callback
 * with type 1 and the value currently stored. The URL view can be used only while a key is present
 * and the fragment is enabled.
 */
package com.lanlefen.ultrastream.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.streamsdk.bean.boxsetting.NmdBoxLiving;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.SelectBean;
import com.lanlefen.ultrastream.ui.biz.BizSelectTimeZone;

public class SettingStreamServerTwitchFragment extends StreamServerBaseFragment implements View.OnClickListener {

    private TextView serverUrlTextView;
    private TextView serverKeyTextView;
    private TextView nameTextView;
    /**
     * The record that every upDate method writes into and getNmdLiving returns. It is created in
     * getLayoutId, so the update methods rely on that call having run first.
     */
    private NmdBoxLiving living;


    private ImageView twitchIconImageView;
    private ImageView twitchLogoImageView;

    @Override
    public int getLayoutId() {
        living = new NmdBoxLiving(1);
        return R.layout.setting_stream_server_fragment_twitch_layout;
    }

    @Override
    public void initUrl(View view) {
        serverUrlTextView = (TextView) view.findViewById(R.id.stream_server_url);
        serverUrlTextView.setOnClickListener(this);
    }

    @Override
    public void initStreamKey(View view) {
        serverKeyTextView = (TextView) view.findViewById(R.id.stream_server_key);
        serverKeyTextView.setOnClickListener(this);
    }


    @Override
    public void initUserName(View view) {
        nameTextView = (TextView) view.findViewById(R.id.twitch_user_name_tv);
    }

    @Override
    public void initPassword(View view) {
        twitchIconImageView = (ImageView) view.findViewById(R.id.twitch_image_icon_iv);
        twitchLogoImageView = (ImageView) view.findViewById(R.id.twitch_image_logo_iv);
        // The logo shows by default; upDateAuthentication swaps it for the avatar icon once a user
        // is known.
        twitchLogoImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void initAuthentication(View view) {
    }

    @Override
    public void upDateUrl(String url) {
        living.setURL(url);
        if (TextUtils.isEmpty(url)) {
            serverUrlTextView.setText("");
        } else {
            // A non-empty URL is not shown as raw text. It goes through
            // BizSelectTimeZone.getCurrentName, given the server list read from R.raw.twitch for
            // type 1 and a SelectBean wrapping the URL.
            serverUrlTextView.setText(BizSelectTimeZone.getCurrentName(BizSelectTimeZone.getSelectServerData(getActivity(), 1, R.raw.twitch), new SelectBean(1, "", url)));
        }

    }

    @Override
    public void upDateStreamKey(String key) {
        living.setKey(key);
        // With no key, the key view offers login and the URL view is locked. With a key, it offers
        // logout and the URL view follows the key view's enabled state. setEnable reads this label
        // back, so the text doubles as the logged-in flag.
        if (TextUtils.isEmpty(key)) {
            serverKeyTextView.setText(R.string.twitch_login);
            serverUrlTextView.setEnabled(false);
        } else {
            serverKeyTextView.setText(R.string.twitch_logout);
            serverUrlTextView.setEnabled(serverKeyTextView.isEnabled());
        }

    }

    @Override
    public void upDateToken(String token) {
        LogUtil.d(" token empty:" + TextUtils.isEmpty(token));
        living.setToken(token);
    }

    @Override
    public void upDateAuthentication(boolean auch, String user, String password) {
        // The logged-out layout is used only when user and password concatenate to an empty
        // string. Otherwise the user name is shown and the image at the password value is loaded
        // into the icon view.
        if (TextUtils.isEmpty(user + password)) {
            twitchLogoImageView.setVisibility(View.VISIBLE);
            twitchIconImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText("");
        } else {
            twitchIconImageView.setVisibility(View.VISIBLE);
            twitchLogoImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText(user);
            // the password field holds the avatar image url
            Glide.with(getActivity()).load(password).placeholder(R.drawable.icon_user_default).fitCenter().into(twitchIconImageView);
        }
        // The auth flag is stored as 1 or 0; restoreInitData reads it back as "== 1".
        living.setAuth(auch ? 1 : 0);
        living.setUser(user);
        living.setPasswd(password);
    }


    @Override
    public NmdBoxLiving getNmdLiving() {
        // Net mode and name live in base-class views, so they are copied in on every read. The
        // same instance is returned each time, not a new record.
        living.setNetMode(getPriority());
        living.setName(getDefinedNameET());
        return living;
    }

    @Override
    public void restoreInitData(NmdBoxLiving boxLiving) {
        // A null record is replaced by a fresh type-1 record so every view falls back to its empty
        // state. The values are copied into the existing living record; the passed object is not
        // kept.
        if (boxLiving == null) {
            boxLiving = new NmdBoxLiving(1);
        }
        upDateUrl(boxLiving.getURL());
        upDateStreamKey(boxLiving.getKey());
        upDateAuthentication(boxLiving.getAuth() == 1, boxLiving.getUser(), boxLiving.getPasswd());
        upDateToken(boxLiving.getToken());
        restoreInitPriority(boxLiving.getNetMode());
        restoreInitDefineName(boxLiving.getName());

    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        serverKeyTextView.setEnabled(enable);
        // Disabling turns off both views. Enabling turns on the URL view only if the key label
        // reads logout, that is, only when a key is present.
        serverUrlTextView.setEnabled(enable ? serverKeyTextView.getText().toString().equals(getString(R.string.twitch_logout)) : enable);
    }


    @Override
    public void onClick(View v) {
        // Focus is released before the click is handed on, and nothing is sent when no callback is
        // set.
        releaseFocus();
        switch (v.getId()) {
            case R.id.stream_server_url:
                if (onStreamServerFragmentCallBack != null) {
                    onStreamServerFragmentCallBack.OnUrl(1, living.getURL());
                }
                break;
            case R.id.stream_server_key:
                if (onStreamServerFragmentCallBack != null) {
                    onStreamServerFragmentCallBack.OnKey(1, living.getKey());
                }
                break;
        }
    }


}
