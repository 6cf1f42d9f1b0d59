package com.ralvotro.es.common;

/** Talk受信を通知するリスナーのインタフェース
 */
public interface TalkReceive {

    // Talk受信通知
    public void onTalkReceive();
}
