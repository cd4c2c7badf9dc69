package com.garveria.zueiras.adapter;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garveria.zueiras.AssetDetailActivity;
import com.garveria.zueiras.R;
import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.Asset;

import java.util.List;

import org.parceler.Parcels;

/**
 * Adapter used to populate and handle clicks on a horizontal list of assets
 */
public class HorizontalImagesAdapter extends  RecyclerView.Adapter<HorizontalImagesAdapter.ViewHolder> {

    private Context context;
    /**
     * Every element must be an Asset; onBindViewHolder casts each one.
     */
    private List items;

    public HorizontalImagesAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public HorizontalImagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.horizontal_asset_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView, this.context);
        // The adapter's context is passed because onClick casts it to Activity, so this adapter
        // must be built with an Activity.
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(HorizontalImagesAdapter.ViewHolder holder, int position) {
        Asset item = (Asset) items.get(position);
        // Binding only records the asset. The image is loaded below, after the view has been
        // cleared, so a recycled row never shows the previous asset while the new one loads.
        holder.bindItem(item);

        // clean up item, so when gif is loaded be sure that there is nothing old there
        holder.imgViewAsset.setImageDrawable(null);

        // fetch image from services and set it on image view
        Glide.with(context)
                .load(item.getImageUrl())
                .placeholder(R.drawable.small_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.imgViewAsset);
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return items.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // data
        Asset item;

        Context context;

        public ImageView imgViewAsset;

        public ViewHolder(View itemView, Context context) {
            super(itemView);

            // The whole row opens the detail screen.
            itemView.setOnClickListener(this);

            this.context = context;

            imgViewAsset = itemView.findViewById(R.id.horizontal_asset_item_image);
        }

        public void bindItem(Asset item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // track asset detail view
            Zuapp.getInstance().trackEvent("assets", "detail", null);

            Intent intent = new Intent(context, AssetDetailActivity.class);
            // This clears the field on the list's own asset object, before it is wrapped, so that
            // the cached image is not put into the Intent extra. The list item loses it too.
            item.cachedImage = null;
            intent.putExtra("ASSET_DETAIL", Parcels.wrap(item));
            // Scene transitions need API 21 and above. Older devices start the detail screen
            // without the shared image animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The shared element name must match the one AssetDetailActivity gives its image,
                // or the image will not animate.
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) context, imgViewAsset, context.getString(R.string.transition_asset_detail_image));
                ((Activity) context).startActivity(intent, options.toBundle());
            }
            else {
                ((Activity) context).startActivity(intent);
            }
        }
    }
}
