package com.google.ads.mediation.admob;

/**
 * Stand-in for AdMob's mediation adapter; only its class is named.
 */
public class AdMobAdapter {
}
