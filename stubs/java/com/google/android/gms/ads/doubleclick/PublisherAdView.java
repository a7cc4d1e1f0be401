package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for the ad view of the Google Mobile Ads SDK (play-services-ads), which no package
 * registry here serves. The app only declares a field of this type (EpisodesGridViewAdapter) and
 * never uses it, so the class only has to exist; the app's ads come from utils/Advertising.
 */
public class PublisherAdView {
}
