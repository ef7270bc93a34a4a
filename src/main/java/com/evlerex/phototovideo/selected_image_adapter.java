/*
 * Feeds Convert_now's grid of picked photos. The adapter holds a list of file paths and inflates
 * one cell per path; on bind, it decodes that file at reduced size into the cell's image.
 */
package com.evlerex.phototovideo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid cells of Convert_now: each shows the picked photo at that file path, scaled down.
 */
public class selected_image_adapter extends RecyclerView.Adapter<selected_image_adapter.MyViewHolder>
{
    private Context context;
    private ArrayList<String> images;

    public selected_image_adapter(Context context, ArrayList<String> images) {
        this.context=context;
        // Keeps the caller's list itself; changes to it show only after updateData or another
        // notify call.
        this.images=images;
    }

    public void updateData(ArrayList<String> images) {
        this.images=images;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.selected_image_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        BitmapFactory.Options options=new BitmapFactory.Options();
        // Decodes every fourth pixel on each side: a 4000 x 3000 photo becomes 1000 x 750, a
        // sixteenth of the memory.
        options.inSampleSize=4;
        // An unreadable path decodes to null, which leaves the cell blank.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(images.get(position),options));
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;

        MyViewHolder(View view) {
            super(view);
            image=(ImageView)view.findViewById(R.id.image);
        }
    }
}
