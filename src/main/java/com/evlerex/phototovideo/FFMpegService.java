/*
 * Runs an ffmpeg argument array through the libffmpeg FFmpeg wrapper and publishes progress as a
 * percentage in a LiveData. onStartCommand reads the command, the video length in seconds, the
 * name and the destination from the intent, loads the binary and starts the run. onProgress turns
 * ffmpeg's time= value into a share of that length, and onFinish may post a notification and
 * always sets 100. Clients bind through LocalBinder and read getPercentage. This should be read
 * after onStartCommand, because onStartCommand replaces the LiveData.
 */
package com.evlerex.phototovideo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.github.kohiyadav.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.kohiyadav.libffmpeg.FFmpeg;
import com.github.kohiyadav.libffmpeg.LoadBinaryResponseHandler;
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.kohiyadav.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FFMpegService extends Service {
    /**
     * Percentage of the run: 1 at start, parsed progress while it runs, and 100 at the end or when
     * a run is refused.
     */
    public MutableLiveData<Integer> value;
    /**
     * Video length in seconds. When the extra is missing it is 0, time/duration becomes float
     * infinity, and the int cast gives Integer.MAX_VALUE.
     */
    int duration;
    private String destination;
    private String video_name;
    FFmpeg fFmpeg;
    String[] command;
    /**
     * Set by registerClient; the cast throws ClassCastException for an activity that does not
     * implement Callbacks.
     */
    Callbacks activity;
    IBinder mybinder=new LocalBinder();
    private NotificationManagerCompat notificationManager;

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        value = new MutableLiveData<>();
        // Starting at 1 lets onFinish tell a run that never reported progress (still 1) from one
        // that did.
        value.setValue(1);
        if(intent!=null){
            notificationManager = NotificationManagerCompat.from(this);
            duration=intent.getIntExtra("duration",0);
            command = intent.getStringArrayExtra("command");
            video_name=intent.getStringExtra("video_name");
            destination=intent.getStringExtra("destination");
            // fFmpeg already exists from onCreate, so this reuses that instance and loads the
            // binary again.
            loadFFMpegBinary();
            try {
                 execFFMpegCommand();
            } catch (Exception e) {
                e.printStackTrace();
                // A refused run ends at once, so the client is not left at 1.
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
                value.setValue(100);
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
        }
        // The default return of Service asks the system to restart the service. A restart can
        // arrive with a null intent, which ends in the else branch above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * execute throws FFmpegCommandAlreadyRunningException while another command is running;
     * onStartCommand catches it.
     */
    private void execFFMpegCommand() throws FFmpegCommandAlreadyRunningException {
        fFmpeg.execute(command, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
            }

            @Override
            public void onFailure(String s) {
                super.onFailure(s);
            }

            @Override
            public void onProgress(String s) {
                // Parses ffmpeg's status line, e.g. "time=00:01:23.45 bitrate=..." gives 0*3600 +
                // 1*60 + 23.45 = 83.45 s. With duration 100 that reports 83. A time not in that
                // form, such as time=N/A, is skipped.
                if (s.matches(".*time=-?\\d+:\\d+:\\d.*")) {
                    String[] afterTime = s.split("time=");
                    String[] hms = afterTime[1].split(":");
                    int h = Integer.parseInt(hms[0]);
                    int m = Integer.parseInt(hms[1]);
                    float se = Float.parseFloat(hms[2].split(" ")[0]);
                    float time = h * 3600 + m * 60 + se;
                    float result=time/duration;
                    int progress = (int) (result * 100);
                    value.setValue(progress);
                }
            }
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFinish() {

                // A notification is posted only once progress has reached 3. This is a share of
                // the run, not success, so a run that fails after 3 percent still notifies.
                if(value.getValue()>=3)
                {
                    notifyThis();
                }
                value.setValue(100);
            }
        });
    }

    /**
     * value is created here so getPercentage is not null before a start arrives.
     */
    public void onCreate() {
        super.onCreate();
        loadFFMpegBinary();
        value = new MutableLiveData<>();
    }

    private void loadFFMpegBinary() {
        // getInstance is called only once and the result is kept in fFmpeg.
        if (fFmpeg == null) {
            fFmpeg = FFmpeg.getInstance(this);
        }
        try {
            // Both load callbacks only call super, and an unsupported device is only logged, so
            // execution is attempted either way.
            fFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    super.onFailure();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();

        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mybinder;
    }

    public void registerClient(Activity activity) {
        // Keeps the bound activity as the Callbacks target.
        this.activity=(Callbacks)activity;
    }


    public interface Callbacks{
        public void updateClient(float data);
    }

    public class LocalBinder extends Binder {
        public FFMpegService getserviceInstance()
        {
            return FFMpegService.this;
        }
    }

    /**
     * Returns the current LiveData; a new one replaces it at each onStartCommand.
     */
    public MutableLiveData<Integer> getPercentage()
    {
        return value;
    }

    /**
     * Scans the video so media apps can list it, then posts notification id 1, so each new one
     * replaces the last. Tapping the notification or its Show action opens Video_list.
     */
    public void notifyThis()
    {
        scanFile(destination);
        String msg= video_name;
        // Character.toChars turns a code point above 0xFFFF into a surrogate pair, which String
        // joins to the title as one character.
        String title="Video is ready to share !"+new String(Character.toChars(0x1f648));
        Intent resultIntent = new Intent(this, Video_list.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        Intent showResultIntent = new Intent(this, BroadcastReceiver.class);
        showResultIntent.putExtra("msg",msg);

        PendingIntent showResultPendingIntent = PendingIntent.getBroadcast(this, 0, showResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeicon= BitmapFactory.decodeResource(getResources(), R.drawable.main_icon);

        // On API 26 and later the notification is shown only if a channel with this id is
        // registered, so it is registered first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On later calls, creating a channel whose id already exists leaves its importance
            // unchanged, so doing it on each notification is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("PhototoVideo", "PhototoVideo", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification=new NotificationCompat.Builder(this, "PhototoVideo")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeicon)
                .setContentTitle(title)
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(resultPendingIntent)
                .addAction(R.mipmap.ic_launcher, "Show", resultPendingIntent)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .build();

        // notificationManager is set in onStartCommand before the run starts, so it is set
        // whenever onFinish reaches this point.
        notificationManager.notify(1, notification);

    }
    private void scanFile(String path) {

        // The scan completion callback does nothing; the scan result is not used.
        MediaScannerConnection.scanFile(FFMpegService.this,
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }

                });
    }
}
