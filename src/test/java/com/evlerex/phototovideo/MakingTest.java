/*
 * End-to-end tests that run the machine's ffmpeg program under Robolectric. The first builds tiny
 * inputs with ffmpeg, seeds the Data preferences and presses create. It then plays the system's
 * part for Process and FFMpegService and checks the video file, the final percent, Video_list and
 * the single notification. The second runs the service alone with commands of known length to
 * check how ffmpeg's time becomes percents and when a notification is posted.
 */
package com.evlerex.phototovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MakingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Writes a lavfi source into the files directory and fails the test on a nonzero exit.
     * -frames:v 1 keeps a colour source to one frame, while sine stops at its own duration.
     */
    private void ffmpeg(String input, String output) throws Exception {
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", input, "-frames:v", "1",
                new File(app.getFilesDir(), output).getPath()).inheritIO().start().waitFor());
    }

    /** Idles the main looper, which ffmpeg's output is handed to, until done or a minute has passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 50 ms, so 60 s. On timeout it returns quietly, and the assertions
        // that follow report the failure.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs what worker threads have posted to the main thread since the last round.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void createMakesTheVideoThenNotifiesAndListsIt() throws Exception {
        ffmpeg("color=c=red:s=64x48", "a.jpg");
        ffmpeg("color=c=blue:s=64x48", "b.jpg");
        ffmpeg("sine=duration=3", "song.wav");
        // Two photos at one second each make a 2 s video, shorter than the 3 s song. The images
        // are stored as a JSON array of paths.
        app.getSharedPreferences("Data", 0).edit().putInt("second", 1).putString("song_path", app.getFilesDir() + "/song.wav")
                .putString("myimages", new Gson().toJson(new String[]{app.getFilesDir() + "/a.jpg", app.getFilesDir() + "/b.jpg"})).commit();
        Convert_now convert = Robolectric.buildActivity(Convert_now.class).setup().get();
        convert.findViewById(R.id.txt_create).performClick();
        // Convert_now finishes after starting Process; that intent is read next.
        idleUntil(convert::isFinishing);
        Intent made = shadowOf(convert).getNextStartedActivity();

        // The system's part: it creates the service, starts it with Process's intent, then binds it.
        FFMpegService service = Robolectric.buildService(FFMpegService.class).create().get();
        // Set before Process is created, so its bindService is answered with this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FFMpegService.class), service.onBind(null));
        ActivityController<Process> process = Robolectric.buildActivity(Process.class, made).create();
        // The job reaches the service before the activity is resumed and the looper idled. So the
        // LiveData that Process observes on connecting belongs to this job.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        process.start().resume().visible();
        idleUntil(() -> process.get().isFinishing());

        // The destination extra names the output file that ffmpeg wrote.
        File video = new File(made.getStringExtra("destination"));
        assertTrue(video.length() > 0);
        assertEquals("100 %", ((TextView) process.get().findViewById(R.id.txt_percent)).getText().toString());
        Video_list list = Robolectric.buildActivity(Video_list.class, shadowOf(process.get()).getNextStartedActivity()).setup().get();
        assertEquals(video.getName(), ((ListView) list.findViewById(R.id.video_list)).getItemAtPosition(0));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("PhototoVideo", posted.get(0).getChannelId());
        assertNotNull(notifications.getNotificationChannel("PhototoVideo"));
    }

    /** The percents that a job of 100 s shows while ffmpeg reads that many seconds of silence titled time=N/A. */
    private List<Integer> percentsOfARunOf(String seconds) throws InterruptedException {
        FFMpegService service = Robolectric.buildService(FFMpegService.class, new Intent().putExtra("duration", 100)
                .putExtra("command", new String[]{"-f", "lavfi", "-i", "anullsrc", "-t", seconds, "-metadata", "title=time=N/A", "-f", "null", "-"}))
                .create().startCommand(0, 1).get();
        List<Integer> percents = new ArrayList<>();
        // observeForever needs no lifecycle owner and first delivers the current value.
        service.getPercentage().observeForever(percents::add);
        idleUntil(() -> percents.contains(100));
        // Keeps only the values before the first 100.
        return percents.subList(0, percents.indexOf(100));
    }

    @Test
    public void progressIsFfmpegTimeOverTheDurationAndOnlyARunPastTwoPercentNotifies() throws Exception {
        List<Integer> percents = percentsOfARunOf("1");
        // One second of a 100 s job is 1 %, so each value before the end stays at or below 2 and
        // no notification appears.
        assertTrue(percents.toString(), percents.size() > 1 && percents.stream().allMatch(p -> p <= 2));
        assertEquals(0, shadowOf(notifications).size());

        percents = percentsOfARunOf("83.45");
        // 83.45 s of 100 s ends at 83, truncated, and this run posts the test's first
        // notification.
        assertEquals(83, (int) percents.get(percents.size() - 1));
        assertEquals(1, shadowOf(notifications).size());
    }
}
