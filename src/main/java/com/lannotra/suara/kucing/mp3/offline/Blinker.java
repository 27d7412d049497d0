package com.lannotra.suara.kucing.mp3.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every interval milliseconds on the main thread while running is set. The caller
 * posts task to start it and removes task from handler to stop it.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public boolean running;
    public final Runnable task;

    public Blinker(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
