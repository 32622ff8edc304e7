/*
 * Turns a list of Storegetset into rows of the cell_store_list layout for a RecyclerView. Each
 * bind fills in the name, address and distance text, then asks the shared ImageLoader to fetch the
 * logo and photo from merchantBaseUrl + "/uploads/images/store/". Entries without a name stay in
 * the list, so positions and getItemCount still match it, but their rows collapse to zero size.
 * The adapter holds the caller's list object rather than a copy, so the caller's later changes
 * show once it calls a notify method.
 */
package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.merchant_getset.Storegetset;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.ArrayList;

/**
 * Nearby stores, one row each with the store photo, logo, name, address and distance, as the
 * favourites list shows them. An entry holding only a store id (the server's end-of-list marker)
 * takes no space. Taps are handled by the caller's RecyclerTouchListener.
 */
public class AdapterStoreList extends RecyclerView.Adapter<AdapterStoreList.ViewHolder> {

    private Context context;
    private ArrayList<Storegetset> stores;
    /**
     * One instance shared by the whole app; it must already be configured with init before
     * displayImage is called.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public AdapterStoreList(Context context, ArrayList<Storegetset> stores) {
        this.context = context;
        this.stores = stores;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView storeImage;
        ImageView storeLogo;
        TextView storeName;
        TextView storeAddress;
        TextView storeDistance;

        public ViewHolder(View itemView) {
            super(itemView);
            storeImage = (ImageView) itemView.findViewById(R.id.storeImage);
            storeLogo = (ImageView) itemView.findViewById(R.id.storeLogo);
            storeName = (TextView) itemView.findViewById(R.id.storeName);
            storeAddress = (TextView) itemView.findViewById(R.id.storeAddress);
            storeDistance = (TextView) itemView.findViewById(R.id.storeDistance);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cell_store_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Storegetset store = stores.get(position);
        // A holder is reused across positions, so hiding the view alone would keep its old size; 0
        // by 0 layout params make the row take no space at all.
        if (store.getName() == null) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            return;
        }
        // Undoes the collapse that a reused holder may carry over from an earlier placeholder
        // position.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.storeName.setText(Html.fromHtml(store.getName()));
        holder.storeAddress.setText(store.getAddress() == null ? "" : Html.fromHtml(store.getAddress()));
        // The distance is shown exactly as sent, e.g. "1.5" becomes "1.5Km".
        holder.storeDistance.setText(store.getDistance() + "Km");

        // Same image locations as the favourites list: logos under store/logo, photos under store.
        String base = CommonUtilities.merchantBaseUrl + "/uploads/images/store/";
        if (store.getStoreLogo() != null) {
            imageLoader.displayImage(base + "logo/" + store.getStoreLogo().replace(" ", "%20"), holder.storeLogo);
        } else {
            // Cancelling stops an earlier request for this reused view from filling it with
            // another store's logo after the view is cleared.
            imageLoader.cancelDisplayTask(holder.storeLogo);
            holder.storeLogo.setImageDrawable(null);
        }
        if (store.getThumbnail() != null) {
            // Spaces are encoded and brackets and quotes are dropped, e.g. ["shop front.jpg"]
            // gives shop%20front.jpg.
            String photo = store.getThumbnail().replace(" ", "%20").replace("[", "").replace("]", "").replace("\"", "");
            imageLoader.displayImage(base + photo, holder.storeImage);
        } else {
            imageLoader.cancelDisplayTask(holder.storeImage);
            holder.storeImage.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return stores.size();
    }
}
