/*
 * Robolectric tests of the screens and of the Data preferences that carry choices between them. A
 * content provider under the media authority answers picked-image lookups and song queries, and
 * open registers it before building each Convert_now. The tests cover the launcher path to Home,
 * picking photos, the seconds buttons, create and its refusals, photo rotation, numbered output
 * files, the back paths that clear choices, and the song filter.
 */
package com.evlerex.phototovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The device's MediaStore: a picked image's path, and a table of songs that queries run on. */
    public static class Media extends ContentProvider {
        private final SQLiteDatabase songs = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            songs.execSQL("CREATE TABLE audio (title TEXT, _data TEXT, duration INTEGER)");
            // Durations are in milliseconds: 60000, 5000 and 12000.
            songs.execSQL("INSERT INTO audio VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", new Object[]{"Long",
                    "/long.mp3", 60000, "Short", "/short.mp3", 5000, "Exact", "/exact.mp3", 12000});
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With duration>=? and the argument 12000, SQLite compares the text as a number
            // against the INTEGER column. So Long and Exact match and Short does not.
            if (uri.getPath().contains("/audio/")) return songs.query("audio", projection, selection, args, null, null, order);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getLastPathSegment().equals("gone")) cursor.addRow(new Object[]{"/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences data = app.getSharedPreferences("Data", Context.MODE_PRIVATE);
    /**
     * The folder where Convert_now writes the numbered photos Img_1.jpg, Img_2.jpg and so on.
     */
    private final File images = new File(Environment.getExternalStorageDirectory(),
            app.getString(R.string.folder_name) + "/" + app.getString(R.string.subfolder2));

    private Convert_now open(Intent intent) {
        Robolectric.setupContentProvider(Media.class, "media");
        return Robolectric.buildActivity(Convert_now.class, intent).setup().get();
    }

    /** A photo of 40 x 20 pixels whose EXIF tag gives that orientation. */
    private String photo(String name, int orientation) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    /**
     * Seeds the photos as JSON and the song path, presses create and waits. Returns the intent
     * Convert_now started, or null when it started none.
     */
    private Intent create(String songPath, String... photos) throws Exception {
        data.edit().putString("myimages", new Gson().toJson(photos)).putString("song_path", songPath).commit();
        Convert_now activity = open(null);
        activity.findViewById(R.id.txt_create).performClick();
        // Right after the click nothing has finished yet, which shows the work left the main
        // thread.
        assertFalse("photos are written off the main thread", activity.isFinishing());
        // Ends when Convert_now finishes after starting Process, or once its dialog is not
        // showing, which is how the refused cases end.
        MakingTest.idleUntil(() -> activity.isFinishing() || !activity.dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theLauncherOpensHomeWhoseButtonsOpenConvertNowAndVideoList() throws Exception {
        // Finds the launcher activity through the package manager, so the test checks the manifest
        // rather than naming Home.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Activity home = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        home.findViewById(R.id.btn_videos).performClick();
        assertEquals(Video_list.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_create).performClick();
        Convert_now convert = open(shadowOf(home).getNextStartedActivity());
        // Child 1 of the banner frame is the AdView that Convert_now adds.
        assertTrue(((FrameLayout) convert.findViewById(R.id.banner0)).getChildAt(1) instanceof AdView);
    }

    @Test
    public void twoPicksFillTheGridAndAreSaved() {
        Convert_now activity = open(null);
        // The gone pick resolves to no row and adds nothing, so two of the three picks land in the
        // grid.
        for (String picked : new String[]{"1", "gone", "2"}) {
            activity.findViewById(R.id.img_add).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/" + picked)));
        }
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("[\"/DCIM/1.jpg\",\"/DCIM/2.jpg\"]", data.getString("myimages", null));
    }

    @Test
    public void secondsStayBetweenOneAndFiveAndAreSaved() {
        Convert_now activity = open(null);
        // Five presses each way reach both bounds from any start in 1 to 5, so the extra presses
        // test the clamping.
        for (int i = 0; i < 5; i++) activity.findViewById(R.id.img_plus).performClick();
        assertEquals(5, data.getInt("second", 0));
        for (int i = 0; i < 5; i++) activity.findViewById(R.id.img_minus).performClick();
        assertEquals("1", ((TextView) activity.findViewById(R.id.txt_second)).getText().toString());
        assertEquals(1, data.getInt("second", 0));
    }

    @Test
    public void createAsksForASongThenWritesUprightPhotosOnlyAndStartsProcess() throws Exception {
        String wide = photo("wide.jpg", ExifInterface.ORIENTATION_NORMAL);
        // With no song, create starts nothing and only shows a toast.
        assertNull(create(null, wide));
        assertEquals("Please Select song", ShadowToast.getTextOfLatestToast());
        // Makes decoding unreadable data return null, so /missing.jpg is refused.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(create("/song.mp3", "/missing.jpg"));
        assertEquals("Could not use /missing.jpg", ShadowToast.getTextOfLatestToast());

        // A three-photo run comes first, so Img_3.jpg exists before the two-photo run.
        create("/song.mp3", wide, wide, wide);
        assertTrue(new File(images, "Img_3.jpg").exists());
        Intent process = create("/song.mp3", wide, photo("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90));
        // The two-photo run removes the third file left by the longer run, so the numbered input
        // stops at Img_2.
        assertFalse("a photo of the longer run stays", new File(images, "Img_3.jpg").exists());
        // Numbering starts at 1 and follows pick order; the normal photo keeps its width of 40
        // pixels.
        assertEquals(40, BitmapFactory.decodeFile(images + "/Img_1.jpg").getWidth());
        Bitmap upright = BitmapFactory.decodeFile(images + "/Img_2.jpg");
        // The ORIENTATION_ROTATE_90 photo is written turned: 20 wide and 40 high.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        assertEquals(Process.class.getName(), process.getComponent().getClassName());
        List<String> command = Arrays.asList(process.getStringArrayExtra("command"));
        // The input pattern after -i matches the numbered names in the images folder.
        assertEquals(images + "/Img_%d.jpg", command.get(command.indexOf("-i") + 1));
        // A started job clears every saved choice.
        assertTrue(data.getAll().isEmpty());
    }

    @Test
    public void backAndTheBackKeyClearTheChoicesAndOpenHome() {
        for (boolean key : new boolean[]{false, true}) {
            data.edit().putString("song_name", "Song").putInt("second", 3).commit();
            Convert_now activity = open(null);
            if (key) activity.onBackPressed(); else activity.findViewById(R.id.back).performClick();
            assertTrue(data.getAll().isEmpty());
            assertEquals(Home.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void songListShowsSongsAsLongAsTheVideoAndATapGivesConvertNowTheChoice() {
        // 4 photos of 3 seconds: a video of 12000 ms.
        data.edit().putString("myimages", new Gson().toJson(new String[]{"1", "2", "3", "4"})).putInt("second", 3).commit();
        Convert_now convert = open(null);
        convert.findViewById(R.id.select_song).performClick();
        Song_list songs = Robolectric.buildActivity(Song_list.class, shadowOf(convert).getNextStartedActivity()).setup().get();
        ListView list = songs.findViewById(R.id.song_list);
        // Of 60000, 5000 and 12000 ms, only the two of at least 12000 ms are listed.
        assertEquals(2, list.getCount());
        assertEquals("Exact", list.getItemAtPosition(1));

        // Tapping Exact saves its title and path and starts Convert_now.
        shadowOf(list).performItemClick(1);
        assertEquals("/exact.mp3", data.getString("song_path", null));
        Convert_now reopened = open(shadowOf(songs).getNextStartedActivity());
        assertEquals("Exact", ((TextView) reopened.findViewById(R.id.txt_songname)).getText().toString());
    }
}
