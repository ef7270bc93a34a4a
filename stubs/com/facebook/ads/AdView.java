/* Stand-in for the Facebook Audience Network ad SDK, an ad service that is not rebuilt here. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A plain, empty view in the banner's place: it loads no ad and calls its listener never. */
public class AdView extends View {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void destroy() {
    }
}
