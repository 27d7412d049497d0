package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;

/**
 * Supplies a dashboard's items: the class names they open (one item each) and the utils that
 * inflate and fill them.
 */
public interface ItemBindingProvider {

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
