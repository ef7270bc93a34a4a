/*
 * Launches the conversion service with this screen's extras, binds to it, and mirrors its progress
 * LiveData onto a bar and a percent label. Using both startService and bindService keeps the
 * service started after this activity unbinds in onDestroy.
 */
package com.evlerex.phototovideo;

import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Starts FFMpegService with the extras from Convert_now (video_name, duration in seconds, command,
 * destination), binds to it and shows its percent done. At 100 it opens Video_list.
 */
public class Process extends AppCompatActivity implements FFMpegService.Callbacks
{
    ProgressBar progressBar;
    TextView txt_percent;
    FFMpegService myService;

    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only when the service hands back its own local binder in this
            // process.
            myService=((FFMpegService.LocalBinder)iBinder).getserviceInstance();
            myService.registerClient(Process.this);
            // The service replaces its LiveData in onStartCommand, which runs before this
            // connection is made, so this observes the current job.
            myService.getPercentage().observe(Process.this, new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable Integer percent) {
                    // The boxed Integer is unboxed and widened to float for updateClient.
                    updateClient(percent);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        txt_percent=(TextView)findViewById(R.id.txt_percent);

        Intent intent=new Intent(getApplicationContext(),FFMpegService.class);
        // Copies every extra of the launching intent onto the service intent.
        intent.putExtras(getIntent());
        startService(intent);
        bindService(intent,serviceConnection,BIND_AUTO_CREATE);
    }

    @Override
    public void updateClient(float data) {
        // The cast truncates, so 42.7 shows as 42 on both bar and label.
        progressBar.setProgress((int)data);
        txt_percent.setText((int)data+" %");
        // Fires only when the value equals exactly 100; finish then leads to onDestroy, which
        // unbinds.
        if(data==100) {
            Intent intent=new Intent(getApplicationContext(),Video_list.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
