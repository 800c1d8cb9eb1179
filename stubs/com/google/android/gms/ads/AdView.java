// Stand-in for the ad SDK's banner view (the SDK is not served here): a plain View that the layout
// inflates. It keeps the request it was given; with no ad server, no banner ever arrives.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View here, whereas the SDK's AdView is a ViewGroup.
 */
public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
