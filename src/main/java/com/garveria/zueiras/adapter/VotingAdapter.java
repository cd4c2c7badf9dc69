package com.garveria.zueiras.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garveria.zueiras.R;
import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.Asset;

import java.util.List;

/**
 * One row per asset awaiting votes: its picture and the approve and disapprove buttons. A tap on a
 * button asks a signed-in user's vote of the listener, with the row's current position; without a
 * signed-in user it calls onNotLoggedIn instead.
 */
public class VotingAdapter extends RecyclerView.Adapter<VotingAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Every element must be an Asset; rows cast each one without checking.
     */
    private List mItems;
    private OnVotingListener mListener;

    public VotingAdapter(Context context, List items) {
        mContext = context;
        mItems = items;
    }

    public void setListener(OnVotingListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voting_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Asset asset = (Asset) mItems.get(position);

        holder.image.setImageDrawable(null);
        Glide.with(mContext).load(asset.getImageUrl())
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        Button approveButton;
        Button disapproveButton;

        ViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.voting_item_image);
            approveButton = itemView.findViewById(R.id.voting_item_approve_button);
            disapproveButton = itemView.findViewById(R.id.voting_item_disapprove_button);

            approveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vote(true);
                }
            });

            disapproveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    vote(false);
                }
            });
        }

        /**
         * The position is read at tap time, so a row that moved up after a removal votes on the
         * asset it shows now. A row being removed has no position and does nothing.
         */
        private void vote(boolean approve) {
            int index = getAdapterPosition();
            if (mListener == null || index == RecyclerView.NO_POSITION) {
                return;
            }

            if (Zuapp.getInstance().getSignedInUser() == null) {
                mListener.onNotLoggedIn();
                return;
            }

            Asset asset = (Asset) mItems.get(index);
            if (approve) {
                mListener.onVoteApprove(asset, index);
            } else {
                mListener.onVoteDisapprove(asset, index);
            }
        }
    }

    /**
     * Told of the votes. onNeedPermissions is for a host that must ask for storage access; the
     * rows never need it.
     */
    public interface OnVotingListener {
        void onVoteApprove(Asset asset, int index);

        void onVoteDisapprove(Asset asset, int index);

        void onNotLoggedIn();

        void onNeedPermissions();
    }
}
