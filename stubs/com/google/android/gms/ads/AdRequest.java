// Stand-in for the ad SDK's AdRequest (the SDK is not served here): a request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        /**
         * Here the builder has only build(); the SDK's builder also offers setters such as
         * addKeyword.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
