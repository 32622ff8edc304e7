package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.pruksa.R;
import com.ixririx.pruksa.merchant_getset.Categoriesgetset;
import com.ixririx.pruksa.utils.CommonUtilities;

import java.util.ArrayList;

/**
 * The merchant categories, one cell each with the category image and name. Taps are handled by
 * the caller's RecyclerTouchListener.
 */
public class AdapterCategoryGrid extends RecyclerView.Adapter<AdapterCategoryGrid.ViewHolder> {

    private Context context;
    private ArrayList<Categoriesgetset> categories;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public AdapterCategoryGrid(Context context, ArrayList<Categoriesgetset> categories) {
        this.context = context;
        this.categories = categories;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.img_category);
            name = (TextView) itemView.findViewById(R.id.tv_category_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cell_category_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Categoriesgetset category = categories.get(position);
        holder.name.setText(category.getName());
        // Category images sit under the merchant server's image path, as ActivityCategoryStore
        // loads them.
        String imageUrl = CommonUtilities.merchantBaseUrl + "/" + context.getString(R.string.image_path) + category.getImage();
        imageLoader.displayImage(imageUrl, holder.image);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
