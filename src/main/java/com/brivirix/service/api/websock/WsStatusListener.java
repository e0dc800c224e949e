package com.brivirix.service.api.websock;

import com.brivirix.hd3.LogTimber;

import okhttp3.Response;

import okio.ByteString;

/**
 * Every callback has a default that only logs, so subclasses override just the events they need.
 */
public abstract class WsStatusListener {

    public void onOpen(Response response) {
        LogTimber.tag("okhttp").i("onOpen %s", response);
    }

    public void onMessage(String text) {
        LogTimber.tag("okhttp").v("onMessage(text) %s", text);
    }

    public void onMessage(ByteString bytes) {
        LogTimber.tag("okhttp").v("onMessage(text) %s", bytes);
    }

    public void onReconnect() {
        LogTimber.tag("okhttp").i("onReconnect ");
    }

    public void onClosing(int code, String reason) {
        LogTimber.tag("okhttp").i("onClosing %d, %s", code, reason);
    }

    public void onClosed(int code, String reason) {
        LogTimber.tag("okhttp").i("onClosed %d, %s", code, reason);
    }

    /**
     * WebSocket 에러 처리
     */
    public boolean onFailure(Throwable t, Response response) {
        // By default a failure is not handled here and false is reported.
        return false;
    }

}
