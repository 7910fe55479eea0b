// Stand-in for com.facebook.ads.Ad of the Facebook Audience Network SDK (not available here).
package com.facebook.ads;

/**
 * Any ad the listeners report on.
 */
public interface Ad {
}
