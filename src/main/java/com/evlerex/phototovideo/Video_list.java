/*
 * Lists the finished videos. It reads the output folder on external storage and shows the names of
 * the files ending in .mp4, in the order listFiles returns them.
 */
package com.evlerex.phototovideo;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists by name the MP4 files in the folder that Convert_now writes the videos into.
 */
public class Video_list extends AppCompatActivity
{
    ListView video_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        video_list=(ListView)findViewById(R.id.video_list);

        File folder=new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name) + File.separator + getString(R.string.subfolder1));
        ArrayList<String> videos=new ArrayList<>();
        // listFiles gives null when the folder does not exist yet, which leaves the list empty.
        File[] files=folder.listFiles();
        if(files!=null) {
            for (File file : files) {
                // The match is case-sensitive, so a name ending in .MP4 is left out.
                if (file.getName().endsWith(".mp4")) {
                    videos.add(file.getName());
                }
            }
        }
        video_list.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,videos));
    }
}
