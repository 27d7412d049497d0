package com.lannotra.suara.kucing.mp3.offline;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a stream server's status page, SHOUTcast's /7.html, and parses it into a PlaylistInfo.
 */
final class PlaylistInfoRequest {

    /**
     * The server answered with something other than a status page.
     */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /**
     * The server could not be reached or read; worth trying again later.
     */
    static final int ERROR_CONNECTION = -2;
    /**
     * The server answered the status page request with an HTTP error.
     */
    static final int ERROR_HTTP = -3;

    interface LoadCallback {

        void onLoaded(PlaylistInfo playlistInfo);

        /**
         * url is the stream address whose status page failed.
         */
        void onError(String url, int errorCode);
    }

    private final String url;

    PlaylistInfoRequest(String url) {
        this.url = url;
    }

    /**
     * Requests the status page on the calling thread and reports to the callback.
     */
    void load(LoadCallback callback) {
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast servers send the stream itself, not the page, to non-browser agents
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A blocked read ignores cancel(true) and would hold up the serial executor's later lookups
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    callback.onError(url, ERROR_HTTP);
                    return;
                }
                Scanner scanner = new Scanner(connection.getInputStream(), "ISO-8859-1").useDelimiter("\\A");
                page = scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onError(url, ERROR_CONNECTION);
            return;
        }
        PlaylistInfo playlistInfo = parse(page);
        if (playlistInfo != null) {
            callback.onLoaded(playlistInfo);
        } else {
            callback.onError(url, ERROR_NOT_STATUS_PAGE);
        }
    }

    /**
     * The page's text is "current listeners,online,peak,max,unique listeners,bitrate,song", and
     * the song may hold commas. Any other page gives null.
     */
    static PlaylistInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        PlaylistInfo playlistInfo = new PlaylistInfo();
        try {
            playlistInfo.currentListeners = Integer.parseInt(fields[0].trim());
            playlistInfo.online = Integer.parseInt(fields[1].trim());
            playlistInfo.peakListeners = Integer.parseInt(fields[2].trim());
            playlistInfo.maxListeners = Integer.parseInt(fields[3].trim());
            playlistInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
            playlistInfo.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        playlistInfo.description = fields[6].trim();
        return playlistInfo;
    }
}
