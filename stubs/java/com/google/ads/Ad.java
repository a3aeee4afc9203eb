/*
 * Stand-in for the old AdMob SDK's Ad (an ad service is not rebuilt here).
 */
package com.google.ads;

/**
 * Empty here; the SDK's Ad declares loadAd, isReady, setAdListener and stopLoading.
 */
public interface Ad
{
}
