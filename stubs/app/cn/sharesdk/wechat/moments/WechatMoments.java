/*
 * Stand-in for ShareSDK's WeChat Moments platform (see ShareSDK.java): its name only.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
