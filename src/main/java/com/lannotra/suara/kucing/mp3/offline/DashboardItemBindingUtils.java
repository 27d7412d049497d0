package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lannotra.suara.kucing.mp3.offline.databinding.DashboardItemBinding;

/**
 * Fills a dashboard_item with the title from R.array.activity_000_titles and the image from
 * R.array.activity_000_images. The image view takes the adapter's ratio ("16:9") as its
 * ConstraintLayout dimension ratio; Glide crops the image to the view's size and shows the primary
 * colour until then.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return DashboardItemBinding.inflate(inflater, parent);
    }

    @Override
    public void bind(ViewDataBinding viewDataBinding, int position, String imageRatio) {
        DashboardItemBinding binding = (DashboardItemBinding) viewDataBinding;
        Context context = binding.getRoot().getContext();
        binding.itemTitle.setText(context.getResources().getStringArray(R.array.activity_000_titles)[position]);

        TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
        int imageId = images.getResourceId(position, 0);
        images.recycle();
        ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams();
        imageParams.dimensionRatio = imageRatio;
        binding.itemImage.setLayoutParams(imageParams);
        ColorDrawable placeholder = new ColorDrawable(ThemeUtils.getAttrColor(context, R.attr.colorPrimary));
        Glide.with(context).load(imageId).placeholder(placeholder).centerCrop().into(binding.itemImage);
    }
}
