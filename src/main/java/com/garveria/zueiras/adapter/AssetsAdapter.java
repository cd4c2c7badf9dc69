/*
 * Binds a list of assets to list rows, loading each image through Picasso scaled to the row's
 * width, and lets the user mark an item as favourite or share it. Ads and ordinary assets use
 * separate view types, so a recycled row is only rebound to an item of the same kind. Tapping a
 * row's share bar shows its spinner, tells the optional FavoriteListener, then either sends an
 * ad's text directly or starts a background task. That task saves the image as a PNG under
 * external storage, reusing a file already saved for the same id, and sends its file Uri through a
 * chooser. Favourite toggles go to the App singleton first and then to the listener.
 */
package com.garveria.zueiras.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garveria.zueiras.R;
import com.garveria.zueiras.model.Asset;
import com.garveria.zueiras.util.App;
import com.garveria.zueiras.util.Favorite;
import com.garveria.zueiras.util.FavoriteListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class AssetsAdapter extends ArrayAdapter<Asset> {

	private Context context;
	private List<Asset> items;
	private int rowLayout;
	private int adsCount = 0;
	/**
	 * Favourite store taken once from the App singleton; getView queries it by the id as a string
	 * to set each row's star.
	 */
	private Favorite favorites;
	private Activity currentActivity;
	
	/**
	 * Optional; every use checks it for null, so the adapter works without one.
	 */
	private FavoriteListener mFavoriteListener;
	
	public AssetsAdapter(Context context, int rowLayout, List<Asset> items, Activity activity) {
		super(context, rowLayout, items);
		this.context = context;
		this.items = items;
		this.rowLayout = rowLayout;
		this.favorites = App.getInstance(context).favorites();
		this.currentActivity = activity;
	}
	
	public void setFavoriteListener(FavoriteListener listener) {
		this.mFavoriteListener = listener;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Ads map to type 1 and everything else to 0; both must stay below getViewTypeCount.
		Asset item = items.get(position);
		return (item.isAd()? 1 : 0);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so each call rebinds texts, visibility and listeners for the current
		// position rather than relying on what the row held before.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(rowLayout, null);
		}
		
		final Asset item = items.get(position);

		final ImageView imageView = convertView.findViewById(R.id.asset_item_image);
		final LinearLayout shareBarLayout = convertView.findViewById(R.id.share_bar);
		final LinearLayout shareAreaLayout = convertView.findViewById(R.id.share_area);
		ProgressBar shareLoading = convertView.findViewById(R.id.share_loading);
		final ImageButton favButton = convertView.findViewById(R.id.fav_button);
		final ImageView shareCountIcon = convertView.findViewById(R.id.share_icon);
		LinearLayout infoBar = convertView.findViewById(R.id.info_bar);
		ImageButton extLinkButton = convertView.findViewById(R.id.ad_link_button);
		
		Boolean favSelected = favorites.haveId(String.valueOf(item.getId()));
		favButton.setSelected(favSelected);
		
		
		TextView hitsView = convertView.findViewById(R.id.share_asset_hits);

		final ProgressBar loadingProgressBar = shareLoading;
	
		// Both start hidden: the share area appears only after Picasso reports a loaded image, and
		// the spinner only while a share is running.
		shareLoading.setVisibility(View.GONE);
		shareAreaLayout.setVisibility(View.GONE);
		
		if (item.isAd()) {
			shareBarLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.share_ad_button));
			shareCountIcon.setVisibility(View.GONE);
			favButton.setVisibility(View.GONE);
			infoBar.setBackgroundColor(getContext().getResources().getColor(R.color.light_blue));
			hitsView.setText("Imagem patrocinada");
			
			// An empty link hides the button and drops the listener a recycled row kept from an
			// earlier ad; the link must be non-null for this check.
			if (!item.getAdExternalLink().isEmpty()) {
				extLinkButton.setVisibility(View.VISIBLE);
				extLinkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getAdExternalLink()));
						context.startActivity(browserIntent);
						
						EasyTracker easyTracker = EasyTracker.getInstance(getContext());
					    easyTracker.send(MapBuilder
					        .createEvent("ad", "external_link", item.getTitle(), null)
					        .build()
					       );
					}
				});
			} else {
				extLinkButton.setVisibility(View.GONE);
				extLinkButton.setOnClickListener(null);
			}
		} else {
			// A hits value of 12 shows as "12 hits".
			hitsView.setText(item.getHits() + " hits");
			favButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button's own selected state decides whether this tap removes or adds.
					// The view is flipped first, then the stored favourites change, then the
					// listener is told with the same string id.
					Boolean favSelected = v.isSelected();
					String id = String.valueOf(item.getId());
					if (favSelected) {
						v.setSelected(false);						
						App.getInstance(context).removeFavorite(id);
						if (mFavoriteListener != null) mFavoriteListener.removedFavorite(id);
					} else {
						v.setSelected(true);
						App.getInstance(context).addFavorite(id);
						if (mFavoriteListener != null) mFavoriteListener.addedFavorite(id);
					}
					
				}				
			});
		}
		
		Transformation transformation = new Transformation() {
			 
		    @Override 
		    public Bitmap transform(Bitmap source) {
		        // Scales to the view's current width and keeps the aspect ratio, e.g. a 400x300
		        // source in an 800-wide view gives 0.75 and a height of 600. A row not laid out
		        // yet has width 0 and keeps the image's own size.
		        int targetWidth = imageView.getWidth();
		        if (targetWidth == 0) return source;
		 
		        double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
		        int targetHeight = (int) (targetWidth * aspectRatio);
		        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
		        if (result != source) {
		            // Same bitmap is returned if sizes are the same
		            source.recycle();
		        }
		        return result;
		    }
		 
		    @Override 
		    public String key() {
		        // The width is part of the key, so rows of different widths get separate cache
		        // entries; a width of 0 gets its own entry holding the unscaled image.
		        return "transformation desiredWidth " + imageView.getWidth();
		    }
		};
		
		// The placeholder shows until the scaled bitmap arrives. On error nothing changes, so the
		// share area stays hidden for that row.
		Picasso.with(this.context)
		.load(item.getLink())
		.transform(transformation)
		.placeholder(R.drawable.asset_placeholder)
		.into(imageView, new Callback() {

			@Override
			public void onSuccess() {
				shareAreaLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError() {
				
			}
			
		});

		
		// The spinner shown here is hidden again by share's paths once sending starts or fails.
		// The listener hears itemShared before any download, so it fires even when the share later
		// fails.
		shareBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingProgressBar.setVisibility(View.VISIBLE);
				Log.d("SHARE", item.getLink());
				if (mFavoriteListener != null) mFavoriteListener.itemShared(item.getId());
				share(item, loadingProgressBar);				
			}
		});
		return convertView;
	}


	private void share(Asset item, ProgressBar shareLoading) {
		// Ads with text are shared as plain text; ads with empty text and ordinary assets go
		// through the image download. For ads, getAdText must not return null.
		if (item.isAd() && !item.getAdText().isEmpty()) {
			shareAd(item, shareLoading);
		} else {
			DownloadShareTask task = new DownloadShareTask(shareLoading);
			// A new task is built per tap, since an AsyncTask instance can run only once.
			task.execute(new Asset[]{item});
		}		
	}
	

	private void shareAd(Asset item, ProgressBar loadingProgressBar) {	
		EasyTracker easyTracker = EasyTracker.getInstance(getContext());
	    // The analytics event is sent before the share is attempted, so it counts attempts rather
	    // than completed shares.
	    easyTracker.send(MapBuilder
	        .createEvent("ad", "share", item.getTitle(), null)
	        .build()
	       );

		try {
        	// The intent is limited to one package and wrapped in a chooser. Any exception while
        	// starting it lands in the catch, which hides the spinner and shows a toast.
        	Intent waIntent = new Intent(Intent.ACTION_SEND);
        	waIntent.setType("text/plain");
            waIntent.setPackage("com.whatsapp");
            loadingProgressBar.setVisibility(View.GONE);
            if (waIntent != null) {
                waIntent.putExtra(Intent.EXTRA_TEXT, item.getAdText());
                context.startActivity(Intent.createChooser(waIntent, "Compartilhar com"));
            } else {
            	Toast.makeText(this.context, "WhatsApp não está instalado =(" , Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        	loadingProgressBar.setVisibility(View.GONE);
        	Toast.makeText(this.context, "Problema ao compartilhar =(" , Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Downloads on a worker thread and sends from onPostExecute on the main thread; it keeps the
	 * tapped row's spinner so it can hide it when done.
	 */
	private class DownloadShareTask extends AsyncTask<Asset, Void, Uri> {
		
		private ProgressBar loadingProgressBar;
		
		public DownloadShareTask(ProgressBar progressBar) {
			this.loadingProgressBar = progressBar;
		}
		
		@Override
		protected Uri doInBackground(Asset... items) {
			// Returns on the first item that succeeds; a failing item posts a toast and the loop
			// moves on, and if none succeeds the result is null.
			for (Asset item : items) {
				try {
	            	// Images are cached by id under one folder on external storage, e.g. id 42
	            	// becomes 42.png there.
	            	String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZueirasWhatsApp";
	            	File dir = new File(filePath);
	            	if(!dir.exists()) dir.mkdirs();
	            	File file = new File(dir, item.getId() + ".png");
	            	
	            	// An existing file is reused without a download, so once an id's image is
	            	// saved it is not fetched again.
	            	if (!file.exists()) {
		            	URL url = new URL(item.getLink()); 
		                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		                Bitmap bitmap;
		                try {
			                connection.setDoInput(true);
			                connection.connect();
			                InputStream input = connection.getInputStream();
			                // decodeStream yields null for data it cannot decode; that case is
			                // checked before writing.
			                bitmap = BitmapFactory.decodeStream(input);
			                input.close();
		                } finally {
		                	connection.disconnect();
		                }
	                 
		                // Written to a temporary file that becomes the cached image only once complete,
		                // so an image that can't be decoded or a failed write leaves nothing to reuse.
		                File part = new File(dir, item.getId() + ".part");
		                FileOutputStream fileOutPutStream = new FileOutputStream(part);
		                try {
			                // PNG is lossless, so the quality argument of 80 is ignored by the
			                // compressor.
			                if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutPutStream)) {
			                	throw new IOException("Cannot write " + file);
			                }
			                fileOutPutStream.flush();
		                } finally {
		                	fileOutPutStream.close();
		                }
		                // A failed rename is treated as a failed write and ends in the same toast.
		                if (!part.renameTo(file)) throw new IOException("Cannot write " + file);
	            	} 
	            	return Uri.fromFile(file);
	            } catch (Exception e) {
	            	// Toasts have to be shown from the main thread
	            	new Handler(Looper.getMainLooper()).post(new Runnable() {
	            		@Override
	            		public void run() {
	            			Toast.makeText(context, "Problema ao compartilhar imagem =(" , Toast.LENGTH_SHORT).show();
	            		}
	            	});
	            }
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Uri result){
			super.onPostExecute(result);
			
			// A null result means the download failed and its toast was already posted from the
			// background thread; the progress bar is hidden then too.
			if (result != null) {
				try {
	            	Intent waIntent = new Intent(Intent.ACTION_SEND);
	            	// The image goes out as EXTRA_STREAM with a generic image type, pointing at
	            	// the file Uri from doInBackground.
	            	waIntent.setType("image/*");
	                waIntent.setPackage("com.whatsapp");
	                loadingProgressBar.setVisibility(View.GONE);
	                if (waIntent != null) {
	                	waIntent.putExtra(Intent.EXTRA_STREAM, result);
	                    context.startActivity(Intent.createChooser(waIntent, "Compartilhar com"));
	                } else {
	                	Toast.makeText(context, "WhatsApp não está instalado =(" , Toast.LENGTH_SHORT).show();
	                }
	            } catch (Exception e) {
	            	loadingProgressBar.setVisibility(View.GONE);
	            	Toast.makeText(context, "Problema ao compartilhar imagem =(" , Toast.LENGTH_SHORT).show();
	            }
			} else {
				loadingProgressBar.setVisibility(View.GONE);
			}
		}
		
	}


}
