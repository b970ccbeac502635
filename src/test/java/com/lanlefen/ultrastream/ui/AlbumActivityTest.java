/*
 * Exercises the album screens on real files. put writes one-byte files of chosen ages into the
 * album folder; the grid opens from MainActivity or from an online box's live page; detail screens
 * are built from the intent a tapped cell starts. The helpers read what the user sees: listed
 * takes names from the AlbumAdapter data, counts scrolls to the extra bottom row, and shownPage
 * finds the pager child at the current scroll. Every tap goes through tap, so repeated taps are
 * never dropped. grantStorage must run before the album opens, or the album asks for permission
 * and lists nothing.
 */
package com.lanlefen.ultrastream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanlefen.nlib.utils.AndroidUtil;
import com.lanlefen.nlib.view.videoview.NVideoView;
import com.lanlefen.streamsdk.jni.ShadowStreamJNI;
import com.lanlefen.ultrastream.AppTestBase;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.db.bean.AlbumBean;
import com.lanlefen.ultrastream.db.dao.BoxDao;
import com.lanlefen.ultrastream.ui.activity.AlbumActivity;
import com.lanlefen.ultrastream.ui.activity.AlbumDetailActivity;
import com.lanlefen.ultrastream.ui.activity.AlbumLandActivity;
import com.lanlefen.ultrastream.ui.activity.MainActivity;
import com.lanlefen.ultrastream.ui.activity.UseDeviceActivity;
import com.lanlefen.ultrastream.ui.adapter.AlbumAdapter;
import com.lanlefen.ultrastream.ui.adapter.AlbumDetailPagerAdapter;
import com.lanlefen.ultrastream.ui.view.AlbumPhotoViewController;
import com.lanlefen.ultrastream.ui.view.AlbumVideoViewController;
import com.lanlefen.ultrastream.utils.Constants;
import com.lanlefen.ultrastream.utils.UIHelp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone album: the grid (from the main screen's title bar, or landscape from the live page), the
 * detail pager with its photo and video pages, delete and share. Files are put into the album
 * folder on Robolectric's external storage.
 */
public class AlbumActivityTest extends AppTestBase {
    /**
     * These are the two runtime permissions the album requests with code 4000; granting both lets
     * it read the folder.
     */
    private static final String[] MEDIA = {"android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO"};
    private File dir;

    @Before
    public void mountStorage() {
        // Storage is marked mounted before each test, before the folder path is resolved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(AndroidUtil.getFilePath(Constants.ALBUM));
    }

    /** A one-byte file, last written the given minutes ago. */
    private File put(String name, int minutesAgo) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // minutesAgo * 60000L is computed as a long, so 100 minutes gives 6,000,000 ms before now.
        // The grid orders files by this time, oldest first.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
        return file;
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
    }

    /** The album as the main screen's title bar opens it. */
    private AlbumActivity openFromMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's intent is read before the album is built. The await on an always-true
        // condition idles the looper once, so the first load runs.
        tap(main.findViewById(R.id.title_album_iv));
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        await("album settles", () -> true);
        return album;
    }

    /** The landscape album as the live page of an online box opens it (its album icon). */
    private AlbumActivity openFromLivePage() throws Exception {
        // The box must be online before UseDeviceActivity opens on its id.
        ShadowStreamJNI.addBox("C301171116021", "127.0.0.2", "", "Studio", "", false);
        joinWifi();
        foundOnLan("C301171116021", "127.0.0.2", "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UIHelp.goToUseDeviceActivity(host, BoxDao.getDao().getEntityBySN("C301171116021").getId(), 0, false);
        UseDeviceActivity live = Robolectric.buildActivity(UseDeviceActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        await("live page settles", () -> true);
        tap(live.findViewById(R.id.use_album_iv));
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(AlbumLandActivity.class.getName(), intent.getComponent().getClassName());
        // AlbumLandActivity is built but returned as an AlbumActivity, so the grid helpers work on
        // both.
        AlbumActivity album = Robolectric.buildActivity(AlbumLandActivity.class, intent).setup().get();
        await("album settles", () -> true);
        return album;
    }

    /** The names the grid lists, in order. */
    private static List<String> listed(AlbumActivity album) {
        // getDataSize counts only files. The adapter's item count can also include the counts row
        // at the bottom, which listed leaves out.
        AlbumAdapter adapter = (AlbumAdapter) ((RecyclerView) album.findViewById(R.id.album_gridview)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getDataSize(); i++) {
            names.add(((AlbumBean) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** Taps the cell of the named file. */
    private static void tapCell(AlbumActivity album, String name) {
        RecyclerView grid = album.findViewById(R.id.album_gridview);
        // A name that is not listed gives -1, and the view holder lookup below then fails with
        // null.
        int position = listed(album).indexOf(name);
        grid.scrollToPosition(position);
        // Idling after the scroll lays out the cell; for a cell off screen the view holder lookup
        // would return null without it.
        shadowOf(Looper.getMainLooper()).idle();
        tap(grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.album_adapter_iv));
    }

    /** SwitchButtons drop taps within 500 ms of the last accepted one: the user pauses first. */
    private static void tap(View view) {
        // Zeroing the shared timestamp makes every call count as the first tap after a pause.
        // performClick is asserted true, so a view with no click listener fails the test.
        AndroidUtil.lastTime = 0;
        assertTrue(view.performClick());
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.middle_title)).getText().toString();
    }

    private static AlbumDetailActivity openDetail(AlbumActivity album, String name) throws Exception {
        tapCell(album, name);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), intent.getComponent().getClassName());
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
        await("detail settles", () -> true);
        return detail;
    }

    /** The counts line under the grid, once the user scrolls down to it; null while hidden. */
    private static String counts(RecyclerView grid) throws Exception {
        // The counts row exists only when the adapter reports a bottom count of 1, and it is the
        // last adapter position, after every file.
        await("counts row", () -> ((AlbumAdapter) grid.getAdapter()).getBottomCount() == 1);
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView counts = grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1)
                .itemView.findViewById(R.id.album_counts_tv);
        // null means the row exists but hides its text, as it does for an empty album.
        return counts.getVisibility() == View.VISIBLE ? counts.getText().toString() : null;
    }

    /** The page the pager shows now. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A page is on screen when its left edge equals the pager's scroll offset. Before
            // layout nothing matches and null comes back, which the awaits rely on.
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void browseListsTheFolderByAgeWithFiltersAndCounts() throws Exception {
        grantStorage();
        // File ages in minutes: VID_old 100, IMG_0 to IMG_9 from 90 down to 81, VID_new 1,
        // notes.txt 0.
        put("VID_old.mp4", 100);
        for (int i = 0; i < 10; i++) {
            put("IMG_" + i + ".jpg", 90 - i);
        }
        put("VID_new.mp4", 1);
        put("notes.txt", 0);

        AlbumActivity album = openFromMain();
        List<String> all = listed(album);
        // notes.txt is the newest file yet is not listed, so 12 of the 13 files show, oldest
        // first: VID_old, then IMG_0, with VID_new last.
        assertEquals(12, all.size());
        assertEquals("VID_old.mp4", all.get(0));
        assertEquals("IMG_0.jpg", all.get(1));
        assertEquals("VID_new.mp4", all.get(11));
        // opened at the newest; the counts follow the last row
        RecyclerView grid = album.findViewById(R.id.album_gridview);
        // Position 11 is the last file, so the grid opens scrolled to the newest.
        assertEquals(11, ((GridLayoutManager) grid.getLayoutManager()).findLastCompletelyVisibleItemPosition());
        assertEquals("10 photos, 2 videos", counts(grid));

        // The photo filter keeps the ten images, and the counts line drops the videos.
        tap(album.findViewById(R.id.album_photo_sb));
        assertEquals(10, listed(album).size());
        assertEquals("10 photos", counts(grid));
        // The video filter keeps VID_old before VID_new; the all filter restores the first list
        // unchanged.
        tap(album.findViewById(R.id.album_video_sb));
        assertEquals(Arrays.asList("VID_old.mp4", "VID_new.mp4"), listed(album));
        tap(album.findViewById(R.id.album_all_sb));
        assertEquals(all, listed(album));
    }

    @Test
    public void filesAddedOrRemovedWhileOpenShowUp() throws Exception {
        grantStorage();
        File photo = put("IMG_a.jpg", 10);
        AlbumActivity album = openFromMain();
        assertEquals(Arrays.asList("IMG_a.jpg"), listed(album));

        // The grid is not reopened: the open grid must pick up the new file and the deletion on
        // its own, hence awaits rather than plain asserts.
        put("VID_b.mp4", 0);
        await("new video listed", () -> listed(album).equals(Arrays.asList("IMG_a.jpg", "VID_b.mp4")));
        assertTrue(photo.delete());
        await("photo gone", () -> listed(album).equals(Arrays.asList("VID_b.mp4")));
    }

    @Test
    public void refusedStorageAsksForTheSettings() throws Exception {
        put("IMG_a.jpg", 1);
        AlbumActivity album = openFromMain();
        // Without grantStorage the album requests MEDIA with code 4000 and lists nothing in the
        // meantime.
        ShadowActivity.PermissionsRequest request = shadowOf(album).getLastRequestedPermission();
        assertEquals(4000, request.requestCode);
        assertEquals(Arrays.asList(MEDIA), Arrays.asList(request.requestedPermissions));
        assertTrue(listed(album).isEmpty());
        // The denial is fed straight into onRequestPermissionsResult, and the album answers it
        // with a toast.
        album.onRequestPermissionsResult(4000, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Request permission write external storage denied", ShadowToast.getTextOfLatestToast());

        // On the next opening, a dialog explains the missing permission. Its Settings button opens
        // this package's details page in the system settings.
        AlbumActivity again = openFromMain();
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        View content = hint.getWindow().getDecorView();
        assertNotNull(findText(content, again.getString(R.string.no_write_external_storage_permission)));
        tap(findText(content, "Settings"));
        await("app settings", () -> {
            // peek leaves the intent in place, so the line below can still consume it and check
            // its package URI.
            Intent next = shadowOf(again).peekNextStartedActivity();
            return next != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.getAction());
        });
        assertEquals(Uri.parse("package:com.lanlefen.ultrastream"), shadowOf(again).getNextStartedActivity().getData());
    }

    @Test
    public void emptyAlbumListsNothing() throws Exception {
        grantStorage();
        AlbumActivity album = openFromMain();
        assertEquals("Album", title(album));
        assertTrue(listed(album).isEmpty());
        // An empty album still has the counts row, but its text is hidden, so counts returns null.
        assertNull(counts(album.findViewById(R.id.album_gridview)));

        // right_cancle_tv switches to selection mode. Delete and share stay disabled while nothing
        // is selected.
        tap(album.findViewById(R.id.right_cancle_tv));
        assertEquals("Select items", title(album));
        assertFalse(album.findViewById(R.id.album_delete_iv).isEnabled());
        assertFalse(album.findViewById(R.id.album_share_iv).isEnabled());
    }

    @Test
    public void photoOpensAndSwipesThroughThePhotos() throws Exception {
        grantStorage();
        put("IMG_a.jpg", 30);
        put("VID_b.mp4", 20);
        put("IMG_c.jpg", 10);
        AlbumActivity album = openFromMain();
        AlbumDetailActivity detail = openDetail(album, "IMG_a.jpg");

        assertEquals("Photo", title(detail));
        ViewPager pager = detail.findViewById(R.id.album_detail_photo_page);
        AlbumDetailPagerAdapter pages = (AlbumDetailPagerAdapter) pager.getAdapter();
        // Only the two photos become pages, and VID_b is skipped, so the page after IMG_a is
        // IMG_c.
        assertEquals(2, pages.getCount());
        assertEquals("IMG_a.jpg", pages.getItemData(pager.getCurrentItem()).getName());
        pager.setCurrentItem(1);
        await("next photo", () -> shownPage(pager) != null);
        assertEquals("IMG_c.jpg", pages.getItemData(pager.getCurrentItem()).getName());

        View page = shownPage(pager);
        assertTrue(page instanceof AlbumPhotoViewController);
        // The first tap on the photo hides the title and the action bar; a second tap brings both
        // back.
        tap(page);
        assertEquals(View.GONE, detail.findViewById(R.id.title_view).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.album_detail_action_port_ll).getVisibility());
        tap(page);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.title_view).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.album_detail_action_port_ll).getVisibility());
    }

    @Test
    public void videoPlaysPausesSeeksAndStopsOnPageChange() throws Exception {
        grantStorage();
        File first = put("VID_a.mp4", 20);
        File second = put("VID_b.mp4", 10);
        // ShadowMediaPlayer knows only the durations given here: 200000 ms for VID_a and 100000 ms
        // for VID_b.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getPath()), new ShadowMediaPlayer.MediaInfo(100000, 0));
        AlbumActivity album = openFromLivePage();
        AlbumDetailActivity detail = openDetail(album, "VID_a.mp4");
        assertEquals("Video", title(detail));

        ViewPager pager = detail.findViewById(R.id.album_detail_photo_page);
        AlbumVideoViewController page = (AlbumVideoViewController) shownPage(pager);
        NVideoView video = page.findViewById(R.id.album_nvideoview);
        // the window gives the view its surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video).getFakeSurfaceHolder();
        // The callbacks are copied before the loop, so a callback that adds or removes callbacks
        // does not disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }

        // The same button toggles between play and pause.
        tap(page.findViewById(R.id.detail_video_player_or_pause));
        await("playing", video::isPlaying);
        assertEquals(first.getPath(), video.getVideoPath());
        assertEquals(200000, video.getDuration());

        tap(page.findViewById(R.id.detail_video_player_or_pause));
        assertFalse(video.isPlaying());
        SeekBar bar = page.findViewById(R.id.album_player_seekbar);
        // The listener is called as if by the user. Progress 25 is expected to land at 50000 ms of
        // 200000, a quarter, with the time text showing 00:00:50.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
        await("seeked", () -> video.getCurrentPosition() == 50000);
        assertEquals("00:00:50", ((TextView) page.findViewById(R.id.album_player_time)).getText().toString());
        tap(page.findViewById(R.id.detail_video_player_or_pause));
        await("playing on", video::isPlaying);
        assertTrue(video.getCurrentPosition() >= 50000);

        // Moving to VID_b's page must stop the first video.
        pager.setCurrentItem(1);
        await("stopped", () -> !video.isPlaying());
        assertEquals("VID_b.mp4", ((AlbumDetailPagerAdapter) pager.getAdapter()).getItemData(pager.getCurrentItem()).getName());
    }

    @Test
    public void selectedFilesAreDeletedAndAFailureIsReported() throws Exception {
        grantStorage();
        File photo = put("IMG_a.jpg", 40);
        File video = put("VID_b.mp4", 30);
        File shown = put("IMG_c.jpg", 20);
        // a folder named like a photo: listed, but File.delete refuses it while it holds a file
        File stuck = new File(dir, "IMG_d.jpg");
        assertTrue(stuck.mkdir());
        new FileOutputStream(new File(stuck, "inner")).close();
        // Its modified time is now, so the folder sorts last, after IMG_c.
        stuck.setLastModified(System.currentTimeMillis());

        AlbumActivity album = openFromMain();
        tap(album.findViewById(R.id.right_cancle_tv));
        tapCell(album, "IMG_a.jpg");
        tapCell(album, "VID_b.mp4");
        tapCell(album, "IMG_d.jpg");
        // The title counts every selected entry, the folder included.
        assertEquals("3 items selected", title(album));
        tap(album.findViewById(R.id.album_delete_iv));
        // the back key cancels the question; asking again shows it again
        ShadowDialog.getLatestDialog().onBackPressed();
        tap(album.findViewById(R.id.album_delete_iv));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        tap(confirm.findViewById(R.id.delete_yes_tv));

        // The two files are gone and the folder remains. The grid reloads with what is left, and a
        // toast counts the one failure.
        assertFalse(photo.exists());
        assertFalse(video.exists());
        assertTrue(stuck.exists());
        await("grid reloaded", () -> listed(album).equals(Arrays.asList("IMG_c.jpg", "IMG_d.jpg")));
        await("failure reported", () -> "1 file could not be deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Album", title(album));

        // the one shown in the detail pager
        AlbumDetailActivity detail = openDetail(album, "IMG_c.jpg");
        // The detail screen has its own delete button but uses the same confirm view id.
        // Afterwards the pager drops to one page and shows IMG_d.
        tap(detail.findViewById(R.id.album_detail_delete_port_iv));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_tv));
        assertFalse(shown.exists());
        ViewPager pager = detail.findViewById(R.id.album_detail_photo_page);
        await("next photo shown", () -> pager.getAdapter().getCount() == 1);
        assertEquals("IMG_d.jpg", ((AlbumDetailPagerAdapter) pager.getAdapter()).getItemData(pager.getCurrentItem()).getName());
    }

    @Test
    public void chosenFilesAreSharedAsFileProviderUris() throws Exception {
        grantStorage();
        put("IMG_a.jpg", 20);
        put("VID_b.mp4", 10);
        AlbumActivity album = openFromMain();
        tap(album.findViewById(R.id.right_cancle_tv));
        tapCell(album, "IMG_a.jpg");
        tapCell(album, "VID_b.mp4");
        tap(album.findViewById(R.id.album_share_iv));

        // Two files go out as a single ACTION_SEND_MULTIPLE inside a chooser, with FileProvider
        // URIs under Constants.FILE_PROVIDER in EXTRA_STREAM.
        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        List<String> names = new ArrayList<>();
        for (Uri uri : uris) {
            assertEquals(Constants.FILE_PROVIDER, uri.getAuthority());
            // the app's FileProvider resolves the URI to the album file
            try (Cursor cursor = album.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                names.add(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                // A size of 1 matches the single byte put writes, so the URI resolves to the album
                // file itself.
                assertEquals(1, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
        // The URIs arrive in the order the files were selected, which here is also grid order.
        assertEquals(Arrays.asList("IMG_a.jpg", "VID_b.mp4"), names);
        // Sharing leaves selection mode, and the title returns to Album.
        await("back to browsing", () -> "Album".equals(title(album)));

        tap(album.findViewById(R.id.right_cancle_tv));
        tapCell(album, "VID_b.mp4");
        // A single file goes out as ACTION_SEND with one URI in EXTRA_STREAM rather than a list.
        tap(album.findViewById(R.id.album_share_iv));
        send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Constants.FILE_PROVIDER, uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/VID_b.mp4"));
    }
}
