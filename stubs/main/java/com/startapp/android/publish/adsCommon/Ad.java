// Stand-in for the StartApp SDK (not served on Maven Central): the ad type its listeners receive.
package com.startapp.android.publish.adsCommon;

public abstract class Ad {
}
