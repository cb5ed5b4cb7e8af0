package com.talbetra.callback;

/**
 * Http2UICallback
 * 
 */
public interface Http2UICallback<T> extends HttpResponse<T>, UICallback<T> {

}
