/*
 * Shows drawer categories as text rows and styles a row as selected or unselected. getView only
 * reuses or inflates a row and sets its label. The selection colour and background are applied
 * only when the caller passes a row's view to updateView.
 */
package com.garveria.zueiras.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garveria.zueiras.R;
import com.garveria.zueiras.model.DrawerCategory;

import java.util.ArrayList;

/**
 * Adapter used to populate drawer categories
 */
public class DrawerAdapter extends ArrayAdapter<DrawerCategory> {

    public DrawerAdapter(Context context, ArrayList<DrawerCategory> drawerCategories) {
        // Resource id 0 is passed because getView inflates drawer_section itself.
        super(context, 0, drawerCategories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerCategory drawerCategory = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_section, parent, false);
        }

        TextView label = convertView.findViewById(R.id.tv);

        label.setText(drawerCategory.label);

        return convertView;
    }

    /**
     * A null view is ignored, so callers may pass whatever view they hold for a position.
     */
    public void updateView(int position, View convertView) {
        if (convertView == null) return;

        int selectedColor = getContext().getResources().getColor(R.color.primary_color);
        int unselectedColor = getContext().getResources().getColor(R.color.primary_color);
        int selectedItemColor = getContext().getResources().getColor(R.color.md_grey_200);
        // Get default selectable background resource
        TypedArray attrs = getContext().obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        int itemBackgroundResource = attrs.getResourceId(0, 0);
        attrs.recycle();

        DrawerCategory drawerCategory = getItem(position);

        TextView label = convertView.findViewById(R.id.tv);

        label.setText(drawerCategory.label);

        // A selected row gets a solid grey background, which replaces the selectable drawable
        // until the row is unselected.
        if (drawerCategory.selected) {
            label.setTextColor(selectedColor);
            convertView.setBackgroundColor(selectedItemColor);
        }
        else {
            label.setTextColor(unselectedColor);
            convertView.setBackgroundResource(itemBackgroundResource);
        }
    }
}
