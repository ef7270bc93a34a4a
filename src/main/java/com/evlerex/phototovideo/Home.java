package com.evlerex.phototovideo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Start screen: opens Convert_now to make a video, or Video_list to see the videos made so far.
 * Convert_now opens a new Home when it is left, so this one finishes when it opens Convert_now.
 */
public class Home extends AppCompatActivity implements View.OnClickListener
{
    Button btn_create,btn_videos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        btn_create=(Button)findViewById(R.id.btn_create);
        btn_videos=(Button)findViewById(R.id.btn_videos);
        btn_create.setOnClickListener(this);
        btn_videos.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_create:
                Intent intent=new Intent(getApplicationContext(),Convert_now.class);
                startActivity(intent);
                finish();
                break;

            case R.id.btn_videos:
                Intent intent1=new Intent(getApplicationContext(),Video_list.class);
                startActivity(intent1);
                break;
        }
    }
}
