/*
 * Shows a third-party platform's stream server; the "key_third_party_login_type" argument picks
 * the logo and how the URL is displayed, with types 1, 4 and 5 handled. A single NmdBoxLiving is
 * created in getLayoutId, and each upDate method writes its value into it while refreshing the
 * views. getNmdLiving adds the net mode and name and returns that same object. Clicks on the URL
 * or key row hand the type and the current value to the callback. getLayoutId must run before the
 * init and update methods, because they read type and living.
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

/**
 * 第三方平台服务器 Fragment
 */
public class SettingStreamServerThirdFragment extends StreamServerBaseFragment implements View.OnClickListener {
    private TextView serverUrlTextView;// 地址
    private TextView serverKeyTextView;// Key

    private TextView nameTextView;// 用户名
    private ImageView iconImageView;// 用户头像
    private ImageView logoImageView;// logo

    private NmdBoxLiving living;
    private int type = 1;// 类型

    @Override
    public int getLayoutId() {
        // Falls back to type 1 when the argument is absent.
        type = getArguments().getInt("key_third_party_login_type",
            1);
        living = new NmdBoxLiving(type);
        return R.layout.setting_stream_server_fragment_thirdparty_layout;
    }

    @Override
    public void initUrl(View view) {
        serverUrlTextView = (TextView) view.findViewById(R.id.stream_server_url);
        // For type 5 the URL row loses its drawables and gets no click listener, so it cannot be
        // picked.
        if (type == 5) {
            serverUrlTextView.setCompoundDrawables(null, null, null, null);
        } else {
            serverUrlTextView.setOnClickListener(this);
        }

    }

    @Override
    public void initStreamKey(View view) {
        serverKeyTextView = (TextView) view.findViewById(R.id.stream_server_key);
        serverKeyTextView.setOnClickListener(this);
    }

    @Override
    public void initAuthentication(View view) {
    }

    @Override
    public void initUserName(View view) {
        nameTextView = (TextView) view.findViewById(R.id.user_name_tv);
    }

    @Override
    public void initPassword(View view) {
        iconImageView = (ImageView) view.findViewById(R.id.image_icon_iv);
        logoImageView = (ImageView) view.findViewById(R.id.image_logo_iv);
        logoImageView.setVisibility(View.VISIBLE);
        if(type == 1) {
            logoImageView.setImageResource(R.drawable.icon_twitch);
        }else if(type == 4) {
            logoImageView.setImageResource(R.drawable.icon_restream);
        }else if (type == 5) {
            logoImageView.setImageResource(R.drawable.icon_ustream);
        }

    }

    @Override
    public void upDateUrl(String url) {
        living.setURL(url);
        if(TextUtils.isEmpty(url)) {
            serverUrlTextView.setText("");
        } else {
            // Types 1 and 4 show a name looked up from a raw server list for the url; type 5 shows
            // the url itself. Any other type leaves the text unchanged.
            if (type == 1) {
                SelectBean bean = new SelectBean(1, "", url);
                serverUrlTextView.setText(BizSelectTimeZone.getCurrentName(
                        BizSelectTimeZone.getSelectServerData(getActivity(), 1, R.raw.twitch), bean));
            }else if(type == 4) {
                SelectBean bean = new SelectBean(4, "", url);
                serverUrlTextView.setText(BizSelectTimeZone.getCurrentName(BizSelectTimeZone.getSelectServerData(getActivity(), 4, R.raw.restream_io), bean));
            }else if (type == 5) {
                serverUrlTextView.setText(url);
            }
        }
    }

    @Override
    public void upDateStreamKey(String streamKey) {
        living.setKey(streamKey);
        if(TextUtils.isEmpty(streamKey)) {
            // An empty key counts as logged out: the key row offers login and the URL row is
            // disabled. With a key, the URL row follows the key row's enabled state.
            serverKeyTextView.setText(R.string.twitch_login);
            serverUrlTextView.setEnabled(false);
        } else {
            serverKeyTextView.setText(R.string.twitch_logout);
            serverUrlTextView.setEnabled(serverKeyTextView.isEnabled()?true:false);
        }
    }

    @Override
    public void upDateToken(String token) {
        // The token is masked in the log, which only shows whether it is set.
        LogUtil.d(" token:" + (TextUtils.isEmpty(token) ? "" : "***"));
        living.setToken(token);
    }

    @Override
    public void upDateAuthentication(boolean isEnable, String user, String password) {
        String userAndPassword = user + password;
        // The logo is shown only when user and password concatenate to an empty string. Otherwise
        // the user name is shown and the password value is passed to Glide as the avatar image
        // source.
        if (TextUtils.isEmpty(userAndPassword)) {
            logoImageView.setVisibility(View.VISIBLE);
            iconImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText("");
        } else {
            iconImageView.setVisibility(View.VISIBLE);
            logoImageView.setVisibility(View.INVISIBLE);
            nameTextView.setText(user);
            Glide.with(getActivity()).load(password).placeholder(R.drawable.icon_user_default).fitCenter().into(iconImageView);
        }
        living.setAuth(isEnable ? 1 : 0);
        living.setUser(user);
        living.setPasswd(password);
    }

    @Override
    public NmdBoxLiving getNmdLiving() {
        // Returns the shared living object rather than a copy, so a caller that changes it also
        // changes this fragment's state.
        living.setNetMode(getPriority());
        living.setName(getDefinedNameET());
        return living;
    }

    @Override
    public void restoreInitData(NmdBoxLiving bean) {
        // A null bean is replaced by a type-1 default, whatever this fragment's type.
        if (bean == null)
            bean = new NmdBoxLiving(1);

        upDateUrl(bean.getURL());
        // Runs after upDateUrl so that its enabling of the URL row is the last word on it.
        upDateStreamKey(bean.getKey());
        boolean isEnable = bean.getAuth() == 1 ? true : false;
        upDateAuthentication(isEnable, bean.getUser(), bean.getPasswd());
        upDateToken(bean.getToken());

        restoreInitPriority(bean.getNetMode());

        restoreInitDefineName(bean.getName());
    }

    @Override
    public void setEnable(boolean isEnable) {
        super.setEnable(isEnable);
        serverKeyTextView.setEnabled(isEnable);
        // The URL row is enabled only while the fragment is enabled and the key row shows the
        // logout label, meaning a key is present.
        serverUrlTextView.setEnabled((isEnable && serverKeyTextView.getText().toString().equals(getString(R.string.twitch_logout))) ? true :false);
    }

    @Override
    public void onClick(View v) {
        // Focus is released before the callback so an open editor does not keep it.
        releaseFocus();
        switch (v.getId()) {
            case R.id.stream_server_url:
                if (null != onStreamServerFragmentCallBack) {
                    onStreamServerFragmentCallBack.OnUrl(type, living.getURL());
                }
                break;
            case R.id.stream_server_key:
                if (null != onStreamServerFragmentCallBack) {
                    onStreamServerFragmentCallBack.OnKey(type, living.getKey());
                }
                break;
        }
    }
}
