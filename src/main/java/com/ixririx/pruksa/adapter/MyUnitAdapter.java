/*
 * Binds resident records, which are maps keyed Photo, Sex, Name, UnitRelationship and Status, into
 * list rows. getView reuses rows through a holder. It tags each photo with its position and
 * records that row's progress bar at the same index, so the shared image listener, which receives
 * only the ImageView, can read the tag back and toggle the right bar. A non-empty Photo URL is
 * loaded asynchronously, while an empty one cancels any pending load and shows a default picture
 * chosen by Sex. Any exception while binding is logged and the row is returned as far as it got.
 */
package com.ixririx.pruksa.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyUnitAdapter extends SimpleAdapter {
    private Context context;

    /**
     * Holds the list passed to the superclass; the constructor casts it, so callers must pass an
     * ArrayList of HashMap<String, String> or construction fails with ClassCastException.
     */
    private ArrayList<HashMap<String, String>> residents = new ArrayList<>();
    public LayoutInflater inflater = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Indexed by row position. Positions never bound hold null, and because rows are recycled,
     * several indexes can point at the same bar.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();

    public MyUnitAdapter(Context context,
                         List<? extends Map<String, ?>> data,
                         int resource,
                         String[] from,
                         int[] to) {
        super(context, data, resource, from, to);

        this.context = context;
        this.residents = (ArrayList<HashMap<String, String>>) data;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shared by every row. Each callback unboxes the position from the view's tag and looks up the
     * bar, so getView must set the tag and register the bar before it calls displayImage.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            final ImageView photo = (ImageView) view;
            int position = (int) photo.getTag();
            ProgressBar pb = progressBars.get(position);

            photo.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            final ImageView photo = (ImageView) view;
            int position = (int) photo.getTag();

            ProgressBar pb = progressBars.get(position);

            // While loading, the bar takes the photo's place.
            photo.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            final ImageView photo = (ImageView) view;
            int position = (int) photo.getTag();

            String photoUrl = ((HashMap<String, String>) getItem(position)).get("Photo");

            photo.setImageBitmap(loadedImage);

            ProgressBar pb = progressBars.get(position);
            photo.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Failure and cancellation both bring the photo back and hide the bar, leaving
            // whatever image the view already held.
            final ImageView photo = (ImageView) view;
            int position = (int) photo.getTag();

            ProgressBar pb = progressBars.get(position);
            photo.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder holder = null;
        HashMap<String, String> resident;
        String photoUrl;
        String sex;
        String strName;
        String relationship;
        String status;

        try {
            if (v == null) {
                v = inflater.inflate(R.layout.list_my_unit_resident_item, null);

                holder = new ViewHolder();
                holder.photo = (ImageView) v.findViewById(R.id.img_photo);
                holder.photoProgress = (ProgressBar) v.findViewById(R.id.pb_photo);
                holder.name = (TextView) v.findViewById(R.id.tv_name);
                holder.relationship = (TextView) v.findViewById(R.id.tv_relationship);
                holder.status = (TextView) v.findViewById(R.id.tv_status);

                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Every bound row tags its photo with the position and records its bar at that
            // index, which keeps list index equal to position.
            holder.photo.setTag(position);
            registerProgressBar(position, holder.photoProgress);

            resident = (HashMap<String, String>) getItem(position);

            photoUrl = resident.get("Photo");
            sex = resident.get("Sex");
            strName = resident.get("Name");
            relationship = resident.get("UnitRelationship");
            status = resident.get("Status");

            if (photoUrl.equals("")) {
                // Stops a load still running for this recycled ImageView, so an image fetched for
                // an earlier row cannot replace the default picture shown here.
                imageLoader.cancelDisplayTask(holder.photo);
                holder.photo.setVisibility(View.VISIBLE);
                holder.photoProgress.setVisibility(View.GONE);
                // Only F gives the female default; M and any other value give the male one.
                if (sex.equals("M"))
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
                else if (sex.equals("F"))
                    holder.photo.setImageResource(R.drawable.default_photo_female_user);
                else
                    holder.photo.setImageResource(R.drawable.default_photo_male_user);
            } else
                imageLoader.displayImage(photoUrl, holder.photo, imageListener);

            // Status P shows the marker. INVISIBLE rather than GONE keeps its space, so the row
            // layout does not shift.
            if (status.equalsIgnoreCase("P")){
                holder.status.setVisibility(View.VISIBLE);
            }else{
                holder.status.setVisibility(View.INVISIBLE);
            }

            holder.name.setText(strName);

            // Matching ignores case, so tenant's family maps to txt_tenant_family. Unknown values
            // become an empty string, which also clears text left over from a recycled row.
            if (relationship.equalsIgnoreCase("Owner"))
                relationship = context.getResources().getString(R.string.txt_owner);
            else if (relationship.equalsIgnoreCase("Family"))
                relationship = context.getResources().getString(R.string.txt_family);
            else if (relationship.equalsIgnoreCase("Friend"))
                relationship = context.getResources().getString(R.string.txt_friend);
            else if (relationship.equalsIgnoreCase("Tenant"))
                relationship = context.getResources().getString(R.string.txt_tenant);
            else if(relationship.equalsIgnoreCase("Master Tenant"))
                relationship = context.getResources().getString(R.string.txt_master_tenant);
            else if(relationship.equalsIgnoreCase("Tenant's Family"))
                relationship = context.getResources().getString(R.string.txt_tenant_family);
            else if(relationship.equalsIgnoreCase("Tenant's Friend"))
                relationship = context.getResources().getString(R.string.txt_tenant_friend);
            else if(relationship.equalsIgnoreCase("Maid"))
                relationship = context.getResources().getString(R.string.txt_maid);
            else
                relationship = "";

            holder.relationship.setText(relationship);

        } catch (Exception e) {
            // A null value from the map lands here, and the row is returned with only the steps
            // done before the failure applied.
            Log.d("Robin", "Error :" + e.getMessage());
        }
        return v;
    }

    /**
     * Pads with nulls until the index exists: with size 2 and position 5, four nulls are added,
     * taking the size to 6, then index 5 gets the bar.
     */
    private void registerProgressBar(int position, ProgressBar bar) {
        while (progressBars.size() <= position)
            progressBars.add(null);
        progressBars.set(position, bar);
    }

    private class ViewHolder {
        ImageView photo;
        ProgressBar photoProgress;
        TextView name;
        TextView relationship;
        TextView status;
    }
}
