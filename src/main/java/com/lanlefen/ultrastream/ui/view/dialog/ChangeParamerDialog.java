/*
 * Picker dialog for choosing a resolution, frame-rate entry and bitrate from the lists in an
 * NmdBoxInfo, editing a ChangeParamBean and returning it through OnChangeParamerCallBack. show
 * first filters the resolution and frame-rate lists for main or secondary mode, then hands the
 * bean to the base dialog. updateView snaps the bean to the nearest available entries and selects
 * them in the pickers. A pick in the resolution or frame-rate picker recomputes the allowed
 * bitrates through initMbsr, and the close and confirm buttons report the bean with isOk false or
 * true.
 */
package com.lanlefen.ultrastream.ui.view.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.lanlefen.nlib.view.BaseDialog;
import com.lanlefen.nlib.view.PickerView;
import com.lanlefen.streamsdk.bean.boxinfo.NmdBoxInfo;
import com.lanlefen.streamsdk.bean.boxinfo.NmdResolution;
import com.lanlefen.streamsdk.bean.boxinfo.NmdVideoCupValue;
import com.lanlefen.ultrastream.R;

import java.util.ArrayList;

public class ChangeParamerDialog  extends BaseDialog implements View.OnClickListener, PickerView.OnSelectListener {

    private NmdBoxInfo nmdBoxinfo;
    /**
     * Parallel lists: hawr/haw, fpsr/fps and mbsr/mbs hold entries and their display strings at
     * matching indices. onSelect relies on this to map a picked string back to its entry.
     */
    private ArrayList<NmdResolution> hawr =  new ArrayList<>();
    private ArrayList<NmdVideoCupValue> fpsr =  new ArrayList<>();
    private ArrayList<NmdVideoCupValue> mbsr =  new ArrayList<>();
    private ArrayList<String> haw =  new ArrayList<>();
    private ArrayList<String> fps =  new ArrayList<>();
    private ArrayList<String> mbs =  new ArrayList<>();
    private PickerView haw_pv, fps_pv, mbs_pv;
    private View mDialogView = null;
    private OnChangeParamerCallBack mCallBack = null;
    private ChangeParamBean bean;
    /**
     * Main mode shows every entry; secondary mode restricts resolutions and frame rates and caps
     * the bitrate ceiling.
     */
    private boolean isMain = true;

    public ChangeParamerDialog(Activity activity, NmdBoxInfo info) {
        super(activity);
        nmdBoxinfo = info;
    }

    private void initData(boolean isMain) {
        this.isMain = isMain;
        hawr.clear();
        haw.clear();
        for (NmdResolution res : nmdBoxinfo.getResolutions()) {
            if (res.isEmpty()) {
                continue;
            }
            if(isMain) {
                hawr.add(res);
                haw.add(res.toString());
            } else {
                // Secondary mode keeps widths under 1280, and width 1280 only with height up to
                // 720. For example, 1280x720 stays while 1280x960 and 1920x1080 are dropped.
                if (res.getWidth() < 1280) {
                    hawr.add(res);
                    haw.add(res.toString());
                } else if (res.getWidth() == 1280) {
                    if (res.getHeight() <= 720) {
                        hawr.add(res);
                        haw.add(res.toString());
                    }
                }
            }
        }
        fpsr.clear();
        fps.clear();
        for (NmdVideoCupValue k : nmdBoxinfo.getDurations()) {
            if (k.isEmpty()) {
                continue;
            }
            if(isMain) {
                fpsr.add(k);
                fps.add(k.getName());
            } else {
                // Secondary mode keeps only entries whose value is at least 333333; empty entries
                // are skipped in both modes.
                if(k.getValue() >= 333333) {
                    fpsr.add(k);
                    fps.add(k.getName());
                }
            }
        }
    }

    @Override
    protected void updateView(Object obj) {
        haw_pv.setData(haw);
        fps_pv.setData(fps);
        mbs_pv.setData(mbs);
        // A null argument keeps the bean from the previous showing, so the first showing needs a
        // non-null bean.
        if(null != obj){
            bean = (ChangeParamBean)obj;
        }
        bean.setEnable(true);
        // Nearest match: a candidate replaces the current pick only when its similarity is
        // strictly lower, so similarity acts as a distance and the earliest of equal entries wins.
        // hawr must hold at least one entry.
        NmdResolution res = hawr.get(0);
        for (NmdResolution k : hawr) {
            if(bean.getResolution().similarity(res) > bean.getResolution().similarity(k)) {
                res = k;
            }
        }
        bean.setResolution(res);
        haw_pv.setCurrentSelect(res.toString());
        NmdVideoCupValue fs = fpsr.get(0);
        for (NmdVideoCupValue k : fpsr) {
            if(bean.getFps().similarity(fs) > bean.getFps().similarity(k)) {
                fs = k;
            }
        }
        bean.setFps(fs);
        fps_pv.setCurrentSelect(fs.getName());
        // false keeps the bitrate closest to the bean's stored one instead of the computed
        // requirement.
        NmdVideoCupValue mbs = initMbsr(false);
        mbs_pv.setCurrentSelect(mbs.getName());
    }

