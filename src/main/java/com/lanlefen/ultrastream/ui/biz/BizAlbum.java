/*
 * Backs the album screen. It lists the image and video files in the app's album folder, deletes
 * and shares them, and asks for the storage-write permission that all of this needs. Each of the
 * three lists is built lazily by scanning the folder. A non-empty list is cached until onPause,
 * clearData or refreshData empties it. The single-path and list delete calls both load choosedList
 * and open one reused AlbumDeleteDialog. When the user confirms, it deletes those files, shows a
 * toast and posts MSG_DELETE_SUCCESS to mHandler.
 */
package com.lanlefen.ultrastream.ui.biz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.nlib.utils.MediaFile;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;
import com.lanlefen.ultrastream.db.bean.AlbumBean;
import com.lanlefen.ultrastream.db.bean.PrefType;
import com.lanlefen.ultrastream.db.dao.SettingDao;
import com.lanlefen.ultrastream.ui.activity.BaseActivity;
import com.lanlefen.ultrastream.ui.view.dialog.AlbumDeleteDialog;
import com.lanlefen.ultrastream.ui.view.dialog.HintDialogBean;
import com.lanlefen.ultrastream.utils.Constants;

import java.io.File;
import java.util.ArrayList;

public class BizAlbum extends BizSettingBase {
    /**
     * Album type codes accepted by getDataByType: all files, images only, or videos only.
     */
    public static final int ALBUM_TYPE_ALL = 0;
    public static final int ALBUM_TYPE_PHOTO = 1;
    public static final int ALBUM_TYPE_VIDEO = 2;

    public static final int ACTION_TYPE_NORMAL = 0;
    public static final int ACTION_TYPE_SELECT = 1;

    /**
     * Message codes posted to mHandler for the screen; PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
     * is the request code passed when asking for storage write access.
     */
    public static final int MSG_DELETE_SUCCESS = 2000;
    public static final int MSG_SCROLL_TO_BOTTOM = 2001;
    public static final int MSG_SHOW_BOTTOM = 2002;
    public static final int MSG_SHARE_SUCCESS = 2008;
    public static final int MSG_CHECK_FILE_EXIST = 2009;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 4000;

    // 授权文件操作
    public static final String SETTING_WRITE_EXTERNAL_STORAGE = "album.not.found.setting_write_external_storage";

    // 保存选择的数据列表
    private ArrayList<String> choosedList = new ArrayList<>();
    /**
     * Created lazily on the first delete and reused after that. It is set back to null when the
     * user cancels it and in onDestroy, so the next delete builds a fresh one.
     */
    AlbumDeleteDialog deleteDialog;

    /**
     * 全部数据
     */
    private ArrayList<AlbumBean> allData;
    /**
     * 图片列表
     */
    private ArrayList<AlbumBean> photoData;
    /**
     * 视频列表
     */
    private ArrayList<AlbumBean> videoData;

    /**
     * Deletes the file whose path is stored under KEY_RECORD_VIDEO_PATH, then stores an empty
     * path, so later constructions skip the deletion.
     */
    public BizAlbum(BaseActivity context) {
        super(context);
        //删除录屏文件
        String file_path = SettingDao.getDao().getKeyValue(PrefType.KEY_RECORD_VIDEO_PATH, "");
        if (!TextUtils.isEmpty(file_path)) {
            File file = new File(file_path);
            file.delete();
            SettingDao.getDao().setKeyValue(PrefType.KEY_RECORD_VIDEO_PATH, "");
        }// end if
    }

