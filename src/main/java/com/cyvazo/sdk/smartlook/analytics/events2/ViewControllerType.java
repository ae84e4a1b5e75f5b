package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * Kind of screen component an ActiveActivity refers to.
 */
public enum ViewControllerType {
    activity, fragment
}
