/*
 * Holds one map row of the list, finding its name text and options view once so the row can be
 * rebound with a MapItem's name.
 */
package com.jaldalio.cartabossy;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class MapItemHolder extends RecyclerView.ViewHolder
{
    private TextView tvName;
    public TextView buttonViewOption;

    public MapItemHolder(View itemView)
    {
        super(itemView);

        tvName = itemView.findViewById(R.id.tv_name);
        buttonViewOption = itemView.findViewById(R.id.textViewOptions);
    }

    public void updateWithMapName(MapItem item)
    {
        tvName.setText(item.getName());
    }
}
