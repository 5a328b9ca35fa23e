/*
 * Drives the real activity under Robolectric with a fake microphone whose every 16-bit sample the
 * test sets through a volatile field. Tests click through the start and game screens, wait for the
 * game to begin reading, and check glass images, dialogs, ads, share text and microphone release.
 * waitFor pumps the main looper while polling, so UI updates posted from the reading thread take
 * effect. listen fixes the fragment's Random, which chooses between breaking the glass and asking
 * for a retry. A separate test checks the WAV writer's header and data layout.
 */
package com.mireza.screammeter.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.mireza.screammeter.MainActivity;
import com.mireza.screammeter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreamMeterTest {

    /** Every 16-bit sample that the microphone gives. */
    private volatile short sample;
    /**
     * Counts microphone reads, so a test can wait until the game has processed a given number of
     * buffers.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /** The last thread that read the microphone. */
    private volatile Thread reader;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // This is a static field, so its value can carry over from earlier tests; the ad test
        // relies on it starting at zero.
        SelectSongFragment.nRun = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Writes little-endian samples, and the size - 1 bound stops before an odd
                // trailing byte. For example, sample 3800 = 14 * 256 + 216 gives a low byte of -40
                // and a high byte of 14.
                for (int i = offset; i < offset + size - 1; i += 2) {
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                reads.incrementAndGet();
                reader = Thread.currentThread();
                // Without this pause the reading thread would spin and fill the read count almost
                // at once.
                LockSupport.parkNanos(1_000_000); // a microphone blocks until its buffer is full
                return size;
            }
        });
        // Granted before setup, so MainActivity's check finds the permission and makes no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.close();
    }

    private void click(View view) {
        view.performClick();
        // Idling runs the fragment transaction and any other posted work before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the game screen from the start screen, as a user does. */
    private SelectSongFragment openGame() {
        click(activity.getFragmentManager().findFragmentByTag(StartFragment.ID).getView().findViewById(R.id.start_btn));
        return (SelectSongFragment) activity.getFragmentManager().findFragmentByTag(SelectSongFragment.ID);
    }

    private void waitFor(BooleanSupplier done) {
        // Polls up to 500 times at 10 ms each, about 5 seconds, idling the main looper on every
        // turn; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean reading(SelectSongFragment game) {
        // The field is private, so reflection reads it.
        return ReflectionHelpers.getField(game, "isReading");
    }

    private static int glassImage(SelectSongFragment game) {
        return shadowOf(game.glass.getDrawable()).getCreatedFromResId();
    }

    /** Opens the game and waits until the first glass listens, with the fragment's random fixed. */
    private SelectSongFragment listen(int retry) {
        SelectSongFragment game = openGame();
        // nextInt returns retry for any bound; the tests use 0 where a scream should break the
        // glass and 1 where it should ask to retry.
        game.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return retry;
            }
        };
        // Waits for reading, not only for the view, because the tests that follow change the
        // sample and expect it to be heard.
        waitFor(() -> reading(game));
        return game;
    }

    @Test
    public void launchShowsStartScreenWithLoopingButtons() {
        View start = activity.getFragmentManager().findFragmentByTag(StartFragment.ID).getView();
        for (int id : new int[]{R.id.start_btn, R.id.more_apps_btn}) {
            Animation animation = start.findViewById(id).getAnimation();
            assertEquals(Animation.INFINITE, animation.getRepeatCount());
        }
    }

    @Test
    public void startOpensGameScreen() {
        assertTrue(openGame().isAdded());
        assertNull(activity.getFragmentManager().findFragmentByTag(StartFragment.ID));
    }

    @Test
    public void moreAppsOpensPublisherSearch() {
        click(activity.findViewById(R.id.more_apps_btn));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:Example+Games", intent.getDataString());
    }

    @Test
    public void gameOpeningShowsLoadedAdFirstExceptOnThirdOpening() {
        SelectSongFragment game = openGame();
        waitFor(() -> reading(game));
        // The ad loaded in onCreate was shown on this first opening, so it is used up, and the
        // statistics service was not asked.
        assertFalse(activity.getmInterstitialAd().isLoaded());
        assertTrue(ShadowLog.getLogsForTag("SendStat").isEmpty());
        assertEquals(R.drawable.glass_01_1, glassImage(game));

        click(game.getView().findViewById(R.id.back_btn));
        SelectSongFragment second = openGame();
        waitFor(() -> reading(second));
        // With no loaded ad, the second opening falls back to the statistics service, which logs
        // once.
        assertEquals(1, ShadowLog.getLogsForTag("SendStat").size());

        click(second.getView().findViewById(R.id.back_btn));
        // Reloaded by hand, yet the third opening still leaves it unshown and asks the statistics
        // service again.
        activity.getmInterstitialAd().loadAd(new AdRequest.Builder().build());
        SelectSongFragment third = openGame();
        waitFor(() -> reading(third));
        assertTrue(activity.getmInterstitialAd().isLoaded());
        assertEquals(2, ShadowLog.getLogsForTag("SendStat").size());
    }

    @Test
    public void steadyScreamBreaksGlassThenTapShowsNextGlass() {
        SelectSongFragment game = listen(0);
        // A loud constant sample, held until the image changes; either broken image is accepted.
        sample = 3800;
        waitFor(() -> glassImage(game) != R.drawable.glass_01_1);
        assertTrue(Arrays.asList(R.drawable.glass_01_2, R.drawable.glass_01_3).contains(glassImage(game)));
        SoundPool sounds = ReflectionHelpers.getStaticField(MainActivity.class, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.broke));
        // A break shows no retry dialog.
        assertEquals(View.INVISIBLE, game.dialog.getVisibility());

        sample = 0;
        // Quiet again before the tap, so the next glass is not broken right away.
        click(game.glass);
        assertEquals(R.drawable.glass_02_1, glassImage(game));
        assertTrue(reading(game));
    }

    @Test
    public void screamMayAskToRetryAndOkStartsSameGlassAgain() {
        SelectSongFragment game = listen(1);
        sample = 3800;
        // The image stays on the first glass while the retry dialog is up.
        waitFor(() -> game.ok.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, game.dialog.getVisibility());
        assertEquals(View.VISIBLE, game.backDialog.getVisibility());
        assertEquals(R.drawable.glass_01_1, glassImage(game));

        sample = 0;
        click(game.ok);
        assertEquals(View.INVISIBLE, game.ok.getVisibility());
        assertEquals(View.INVISIBLE, game.dialog.getVisibility());
        assertEquals(View.INVISIBLE, game.backDialog.getVisibility());
        assertEquals(R.drawable.glass_01_1, glassImage(game));
        assertTrue(reading(game));
    }

    @Test
    public void quietInputAndEarlyTapChangeNothing() {
        SelectSongFragment game = listen(0);
        // Below the loudness that breaks the glass in the other tests.
        sample = 3000;
        reads.set(0);
        // More than 40 reads gives the game many buffers to react to before the checks.
        waitFor(() -> reads.get() > 40);
        // Tapping an unbroken glass must not advance to the next one.
        click(game.glass);
        assertEquals(R.drawable.glass_01_1, glassImage(game));
        assertEquals(View.INVISIBLE, game.ok.getVisibility());
        assertTrue(reading(game));
    }

    /** A microphone that no configuration opens, as when the permission is denied. */
    @Implements(AudioRecord.class)
    public static class ShadowClosedMicrophone {
        @Implementation
        protected int getState() {
            // Every AudioRecord reports that it failed to open, whatever configuration the game
            // tries.
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = ShadowClosedMicrophone.class)
    public void glassWaitsWithoutCrashWhenNoMicrophoneOpens() {
        SelectSongFragment game = openGame();
        // The game still reaches the reading state and keeps the first glass, without throwing.
        waitFor(() -> reading(game));
        assertEquals(R.drawable.glass_01_1, glassImage(game));
    }

    @Test
    public void backReturnsToStartScreen() {
        SelectSongFragment game = openGame();
        click(game.getView().findViewById(R.id.back_btn));
        assertTrue(activity.getFragmentManager().findFragmentByTag(StartFragment.ID).isAdded());
        assertNull(activity.getFragmentManager().findFragmentByTag(SelectSongFragment.ID));
    }

    @Test
    public void shareSendsPeakPercent() {
        SelectSongFragment game = openGame();
        // Sets the peak directly; the test expects 3800 to be reported as 11%.
        ReflectionHelpers.setField(game, "max", 3800);
        game.share();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(activity.getString(R.string.result) + "11%\n" + activity.getString(R.string.go),
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveToWavReplacesFileWithHeaderAndBuffer() throws Exception {
        File file = File.createTempFile("scream", ".wav");
        // A longer file filled with zeros, so the length check shows the file was replaced rather
        // than overwritten in place.
        Files.write(file.toPath(), new byte[100]);
        byte[] buffer = {1, 2, 3, 4};
        Utils.saveToWav(buffer, file.getPath(), 8000);
        byte[] wav = Files.readAllBytes(file.toPath());
        // 44 header bytes plus the 4-byte buffer.
        assertEquals(48, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("data", new String(wav, 36, 4));
        // SampleRate 8000, ByteRate 16000 and BlockAlign 2 for mono 16-bit samples.
        assertArrayEquals(new byte[]{0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0, 2, 0}, Arrays.copyOfRange(wav, 24, 34));
        assertArrayEquals(buffer, Arrays.copyOfRange(wav, 44, 48));
    }

    @Test
    public void leavingGameReleasesMicrophoneAndReturningListensAgain() throws InterruptedException {
        SelectSongFragment game = listen(0);
        waitFor(() -> reader != null);
        // Stopping the activity must end reading and release the recorder, which then reports an
        // uninitialized state.
        controller.pause().stop();
        assertFalse(reading(game));
        AudioRecord record = ReflectionHelpers.getField(game, "audioRecord");
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());

        // Blocks until the last reading thread ends, so reads after the restart come from a new
        // listening pass.
        reader.join();
        controller.restart().resume();
        sample = 3800;
        waitFor(() -> glassImage(game) != R.drawable.glass_01_1);
    }
}
