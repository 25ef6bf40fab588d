/*
 * Stand-in for ShareSDK's share result listener, the type of OnekeyShare.setCallback's argument.
 * The app passes null; no sharing service reports results here.
 */
package cn.sharesdk.framework;

public interface PlatformActionListener {
}
