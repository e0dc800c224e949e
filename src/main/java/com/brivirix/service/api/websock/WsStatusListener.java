/*
 * Base WebSocket callback class whose default for each connection event only logs it under the
 * "okhttp" tag; subclasses override the events they handle.
 */
package com.brivirix.service.api.websock;


import okhttp3.Response;

import okio.ByteString;
import timber.log.Timber;

public abstract class WsStatusListener {

    public void onOpen(Response response) {
        Timber.tag("okhttp").i("onOpen %s", response);
    }

    public void onMessage(String text) {
        Timber.tag("okhttp").v("onMessage(text) %s", text);
    }

    public void onMessage(ByteString bytes) {
        Timber.tag("okhttp").v("onMessage(text) %s", bytes);
    }

    public void onReconnect() {
        Timber.tag("okhttp").i("onReconnect ");
    }

    public void onClosing(int code, String reason) {
        Timber.tag("okhttp").i("onClosing %d, %s", code, reason);
    }

    public void onClosed(int code, String reason) {
        Timber.tag("okhttp").i("onClosed %d, %s", code, reason);
    }

    /**
     * WebSocket 에러 처리
     */
    public boolean onFailure(Throwable t, Response response) {
        return false;
    }

}