    public void checkWriteStoragePermission() {
        boolean permission = AndroidUtil.hasWriteStoragePermission(mContext);
        // The settings hint appears only when write access is missing and permissions have already
        // been requested once; otherwise nothing is shown here.
        if (!permission) {
            // 如果没有写存储授权， 并且有授权请求让用户手动授权写存储
            if (AndroidUtil.hasAppliedStoragePermissions(mContext)) {
                showSettingWarn(getString(R.string.set_tip), getString(R.string.no_write_external_storage_permission),
                        SETTING_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no bound device (empty boxId) broadcasts are dropped before reaching the base class
        // handling.
        if (TextUtils.isEmpty(boxId)) //相册界面无绑定设备
            return;
        super.onReceive(context, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Emptying the cached lists makes the next getAllData, getPhotoData or getVideoData rescan
        // the folder, so changes made while paused are picked up.
        clearData();
    }

    public void clearData() {
        if (allData != null) allData.clear();
        if (videoData != null) videoData.clear();
        if (photoData != null) photoData.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns an empty list whenever write permission is missing; if permission was never
     * requested it also starts the request. A type other than the three codes falls out of the
     * switch and also gets an empty list.
     */
    public ArrayList<AlbumBean> getDataByType(int type) {
        boolean permission = AndroidUtil.hasWriteStoragePermission(mContext);
        if (permission) {
            // 根据不同类型返回不同的数据
            switch (type) {
                case ALBUM_TYPE_ALL:
                    return getAllData();
                case ALBUM_TYPE_PHOTO:
                    return getPhotoData();
                case ALBUM_TYPE_VIDEO:
                    return getVideoData();
            }
        } else if (!AndroidUtil.hasAppliedStoragePermissions(mContext)) {
            AndroidUtil.requestWritePermission(mContext, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        return new ArrayList<AlbumBean>();
    }

    /**
     * Cache rule: a non-empty list is returned as is, but an empty one is rebuilt on every call.
     * Images get type 0 with duration 0, and videos get type 1 with their duration read from the
     * file. Files of any other kind are skipped.
     */
    public ArrayList<AlbumBean> getAllData() {
        if (allData != null && allData.size() > 0)
            return this.allData;
        allData = new ArrayList<>();
        File[] folders = MediaFile.getFilesFromPath(AndroidUtil.getFilePath(Constants.ALBUM));
        // A null listing of the album folder leaves the fresh empty list in place.
        if (folders == null)
            return this.allData;
        for (File file : folders) {
            String path = file.getPath();
            if (MediaFile.isImageFileType(path)) {
                allData.add(new AlbumBean(path, file.getName(), 0, 0));
            } else if (MediaFile.isVideoFileType(path)) {
                long duration = MediaFile.getVideoDuration(mContext, path);
                allData.add(new AlbumBean(path, file.getName(), 1, duration));
            }// end if
        }// end for each
        return this.allData;
    }

    /**
     * Same caching and scan as getAllData, keeping only image files, each with type 0 and duration
     * 0.
     */
    public ArrayList<AlbumBean> getPhotoData() {
        if (photoData != null && photoData.size() > 0)
            return photoData;
        photoData = new ArrayList<>();
        File[] folders = MediaFile.getFilesFromPath(AndroidUtil.getFilePath(Constants.ALBUM));
        if (folders == null)
            return photoData;
        for (File file : folders) {
            String path = file.getPath();
            if (MediaFile.isImageFileType(path)) {
                photoData.add(new AlbumBean(path, file.getName(), 0, 0));
            }// end if
        }// end for each
        return photoData;
    }


    /**
     * Same caching and scan as getAllData, keeping only video files, each with type 1 and its
     * measured duration.
     */
    public ArrayList<AlbumBean> getVideoData() {
        if (videoData != null && videoData.size() > 0)
            return videoData;
        videoData = new ArrayList<>();
        File[] folders = MediaFile.getFilesFromPath(AndroidUtil.getFilePath(Constants.ALBUM));
        if (folders == null)
            return videoData;
        for (File file : folders) {
            String path = file.getPath();
            if (MediaFile.isVideoFileType(path)) {
                long duration = MediaFile.getVideoDuration(mContext, file.getPath());
                videoData.add(new AlbumBean(path, file.getName(), 1, duration));
            }// end if
        }// end for each
        return videoData;
    }

    /**
     * Replaces any earlier selection with this single path before the confirm dialog opens.
     */
    public void delete(String path) {
        choosedList.clear();
        choosedList.add(path);
        delete();
    }

    public void delete(ArrayList<String> deleteList) {
        choosedList.clear();
        choosedList.addAll(deleteList);
        delete();
    }

    /**
     * The OK listener reads choosedList only when the user confirms, so a reused dialog always
     * acts on the latest selection.
     */
    private void delete() {
        if (deleteDialog == null) {
            deleteDialog = new AlbumDeleteDialog(mContext);
            deleteDialog.setCancelable(true);
            deleteDialog.setHintListener(new AlbumDeleteDialog.OnDeleteListener() {
                @Override
                public void OnOK() {
                    ArrayList<String> failNames = new ArrayList<>();
                    int totalCount = choosedList.size();
                    for (int i = 0; i < totalCount; i++) {
                        File file = new File(choosedList.get(i));
                        // Paths that no longer exist are skipped without counting as failures,
                        // though they still count in totalCount.
                        if (!file.exists()) continue;
                        if (!file.delete())
                            failNames.add(file.getName());
                        // A media scan is requested for every existing path, even when the delete
                        // failed.
                        AndroidUtil.scanFileAsync(StreamArtApplication.getContext(), file.getPath());
                    }// end for
                    //如果删除文件失败数与删除总数一致
                    int failCount = failNames.size();
                    // Toast choice, for example: one path chosen and it failed gives the
                    // single-file message; three chosen with two failures gives the plural message
                    // with 2; no failures gives the success message.
                    if (totalCount == 1 && failCount == 1) {
                        showToastDelay(getString(R.string.album_delete_file_failed), 500);
                    } else if (failCount > 0) {
                        String tip = mContext.getResources().getQuantityString(R.plurals.album_delete_failed, failCount, failCount);
                        showToastDelay(tip, 500);
                    } else
                        showToastDelay(getString(R.string.album_delete_success), 500);
                    // Posted whether or not any delete failed, so the screen reloads in every
                    // case.
                    mHandler.sendEmptyMessage(MSG_DELETE_SUCCESS);
                }

                @Override
                public void OnCancle() {

                }
            });

            deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dropping the reference makes the next delete create a new dialog with new
                    // listeners.
                    if (deleteDialog != null)
                        deleteDialog.dimiss();
                    deleteDialog = null;
                }
            });
        }

        // The full-screen flag is re-read from the activity on every show, so it follows the
        // current orientation or mode.
        deleteDialog.setFull(mContext.isFull());
        deleteDialog.show(null);
    }

    /**
     * Returns the index of the first item whose path equals the bean's path. A null list gives 0,
     * and no match gives the list size; for example, 3 items with no match returns 3.
     */
    public int getPosition(ArrayList<AlbumBean> datalist, AlbumBean bean) {
        if (datalist == null) return 0;
        int size = datalist.size();
        for (int i = 0; i < size; i++) {
            LogUtil.d(datalist.get(i).getPath() + "====>" + bean.getPath());
            if (datalist.get(i).getPath().equals(bean.getPath())) {
                return i;
            }
        }
        return datalist.size();
    }

    /**
     * 分享单一文件
     *
     * @param bean 文件数据
     */
    public void shareSingle(AlbumBean bean) {
        Uri fileUri = AndroidUtil.getUriForFile(mContext, Constants.FILE_PROVIDER, new File(bean.getPath()));
        Intent in = new Intent();
        in.setAction(Intent.ACTION_SEND);
        in.putExtra(Intent.EXTRA_STREAM, fileUri);
        in.setType(MediaFile.isVideoFileType(bean.getPath()) ? "video/*" : "image/*");
        // 打开分享页面
        startShareActivity(in);
    }

    /**
     * 分享传入列表的图片
     *
     * @param pathList 需要分享的图片列表
     */
    public void shareMultipleImage(final ArrayList<String> pathList) {
        if (pathList == null) return;
        if (pathList.size() == 1) {
            AlbumBean bean = new AlbumBean(pathList.get(0), MediaFile.isImageFileType(pathList.get(0)) ? 0 : 1, 0);
            shareSingle(bean);
            return;
        }
        ArrayList<Uri> imageUris = new ArrayList<>();
        for (int i = 0; i < pathList.size(); i++) {
            Uri fileUri = AndroidUtil.getUriForFile(mContext, Constants.FILE_PROVIDER, new File(pathList.get(i)));
            imageUris.add(fileUri);
        }
        Intent in = new Intent();
        in.setAction(Intent.ACTION_SEND_MULTIPLE);
        in.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        in.setType("image/*");
        // 打开分享页面
        startShareActivity(in);
    }

    private void startShareActivity(Intent it) {
        try {
            // MSG_SHARE_SUCCESS is posted once the chooser has been started, not after the user
            // finishes sharing. If startActivity throws, the error is only logged and no message
            // is sent.
            mContext.startActivity(Intent.createChooser(it, ""));
            if (mHandler != null) mHandler.sendEmptyMessage(MSG_SHARE_SUCCESS);
        } catch (Exception e) {
            LogUtil.e("Exception:" + e.getMessage());
        }
    }

    /**
     * 正在显示时重新加载删除窗口
     */
    public void reloadDeleteDialog() {
        // Only a dialog that is currently showing is dismissed and shown again; a hidden or absent
        // one is left alone.
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dimiss();
            deleteDialog.show("");
        }
    }

    /**
     * 隐藏删除窗口
     */
    public void hideDeleteDialog() {
        if (deleteDialog != null) deleteDialog.dimiss();
    }

    /**
     * 重新加载已有的列表
     */
    public void refreshData() {
        // Only lists that were already created are rebuilt. Each is cleared first because the
        // getters return a non-empty list without rescanning.
        if (allData != null) {
            allData.clear();
            getAllData();
        }
        if (videoData != null) {
            videoData.clear();
            getVideoData();
        }

        if (photoData != null) {
            photoData.clear();
            getPhotoData();
        }
    }
    // ----------------------------------------------------------------------------------------//
    // Setting section
    // ----------------------------------------------------------------------------------------//

    /**
     * 显示前往设置授权的提示窗口
     *
     * @param title   标题
     * @param msg     信息
     * @param flagKey 标识key
     */
    public void showSettingWarn(String title, String msg, String flagKey) {
        // flagKey identifies this hint dialog; the cancel and settings labels are set as its no
        // and yes buttons.
        HintDialogBean bean = new HintDialogBean(flagKey, title, msg);
        bean.setNo(getString(R.string.cancel));
        bean.setYes(getString(R.string.setting));
        showHintDialog(bean);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the delete dialog so it is not kept past the activity's lifetime.
        if (deleteDialog != null) {
            deleteDialog.onDestroy();
            deleteDialog = null;
        }
    }

}// end BizAlbum
