/*
 * Listener for successful requests; receives the open response body stream.
 */
package cn.lorvitor.https;

import java.io.InputStream;

public interface OnHttpResult {

    public void onGetResult(InputStream ins);

}
