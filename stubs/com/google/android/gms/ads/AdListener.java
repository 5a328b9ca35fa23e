// Stand-in for the ads SDK's AdListener: only the callback that the app uses.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
