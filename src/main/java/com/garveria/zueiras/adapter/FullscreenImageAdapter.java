/*
 * Feeds a ViewPager with one full-screen page per asset, each page inflated from a layout and
 * filled by Picasso from the asset's link. The pager asks for pages by position, and the inflated
 * root view itself serves as the page key, which isViewFromObject compares against and destroyItem
 * removes from the pager.
 */
package com.garveria.zueiras.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garveria.zueiras.R;
import com.garveria.zueiras.model.Asset;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FullscreenImageAdapter extends PagerAdapter {

	private Activity activity;
	private ArrayList<Asset> assets;
	private LayoutInflater inflater;

	// constructor
	public FullscreenImageAdapter(Activity activity, ArrayList<Asset> assets) {
		this.activity = activity;
		this.assets = assets;
	}

    @Override
	public int getCount() {
		return this.assets.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity check only: the key returned by instantiateItem is the page view itself.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Asset asset = this.assets.get(position);

		ImageView imgDisplay;

		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching so the container supplies layout params; the explicit addView
		// below attaches it.
		View viewLayout = inflater.inflate(R.layout.fullscreen_asset_item, container,	false);

		imgDisplay = viewLayout.findViewById(R.id.img_display);

		Picasso.get().load(asset.getLink())
                       .placeholder(R.drawable.asset_placeholder)
                       .into(imgDisplay);

		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);

	}
}
