/*
 * Lets the user pick a backing song that is long enough for the video. onCreate asks MediaStore
 * for audio at least as long as the duration extra and fills two parallel lists: titles, which are
 * shown, and paths kept beside them. A tap writes both values for that position to the Data
 * preferences and goes back to Convert_now. The back key also goes back to Convert_now.
 */
package com.evlerex.phototovideo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the device's songs that last at least the video's length ("duration", in milliseconds), so
 * that -shortest keeps every photo. The tapped song's title and path go to the "Data" preferences
 * and Convert_now is opened again.
 */
public class Song_list extends AppCompatActivity
{
    ListView song_list;
    SharedPreferences sharedPreferences;
    /**
     * Parallel to song_paths: index i in both lists is the same row of the query.
     */
    private ArrayList<String> song_names=new ArrayList<>();
    private ArrayList<String> song_paths=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        song_list=(ListView)findViewById(R.id.song_list);
        sharedPreferences=getApplicationContext().getSharedPreferences("Data", MODE_PRIVATE);
        // A missing extra gives 0, so every song passes the filter.
        long duration=getIntent().getLongExtra("duration",0);

        String[] projection={MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DURATION};
        // The bound string is compared with the numeric DURATION column. With a duration of 12000,
        // songs of 60000 and 12000 ms pass and one of 5000 ms does not.
        Cursor cursor=getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,projection,
                MediaStore.Audio.Media.DURATION+">=?",new String[]{String.valueOf(duration)},null);
        if(cursor!=null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the title and 1 is the file path.
                song_names.add(cursor.getString(0));
                song_paths.add(cursor.getString(1));
            }
            cursor.close();
        }
        song_list.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,song_names));
        song_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.putString("song_name",song_names.get(position));
                editor.putString("song_path",song_paths.get(position));
                // apply writes to disk later, but the new values are already visible to
                // Convert_now through the same preferences.
                editor.apply();
                open_convert_now();
            }
        });
    }

    private void open_convert_now() {
        Intent intent=new Intent(getApplicationContext(),Convert_now.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Unlike Convert_now's back, this keeps the saved choices.
        open_convert_now();
    }
}
