package com.lannotra.suara.kucing.mp3.offline;

/**
 * Receives the result of a finished background task on the main thread.
 */
interface OnTaskCompleteListener<T> {

    void onTaskComplete(T result);
}
