/*
 * Supplies ViewPager pages, one inflated page per bitmap in the list, each showing its bitmap and
 * dismissing the shared dialog when tapped. instantiateItem adds the page to the container and
 * returns the page view itself as the page key. That is why isViewFromObject compares by identity
 * and destroyItem casts the key back to a View to remove it.
 */
package com.ixririx.pruksa.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixririx.pruksa.R;

import java.util.ArrayList;

/**
 * Pages of a full-screen photo preview, one per bitmap, shown in the given dialog. The caller pads
 * the list for looping; a tap on a photo closes the dialog.
 */
public class SlidingImageAdapter extends PagerAdapter {

    private ArrayList<Bitmap> images;
    private LayoutInflater inflater;
    private Dialog dialog;

    public SlidingImageAdapter(Context context, ArrayList<Bitmap> images, Dialog dialog) {
        this.images = images;
        this.dialog = dialog;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Counted from the list the adapter keeps by reference. If the caller changes that list,
        // PagerAdapter only sees the new size after notifyDataSetChanged.
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated against the container for its layout params but not attached. The addView call
        // below attaches it, and the page view itself must be returned as the key.
        View page = inflater.inflate(R.layout.sliding_image_item, container, false);
        ImageView imageView = (ImageView) page.findViewById(R.id.img_sliding);
        imageView.setImageBitmap(images.get(position));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
