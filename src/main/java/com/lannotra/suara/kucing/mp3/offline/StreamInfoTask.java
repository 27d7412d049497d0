package com.lannotra.suara.kucing.mp3.offline;

/**
 * Requests a stream's status page in the background and hands the outcome on, on the main thread
 * and not at all once cancelled: the info, or the error, to the LoadCallback; after an error the
 * noInfo callback runs as well.
 */
final class StreamInfoTask extends TrackInfoTask<String> implements PlaylistInfoRequest.LoadCallback {

    private PlaylistInfoRequest.LoadCallback callback;
    private Runnable noInfo;
    private PlaylistInfo playlistInfo;
    private String url;
    private int errorCode;

    StreamInfoTask(OnTaskCompleteListener<PlaylistInfo> listener) {
        super(listener);
    }

    void setCallbacks(PlaylistInfoRequest.LoadCallback callback, Runnable noInfo) {
        this.callback = callback;
        this.noInfo = noInfo;
    }

    @Override
    protected PlaylistInfo doInBackground(String... urls) {
        new PlaylistInfoRequest(urls[0]).load(this);
        return playlistInfo;
    }

    @Override
    public void onLoaded(PlaylistInfo playlistInfo) {
        this.playlistInfo = playlistInfo;
    }

    @Override
    public void onError(String url, int errorCode) {
        this.url = url;
        this.errorCode = errorCode;
    }

    @Override
    protected void onPostExecute(PlaylistInfo playlistInfo) {
        if (playlistInfo != null) {
            callback.onLoaded(playlistInfo);
        } else {
            callback.onError(url, errorCode);
            noInfo.run();
        }
    }
}
