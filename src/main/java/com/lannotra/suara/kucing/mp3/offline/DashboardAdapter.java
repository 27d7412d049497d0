package com.lannotra.suara.kucing.mp3.offline;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One item per class name of the binding provider; the item's position is its id. The provider's
 * binding utils inflate and fill the items, and a tap goes to the click handler.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {

    private final ItemBindingProvider bindingProvider;
    private final ItemClickHandler clickHandler;
    /**
     * Width to height of the item images, as "16:9".
     */
    private final String imageRatio;
    private String[] classNames = new String[0];

    public DashboardAdapter(ItemBindingProvider bindingProvider, ItemClickHandler clickHandler, String imageRatio) {
        this.bindingProvider = bindingProvider;
        this.clickHandler = clickHandler;
        this.imageRatio = imageRatio;
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        classNames = bindingProvider.getClassNamesArray(recyclerView.getContext());
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = bindingProvider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent);
        final BindingViewHolder holder = new BindingViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickTracker.active = true;
                ClickTracker.count++;
                clickHandler.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        bindingProvider.getItemBindingUtils().bind(holder.binding, position, imageRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
