package com.garveria.zueiras.adapter;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.R;
import com.garveria.zueiras.SearchActivity;
import com.garveria.zueiras.model.Keyword;

import java.util.List;

/**
 * Adapter used to populate and handle clicks on the hot items list
 */
public class HotAdapter extends RecyclerView.Adapter<HotAdapter.ViewHolder> {

    private Context context;
    /**
     * Every element must be a Keyword; onBindViewHolder casts each one.
     */
    private List items;

    public HotAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public HotAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_hot, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView, this.context);
        // The adapter's context is used later to call startActivity.
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(HotAdapter.ViewHolder holder, int position) {
        holder.bindItem((Keyword) items.get(position));
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return items.size();
    }


    static public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // data
        Keyword item;

        Context context;

        public TextView keywordNameView;
        public TextView keywordCountView;

        public ViewHolder(View itemView, Context context) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.context = context;

            keywordNameView = itemView.findViewById(R.id.keyword_name);
            keywordCountView = itemView.findViewById(R.id.keyword_count_label);
        }

        public void bindItem(Keyword item) {
            this.item = item;

            keywordNameView.setText(item.getName());
            // This shows the count, a space, and the upper-cased R.string.images text; for
            // example, a count of 42 becomes "42 " followed by that text in capitals.
            keywordCountView.setText(String.valueOf(item.getCount()) + " " + context.getString(R.string.images).toUpperCase());
        }

        /**
         * The click uses the keyword bound most recently to this holder.
         */
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, SearchActivity.class);
            // This uses the standard ACTION_SEARCH plus SearchManager.QUERY form, unlike the
            // username search, which sends SEARCH_QUERY extras.
            intent.setAction(Intent.ACTION_SEARCH);
            intent.putExtra(SearchManager.QUERY, item.getName());
            context.startActivity(intent);
        }
    }
}
