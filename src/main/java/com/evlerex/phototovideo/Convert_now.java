/*
 * Lets the user collect photos, choose how many seconds each one shows (1 to 5) and pick a song,
 * then builds an ffmpeg argument array and hands it to Process. The photo list, song and seconds
 * are kept in the "Data" preferences, so the draft survives the trip to Song_list, which finishes
 * this activity. The back button, onBackPressed and create_command clear that draft. Pressing
 * create runs store_Images on a worker thread. It writes each photo, rotated by its EXIF
 * orientation, as Img_1.jpg, Img_2.jpg and so on, then posts create_command to the UI thread,
 * which points ffmpeg at that numbered sequence.
 */
package com.evlerex.phototovideo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class Convert_now extends AppCompatActivity implements View.OnClickListener
{
    ImageView back,img_add,img_plus,img_minus;
    RecyclerView recyclerView;
    /**
     * Request code that onActivityResult matches to recognise the result of the image picker.
     */
    private static int RESULT_LOAD_IMAGE = 1245;
    private String imagepath,video_name;
    private EditText txt_second;
    /**
     * Seconds each photo stays on screen; img_minus and img_plus keep it within 1 to 5 and store
     * it under "second".
     */
    private int second=2;
    CardView select_song;
    /**
     * Length in milliseconds that the video will have, sent to Song_list.
     */
    private Long duration;
    /**
     * Folder that receives the finished video; createname sets it together with video_name.
     */
    private File destination;
    private String songpath = null;
    SharedPreferences sharedPreferences;
    /**
     * File paths in the order they were picked; the same list is stored as JSON under "myimages"
     * after each addition.
     */
    private ArrayList<String> images;
    TextView txt_songname,txt_create;
    private selected_image_adapter myadapter;
    FrameLayout banner;
    TextView loading;
    ProgressDialog dialog;
    private AdView adView;
    /**
     * Folder of the numbered JPEGs; store_Images sets it and create_command reads it, so
     * create_command must run only after at least one image was written.
     */
    private File photo_file;
    private String[] command;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_now);
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        back=(ImageView)findViewById(R.id.back);
        img_add=(ImageView)findViewById(R.id.img_add);
        img_plus=(ImageView)findViewById(R.id.img_plus);
        img_minus=(ImageView)findViewById(R.id.img_minus);
        txt_second=(EditText)findViewById(R.id.txt_second);
        txt_create=(TextView)findViewById(R.id.txt_create);
        select_song=(CardView)findViewById(R.id.select_song);
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        txt_songname=(TextView)findViewById(R.id.txt_songname);
        banner=(FrameLayout)findViewById(R.id.banner0);
        loading=(TextView)findViewById(R.id.loading0);

        banner.addView(adView);
        adView.loadAd();

        back.setOnClickListener(this);
        img_add.setOnClickListener(this);
        img_plus.setOnClickListener(this);
        img_minus.setOnClickListener(this);
        txt_create.setOnClickListener(this);
        select_song.setOnClickListener(this);

        // Restores the draft: the song label falls back to "Select Song", songpath stays null
        // until a song is stored, and seconds fall back to 2.
        sharedPreferences=getApplicationContext().getSharedPreferences("Data", MODE_PRIVATE);
        txt_songname.setText(sharedPreferences.getString("song_name","Select Song"));
        songpath=sharedPreferences.getString("song_path",null);
        Gson gson = new Gson();
        String jsonText = sharedPreferences.getString("myimages", null);
        // Gson returns null when nothing is stored under myimages; the list then starts empty.
        images = gson.fromJson(jsonText, new TypeToken<ArrayList<String>>() {}.getType());
        if(images==null) images=new ArrayList<>();
        second=sharedPreferences.getInt("second",2);
        txt_second.setText(String.valueOf(second));


        // The adapter gets the same list object, and each addition is pushed to it through
        // updateData.
        myadapter =new selected_image_adapter(this,images);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(myadapter);

        // The output name and folder are fixed once for each creation of the activity.
        createname();

        // The loading text is hidden only when an ad arrives; on an error it stays visible.
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

    }




    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Drops the whole draft, exactly as onBackPressed does, before returning to Home.
                SharedPreferences.Editor editor=sharedPreferences.edit();
                editor.remove("song_name");
                editor.remove("song_path");
                editor.remove("myimages");
                editor.remove("second");
                editor.apply();
                Intent intent=new Intent(getApplicationContext(),Home.class);
                startActivity(intent);
                finish();
                break;

            case R.id.img_add:
                // The chosen image comes back in onActivityResult under RESULT_LOAD_IMAGE.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);

                i.setType("image/*");
                startActivityForResult(i, RESULT_LOAD_IMAGE);
                break;

            case R.id.img_minus:
                // Lower bound of 1 second; at 1 a press does nothing.
                if(second>1) {
                    second = second - 1;
                    txt_second.setText(String.valueOf(second));
                    SharedPreferences.Editor editor1=sharedPreferences.edit();
                    editor1.putInt("second",second);
                    editor1.apply();
                }
                break;

            case R.id.img_plus:
                // Upper bound of 5 seconds; at 5 a press does nothing.
                if(second<5) {
                    second = second + 1;
                    txt_second.setText(String.valueOf(second));
                    SharedPreferences.Editor editor2=sharedPreferences.edit();
                    editor2.putInt("second",second);
                    editor2.apply();
                }
                break;

            case R.id.select_song:
                // For example 4 photos at 3 seconds give 4*3*1000 = 12000 ms. The activity then
                // finishes, and the photos and seconds are already in preferences for when it is
                // built again.
                duration=images.size()*second*1000L;
                Intent intent1=new Intent(getApplicationContext(),Song_list.class);
                intent1.putExtra("duration",duration);
                startActivity(intent1);
                finish();
                break;

            case R.id.txt_create:
                // The dialog is created before the song check so that fail and onDestroy always
                // find it set once create has been pressed; without a song only the toast appears.
                dialog=new ProgressDialog(this);
                dialog.setMessage("Please Wait...");
                dialog.setCancelable(false);
                if(songpath==null) {
                    Toast.makeText(getApplicationContext(), "Please Select song", Toast.LENGTH_SHORT).show();
                }
                else {
                    dialog.show();
                    // Decoding and writing full-size photos takes long, so it runs off the main
                    // thread and the dialog can draw.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            store_Images();
                        }
                    }).start();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==RESULT_LOAD_IMAGE && resultCode==RESULT_OK && data!=null){
            Uri selectedImage=data.getData();
            String[] filepathcolumn={MediaStore.Images.Media.DATA};
            Cursor cursor=getContentResolver().query(selectedImage,filepathcolumn,null,null,null);
            // No row, no DATA column or no path leaves the list as it is.
            if(cursor==null) return;
            int columnIndex=cursor.getColumnIndex(filepathcolumn[0]);
            imagepath=cursor.moveToFirst() && columnIndex>=0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            if(imagepath==null) return;
            images.add(imagepath);
            myadapter.updateData(images);

            SharedPreferences.Editor editor= sharedPreferences.edit();
            Gson gson = new Gson();
            // The whole list is written again on each addition, replacing the earlier JSON.
            String jsonText = gson.toJson(images);
            editor.putString("myimages",jsonText);
            editor.apply();
        }
    }

    /**
     * Works through the images with a 1-based index so the names start at Img_1, which matches
     * -start_number 1 in the command. The first failure stops the loop, and only a full pass
     * reaches create_command.
     */
    private void store_Images() {
        // This runs off the main thread on a copy, as onDestroy clears the list.
        ArrayList<String> images = new ArrayList<>(this.images);
        Bitmap bmp;
        String filename;
        for(int i=1;i<=images.size();i++) {
            // Full decode of the photo; null when the file is missing or not an image.
            bmp = BitmapFactory.decodeFile(images.get(i - 1));
            Bitmap bitmap = null;
            Uri imageuri = Uri.parse(images.get(i-1));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(imageuri.getPath()).getAbsolutePath(), options);


            ExifInterface ei = null;
            try {
                ei = new ExifInterface(new File(imageuri.getPath()).getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            String attribute = ei == null ? null : ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag, or EXIF that could not be read, counts as normal, so no
            // rotation.
            int orientation = attribute != null ? Integer.parseInt(attribute) : ExifInterface.ORIENTATION_NORMAL;
            int rotationAngle = 0;
            // Any other orientation value, including the mirrored ones, leaves the angle at 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            // An image that cannot be decoded stops the run before any command is built.
            if (bmp == null) {
                fail(images.get(i - 1));
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // With filtering on, a rotation of 90 or 270 swaps the sides: for example a 4000x3000
            // photo becomes 3000x4000.
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            // The same path is built on each pass; mkdirs runs only when the folder is missing.
            photo_file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name) + File.separator + getString(R.string.subfolder2));
            if (!photo_file.exists()) {
                // mkdirs creates the folder_name directory too.
                photo_file.mkdirs();
            }
            // Fixed names mean each run overwrites the files of the previous run; the one after
            // the last is deleted below, so that Img_%d.jpg stops there.
            filename = "Img_" + i + ".jpg";
            File direct = new File(photo_file.getPath() + File.separator + filename);

            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 JPEG goes into memory first, and the file is written from those
                // bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                FileOutputStream fos = new FileOutputStream(direct);
                try {
                    fos.write(stream.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                fail(images.get(i - 1));
                return;
            }
            // After the last image, create_command must run on the UI thread because it starts an
            // activity and finishes this one.
            if(i==images.size())
            {
                new File(photo_file, "Img_" + (i + 1) + ".jpg").delete();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        create_command();
                    }
                });
            }
        }
    }

    /**
     * Closes the dialog and names the image that could not be used; no command is built.
     */
    private void fail(final String path) {
        // fail is called from the worker thread, so the dialog and the toast are handled on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), "Could not use " + path, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the ffmpeg arguments. "-framerate 1/second" shows each image for second seconds, so 3
     * gives 1/3 frame per second. The song is the second input, frames are scaled to 1920x1080 and
     * the output uses H.264 in yuv420p at 30 fps with AAC audio. "-shortest" ends the output with
     * the shorter input, so a longer song is cut at photos times seconds, and "-y" overwrites an
     * existing file.
     */
    private void create_command() {
        command = new String[]{"-y", "-framerate", "1/"+second,
                "-start_number", "1", "-i", photo_file.getAbsolutePath()+"/Img_%d.jpg", "-i", songpath, "-vf", "scale=1920:1080",
                "-c:v", "libx264", "-r", "30","-pix_fmt", "yuv420p", "-c:a", "aac", "-strict", "experimental","-shortest",
                destination.getAbsolutePath()+"/"+video_name};

        Intent intent=new Intent(getApplicationContext(),Process.class);
        intent.putExtra("video_name",video_name);
        // Length in seconds, unlike the milliseconds sent to Song_list: for example 4 photos at 3
        // seconds give 12.
        intent.putExtra("duration",images.size()*second);
        intent.putExtra("command",command);
        intent.putExtra("destination",destination.getAbsolutePath()+"/"+video_name);
        startActivity(intent);
        finish();
        // The draft is cleared only after Process has been started, so the next visit begins
        // empty.
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.remove("song_name");
        editor.remove("song_path");
        editor.remove("myimages");
        editor.remove("second");
        editor.apply();
    }

    private void createname() {
        // Names come out as Video_name_<ddMMyyyy_HHmm>_<0 to 119>.mp4, so two videos made in the
        // same minute can share a name one time in 120.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmm");
        String formattedDate = sdf.format(new Date());
        Random random=new Random();
        int num=random.nextInt(120);
        video_name = "Video_name_"+formattedDate+"_"+num+".mp4";
        destination = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.folder_name) + File.separator + getString(R.string.subfolder1));
        if (!destination.exists()) {
            destination.mkdirs();
        }
    }

    @Override
    protected void onDestroy() {
        // dialog is null until create has been pressed; dismissing it here keeps it from outliving
        // the window.
        if(dialog!=null)
        {
            dialog.dismiss();
        }
        if(adView!=null)
        {
            adView.destroy();
        }
        if(images!=null)
        {
            images.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.remove("song_name");
        editor.remove("song_path");
        editor.remove("myimages");
        editor.remove("second");
        editor.apply();
        Intent intent=new Intent(getApplicationContext(),Home.class);
        startActivity(intent);
        finish();
    }
}