    /**
     * Rebuilds the bitrate list for the bean's current resolution and frame rate and stores the
     * chosen bitrate in the bean. With showMax true, the first bitrate meeting the requirement is
     * chosen. With false, the in-range entry nearest the bean's previous bitrate is chosen
     * instead.
     */
    private NmdVideoCupValue initMbsr(boolean showMax) {
        mbsr.clear();
        mbs.clear();
        int fpsValue = bean.getFps().getValue();
        // A zero frame-rate value falls back to the followInput entry's value when one is set.
        if (fpsValue == 0 && bean.getFollowInput() != null) {
            fpsValue = bean.getFollowInput().getValue();
        }
        // Example: 1280x720 with fpsValue 333333 gives 921600 * (1e7 / 333333 / 30375), about 910.
        int needbuffer = (int)(bean.getResolution().getHeight() * bean.getResolution().getWidth() * (10000 * 1000.0 / fpsValue / 30375));
        // First bitrate in list order whose value reaches needbuffer; if none does, the first
        // entry is kept.
        NmdVideoCupValue bitrate = nmdBoxinfo.getBitrates().get(0);
        for (NmdVideoCupValue k : nmdBoxinfo.getBitrates()) {
            if(k.getValue() - needbuffer >= 0) {
                bitrate = k;
                break;
            }
        }
        // The range runs from half to six times the chosen bitrate, with the top capped at 2048 in
        // secondary mode. For example, 1024 gives 512 to 6144, which becomes 512 to 2048 in
        // secondary mode.
        int max = bitrate.getValue() * 6;
        if (isMain == false && max > 2 * 1024) {
            max = 2 * 1024;
        }
        int min = (int)(bitrate.getValue() * 0.5);
        for (NmdVideoCupValue k : nmdBoxinfo.getBitrates()) {
            if (k.isEmpty()) {
                continue;
            }
            if (k.getValue() >= min && k.getValue() <= max) {
                mbsr.add(k);
                mbs.add(k.getName());
            }
        }
        mbs_pv.setData(mbs);
        if (!showMax) {
            for (NmdVideoCupValue k : mbsr) {
                if (bean.getMbs().similarity(bitrate) > bean.getMbs().similarity(k)) {
                    bitrate = k;
                }
            }
        }
        bean.setMbs(bitrate);
        return bitrate;
    }

    @Override
    protected View getView(Activity activity) {
        if(mDialogView == null){
            mDialogView = LayoutInflater.from(activity).inflate(R.layout.change_paramer_dialog_layout, null);
            mDialogView.findViewById(R.id.selector_close_iv).setOnClickListener(this);
            mDialogView.findViewById(R.id.selector_sure_iv).setOnClickListener(this);
            // The pickers are created here, so updateView and onSelect depend on getView having
            // run for the current showing.
            haw_pv = (PickerView) mDialogView.findViewById(R.id.haw_pv);
            haw_pv.setOnSelectListener(this);
            haw_pv.setData(haw);
            fps_pv = (PickerView) mDialogView.findViewById(R.id.fps_pv);
            fps_pv.setOnSelectListener(this);
            fps_pv.setData(fps);
            mbs_pv = (PickerView) mDialogView.findViewById(R.id.mbs_pv);
            mbs_pv.setOnSelectListener(this);
        }
        return mDialogView;
    }

    @Override
    protected void dimissView() {
        // Clearing the views forces a fresh inflate and picker wiring on the next showing.
        mDialogView = null;
        haw_pv = null;
        fps_pv = null;
        mbs_pv = null;
    }

    public interface OnChangeParamerCallBack{
        void OnChangeParamerCallBack(boolean isMain, boolean isOk, ChangeParamBean p);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.selector_close_iv) {
            // Both buttons report the current bean and mode; the callback must be set before the
            // dialog is clicked.
            mCallBack.OnChangeParamerCallBack(isMain, false, bean);
            dimiss();
        } else if (id == R.id.selector_sure_iv) {
            mCallBack.OnChangeParamerCallBack(isMain, true, bean);
            dimiss();
        }
    }

    public void setOnChangeParamerCallBack(OnChangeParamerCallBack cb){
        mCallBack = cb;
    }

    @Override
    public void onSelect(PickerView view, String content) {
        int id = view.getId();
        if (id == R.id.haw_pv) {
            for(int i = 0; i<  haw.size();i++){
                if(haw.get(i).equals(content)){
                    bean.setResolution(hawr.get(i));
                    break;
                }
            }
            // A new resolution changes the required bitrate, so the bitrate list is rebuilt and
            // the computed bitrate is selected.
            NmdVideoCupValue mbs = initMbsr(true);
            mbs_pv.setCurrentSelect(mbs.getName());
        } else if (id == R.id.fps_pv) {
            for (int i = 0; i < fps.size(); i++) {
                if (fps.get(i).equals(content)) {
                    bean.setFps(fpsr.get(i));
                    break;
                }
            }
            // A new frame rate likewise rebuilds the bitrate list around the recomputed
            // requirement.
            NmdVideoCupValue mbs2 = initMbsr(true);
            mbs_pv.setCurrentSelect(mbs2.getName());
        } else if (id == R.id.mbs_pv) {
            for(int i = 0; i<  mbs.size();i++){
                if(mbs.get(i).equals(content)){
                    // A bitrate pick only stores the entry; no other list depends on it.
                    bean.setMbs(mbsr.get(i));
                    break;
                }
            }
        }
    }

    public void show(boolean isMain, Object obj) {
        // The lists are rebuilt for the requested mode before the bean is passed to the base
        // dialog.
        initData(isMain);
        super.show(obj);

    }
}
