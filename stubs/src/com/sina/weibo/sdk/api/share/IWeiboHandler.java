package com.sina.weibo.sdk.api.share;

/**
 * Stand-in for the Weibo SDK interface IWeiboHandler: its Response receives Weibo's answers.
 */
public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
