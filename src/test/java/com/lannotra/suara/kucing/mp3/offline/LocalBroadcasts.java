package com.lannotra.suara.kucing.mp3.offline;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * Robolectric resets Android's own static state between tests, but not the support library's. A
 * new LocalBroadcastManager for each test, as in a new app process, keeps the receivers of an
 * earlier test's screens from answering this test's broadcasts.
 */
final class LocalBroadcasts {

    static void reset() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
