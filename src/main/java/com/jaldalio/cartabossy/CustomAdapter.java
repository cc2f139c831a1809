/*
 * Adapts an array of map names into rows for a list widget. Each row is inflated from a row
 * layout, and its text view is cached in a holder, so recycled rows skip the view lookup. Item ids
 * are the positions themselves.
 */
package com.jaldalio.cartabossy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CustomAdapter extends BaseAdapter {
    AppCompatActivity activity;
    String[] mapNames;

    LayoutInflater layoutInflater;
    /**
     * Set on every getView call to the holder of the row being bound, so it carries nothing from
     * one row to the next.
     */
    ViewHolder viewHolder;

    private static class ViewHolder {
        TextView tv_map_name;
    }

    public CustomAdapter(AppCompatActivity activity, String[] mapNames) {
        this.activity = activity;
        this.mapNames = mapNames;
        this.layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // An empty array gives zero rows.
        return (mapNames.length);
    }

    @Override
    public String getItem(int position) {
        return (mapNames[position]);
    }

    @Override
    public long getItemId(int position) {
        return (position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Inflated with no parent, so the row root's layout parameters are not applied from a
            // container.
            convertView = layoutInflater.inflate(R.layout.dialog_choose_map_row_item, null);
            viewHolder.tv_map_name = convertView.findViewById(R.id.tv_map_name);
            // The tag lets a recycled convertView hand back its holder instead of repeating
            // findViewById.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tv_map_name.setText(mapNames[position]);
        return (convertView);
    }
}
