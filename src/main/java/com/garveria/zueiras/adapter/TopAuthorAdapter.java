/*
 * Lists top authors under a fixed header row in a RecyclerView. Row 0 is the header, whose text
 * comes from Zuapp, and row n shows item n-1, so every index is shifted by one. Each author row
 * shows a one-based rank, a medal-coloured circle for the first three ranks, and an upload count.
 * Tapping a row records an event and opens SearchActivity searching by that author's username.
 */
package com.garveria.zueiras.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.R;
import com.garveria.zueiras.SearchActivity;
import com.garveria.zueiras.Zuapp;
import com.garveria.zueiras.model.TopAuthor;

import java.util.List;

public class TopAuthorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER = 0;
    private static final int OTHER = 1;

    private List items;

    /**
     * Holder for one author row; the holder itself is the click listener and uses the parent's
     * context for resources and for starting the search.
     */
    public static class AuthorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView txtViewTitle;
        public TextView txtViewImagesCount;
        public TextView txtViewTrophyPosition;
        public ImageView imgTrophy;
        public RelativeLayout relTrophyCircle;
        TopAuthor item;
        Context context;
        public AuthorViewHolder(View view, Context context) {
            super(view);

            view.setOnClickListener(this);

            this.context = context;

            txtViewTitle = (TextView)  view.findViewById(R.id.author_username);
            txtViewImagesCount = view.findViewById(R.id.author_count);
            txtViewTrophyPosition = view.findViewById(R.id.trophy_number);
            imgTrophy = view.findViewById(R.id.trophy_image);
            relTrophyCircle = view.findViewById(R.id.trophy_circle);


        }

        /**
         * position is the zero-based rank, not the adapter position. Example: rank 0 shows "1"
         * with the golden circle; rank 3 shows "4" with the plain circle.
         */
        public void bindItem(TopAuthor topAuthor, int position){
            this.item = topAuthor;

            txtViewTrophyPosition.setText((position + 1) + "");
            // Exactly one upload uses the singular word, as in "1 IMAGE"; every other count, 0
            // included, uses the plural.
            if (topAuthor.getUploadCount() == 1) {
                txtViewImagesCount.setText("1 " + context.getResources().getString(R.string.image).toUpperCase());
            }
            else {
                txtViewImagesCount.setText(topAuthor.getUploadCount() + " " + context.getResources().getString(R.string.images).toUpperCase());
            }

            if(position == 0){
                this.relTrophyCircle.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.golden_trophy_circle));
            }
            else if(position == 1){
                this.relTrophyCircle.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.silver_trophy_circle));
            }
            else if(position == 2){
                this.relTrophyCircle.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.bronze_trophy_circle));
            }
            else{
                this.relTrophyCircle.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.trophy_circle));
            }
        }

        /**
         * item is the author from the last bindItem call, so the search opens for the row as it is
         * currently shown.
         */
        @Override
        public void onClick(View view) {
            Zuapp.getInstance().trackEvent("top authors", "select", item.getUsername());

            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("SEARCH_QUERY", item.getUsername());
            intent.putExtra("SEARCH_BY_USERNAME", true);

            context.startActivity(intent);
        }
    }

    /**
     * The header text is set once, when the holder is created, not on each bind.
     */
    public static class ViewHolderHeader extends RecyclerView.ViewHolder {

        public TextView txtMessage;

        public ViewHolderHeader(View v) {
            super(v);
            this.txtMessage = v.findViewById(R.id.top_authors_message);
            txtMessage.setText(Zuapp.getInstance().getTopAuthorsMessage());
        }
    }

    public TopAuthorAdapter(Context context, List items){
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == HEADER){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_author_header,parent,false);
            return new ViewHolderHeader(v);
        } else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_author_item,parent,false);
            return new AuthorViewHolder(v, parent.getContext());
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof AuthorViewHolder) {
            // Example: adapter position 1 reads items[0] and binds it as rank 0.
            TopAuthor currentItem = (TopAuthor) getItem(position);
            AuthorViewHolder authorViewHolder = (AuthorViewHolder) holder;
            authorViewHolder.bindItem(currentItem, position - 1);
            authorViewHolder.txtViewTitle.setText(currentItem.getUsername());
        }
    }

    @Override
    public int getItemCount() {
        //add 1 for header item
        return items.size() + 1;
    }

    /**
     * Only position 0 is the header; an empty list still shows that header, because the count
     * never drops below 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return HEADER;

        return OTHER;
    }

    /**
     * Positions start at 1 for authors, so position 0 must not reach this method.
     */
    private Object getItem(int position) {
        return items.get(position-1);
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
