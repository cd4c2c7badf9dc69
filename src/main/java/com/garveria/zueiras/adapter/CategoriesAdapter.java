/*
 * Lists sections in a RecyclerView by name. Each row holds its Section, and a tap opens
 * CategoryActivity with that section's name under SECTION_NAME, started from the context given to
 * the adapter.
 */
package com.garveria.zueiras.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garveria.zueiras.CategoryActivity;
import com.garveria.zueiras.R;
import com.garveria.zueiras.model.Section;

import java.util.List;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {

    /**
     * Untyped list; every element must be a Section, because onBindViewHolder casts each one.
     */
    private List items;
    private Context context;

    public CategoriesAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_item, parent, false);
        return new ViewHolder(view, this.context);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Section category = (Section) items.get(position);
        // The holder keeps the section so that its click handler knows which one to open.
        holder.bindItem(category);
        holder.txtViewTitle.setText(category.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txtViewTitle;
        Section item;
        Context context;

        /**
         * The holder registers itself once as the click listener for the whole row; each bind only
         * swaps the item it reads.
         */
        public ViewHolder(View itemView, Context context) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.context = context;

            txtViewTitle = itemView.findViewById(R.id.category_name);
        }

        public void bindItem(Section item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {

            Intent intent = new Intent(context, CategoryActivity.class);
            intent.putExtra("SECTION_NAME", item.getName());
            context.startActivity(intent);
        }
    }
}
