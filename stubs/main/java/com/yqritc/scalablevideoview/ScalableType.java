// Stand-in for com.yqritc:android-scalablevideoview's ScalableType (not served by Maven Central):
// only the scaling the app uses.
package com.yqritc.scalablevideoview;

public enum ScalableType {
    /**
     * Fills the view, keeping the video's aspect ratio and cropping what is outside.
     */
    CENTER_CROP
}
