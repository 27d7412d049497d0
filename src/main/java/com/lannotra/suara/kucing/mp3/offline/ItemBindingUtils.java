package com.lannotra.suara.kucing.mp3.offline;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Inflates a dashboard item and fills it with the entry at a position.
 */
public interface ItemBindingUtils {

    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * imageRatio is the image's width to height, as "16:9".
     */
    void bind(ViewDataBinding binding, int position, String imageRatio);
}
