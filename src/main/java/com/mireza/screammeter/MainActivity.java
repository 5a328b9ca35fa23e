/*
 * Hosts the app's screens in one container and switches between the start screen and the game
 * screen, while holding the sound, ad and statistics objects that the screens share. onCreate asks
 * for microphone permission if it is missing, loads the breaking sound into a static SoundPool,
 * starts loading an interstitial ad and shows the start screen. Fragments reach the ad and
 * statistics objects through the getters and play the sound through the static playSound, which
 * needs onCreate to have run first.
 */
package com.mireza.screammeter;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mireza.screammeter.fragments.SelectSongFragment;
import com.mireza.screammeter.fragments.StartFragment;

public class MainActivity extends Activity {

    /**
     * Static so playSound needs no activity reference; each onCreate replaces both the pool and
     * the ID.
     */
    static SoundPool soundPool;
    static int brokeSoundId;

    private InterstitialAd mInterstitialAd;
    private SendStat sendStat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Asked only when the permission is not already granted; onCreate continues without
        // waiting for the answer.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        soundPool = new SoundPool.Builder().build();
        // SoundPool loads in the background, so this ID comes back before the sound is ready to
        // play.
        brokeSoundId = soundPool.load(this, R.raw.broke, 1);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        sendStat = new SendStat();

        setFragment(StartFragment.ID, true);
    }

    /**
     * Replaces the shown screen with a new StartFragment or SelectSongFragment, tagged with its ID;
     * open picks the opening transition, otherwise the closing one.
     */
    public void setFragment(String id, boolean open) {
        // Any ID other than StartFragment.ID, including null, builds a SelectSongFragment.
        Fragment fragment = StartFragment.ID.equals(id) ? new StartFragment() : new SelectSongFragment();
        // replace removes whatever the container held, so only one screen is attached at a time,
        // and the tag is what findFragmentByTag uses to find it later.
        getFragmentManager().beginTransaction()
                .setTransition(open ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .replace(R.id.container, fragment, id)
                .commit();
    }

    public static void playSound() {
        // Full volume on both channels, priority 1, no loop, normal rate.
        soundPool.play(brokeSoundId, 1, 1, 1, 0, 1);
    }

    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    public SendStat getSendStat() {
        return sendStat;
    }
}
