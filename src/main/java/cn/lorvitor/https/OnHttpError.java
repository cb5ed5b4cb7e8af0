/*
 * Listener for failed requests; receives a readable error message.
 */
package cn.lorvitor.https;

public interface OnHttpError {

    public void onGetError(String message);

}
