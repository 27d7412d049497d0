/*
 * Holds direct references to the root, image and title views of one inflated dashboard_item
 * layout, looked up once by id in the constructor so holders can reach them without searching
 * again. The layout declares no variables, so every binding hook does nothing: setVariable and
 * onFieldChange report false, and hasPendingBindings reports false, so executeBindings never has
 * work.
 */
package com.lannotra.suara.kucing.mp3.offline.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannotra.suara.kucing.mp3.offline.AspectRatioImageView;
import com.lannotra.suara.kucing.mp3.offline.R;

/**
 * Binding of layout dashboard_item, as the data binding compiler would generate it (no compiler
 * runs in this build). The layout has no variables, so there is nothing to execute.
 */
public class DashboardItemBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The cast requires the layout's root element to be a ConstraintLayout; any other root
        // type throws ClassCastException here.
        itemRoot = (ConstraintLayout) root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the parent only supplies layout params and the caller decides
        // when the view is added; no binding component is passed.
        return new DashboardItemBinding(null, inflater.inflate(R.layout.dashboard_item, parent, false));
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
