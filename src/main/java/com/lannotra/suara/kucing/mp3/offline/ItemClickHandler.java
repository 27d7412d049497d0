package com.lannotra.suara.kucing.mp3.offline;

import android.view.View;

/**
 * Told when a dashboard item is tapped.
 */
public interface ItemClickHandler {

    void onItemClick(View view, BindingViewHolder viewHolder);
}
