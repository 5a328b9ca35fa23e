/*
 * Runs the glass-breaking screen. After an interstitial ad, or after skipping it, startLevel shows
 * an intact glass and starts a background thread that reads microphone PCM and counts loud buffers
 * in a row. Twenty of them call broke, which either shows a retry dialog or shows a shattered
 * glass and plays a sound, both through the UI thread. Tapping a broken glass moves to the next
 * level, and the dialog's ok button repeats the current one. The lifecycle callbacks stop, restart
 * and release the shared AudioRecord, and the fields max, sum, isReading and levelIsDone are
 * shared between the UI thread and the recording thread.
 */
package com.mireza.screammeter.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.mireza.screammeter.AutoResizeTextView;
import com.mireza.screammeter.InteractiveImageView;
import com.mireza.screammeter.MainActivity;
import com.mireza.screammeter.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SelectSongFragment extends BaseFragment {


    /**
     * Rows pick the picture state: row 0 is the intact glass, and rows 1 and 2 are two broken
     * variants. Columns pick one of five glasses, so a glass index must stay in 0..4.
     */
    private final static int[][] imgsIds = {{R.drawable.glass_01_1,
            R.drawable.glass_02_1, R.drawable.glass_03_1,
            R.drawable.glass_04_1, R.drawable.glass_05_1}, // tilted
            {R.drawable.glass_01_2, R.drawable.glass_02_2,
                    R.drawable.glass_03_2, R.drawable.glass_04_2,
                    R.drawable.glass_05_2}, // broke
            {R.drawable.glass_01_3, R.drawable.glass_02_3,
                    R.drawable.glass_03_3, R.drawable.glass_04_3,
                    R.drawable.glass_05_3} // broke2
    };
    public static final String ID = "SelectSongFragment";
    public static final String LOG_TAG = SelectSongFragment.class
            .getSimpleName();
    public static final int BUF_SIZE = 4096;
    /**
     * Static, so it counts onViewCreated calls across every instance of this fragment for the life
     * of the process; the start task compares it with 3.
     */
    static int nRun =0;
    ImageView glass;
    AutoResizeTextView dialog;
    InteractiveImageView ok;
    /**
     * Tried in this order by findAudioRecord; the first rate whose recorder initializes is used.
     */
    private static int[] mSampleRates = new int[]{11025, 8000, 22050, 44100};

    ImageView backDialog;
    private AudioRecord audioRecord;


    /**
     * Written by the UI thread and by the recording thread, and read by the recording loop as its
     * stop signal; volatile makes a write from one thread visible to the other.
     */
    private volatile boolean isReading = false;
    private boolean isChecked = false;
    /**
     * Level counter that only grows; startLevel maps it onto a glass with modulo 5.
     */
    private int levelId = 0;

    /**
     * Peak sample of the most recently read buffer, written by the recording thread and read by
     * share.
     */
    private int max = 0;
    /**
     * Number of loud buffers in a row; any quiet buffer resets it to zero.
     */
    private int sum = 0;

    /**
     * Set by broke on the recording thread and cleared by startLevel; it gates the glass tap and
     * the restart in onResume.
     */
    volatile boolean levelIsDone = false;

    Random random = new Random(System.currentTimeMillis());


    public SelectSongFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        nRun++;



        // Runs 150 ms later on the Timer's own thread, so it hops to the UI thread. If the
        // fragment has been detached by then, getBaseActivity returns null and the resulting
        // exception is swallowed by the empty catch.
        TimerTask startTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The third creation of this screen, or an ad that has not finished
                            // loading, skips the interstitial and starts level 0 at once;
                            // otherwise level 0 starts when the ad is closed.
                            if (nRun == 3 || !getBaseActivity().getmInterstitialAd().isLoaded()) {
                                getBaseActivity().getSendStat().showAD(100);
                                startLevel(0);

                            } else {


                                getBaseActivity().getmInterstitialAd().show();

                                getBaseActivity().getmInterstitialAd().setAdListener(new AdListener() {
                                    @Override
                                    public void onAdClosed () {
                                        super.onAdClosed();
                                        startLevel(0);
                                    }
                                });
                            }
                        }
                    });

                } catch (Exception e) {
                }
            }
        };
        Timer timer = new Timer();

        timer.schedule(startTask, 150);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select, container, false);
    }

    /**
     * Releases any previous recorder and builds a fresh one through findAudioRecord before
     * starting a new reader thread; id is the glass index later passed to broke.
     */
    private void startRecording(final int id) {
        max = 0;
        if (audioRecord == null) {
            Log.d(LOG_TAG, "another try to findRec");
            audioRecord = findAudioRecord();
        } else {

            try {
                audioRecord.release();
            } catch (Exception e) {
            }

            audioRecord = findAudioRecord();
        }
        // findAudioRecord() returns null when no recorder initializes; the glass then only waits.
        if (audioRecord != null) {
            audioRecord.startRecording();
        }
        // Set even when no recorder was found; the thread then skips its loop, so nothing happens
        // until the next startLevel.
        isReading = true;
        Thread recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {

                sum = 0;
                if (audioRecord != null) {
                    byte myBuffer[] = new byte[BUF_SIZE];

                    while (isReading) {

                        audioRecord.read(myBuffer, 0, BUF_SIZE);
                        // Reset per buffer so max reflects only the latest read, not the loudest
                        // moment of the level.
                        max = 0;
                        // Reads little-endian 16-bit PCM pairs; stopping at BUF_SIZE - 1 keeps i +
                        // 1 inside the buffer. The low byte is unsigned and the high byte signed,
                        // so 0x10, 0x80 gives 16 + (-128) * 256 = -32752.
                        for (int i = 0; i < BUF_SIZE - 1; i += 2) {
                            int val = (myBuffer[i] & 0xff) + myBuffer[i + 1] * 256;
                            if (max < val) {
                                max = val;
                            }
                        }
                        // Integer division makes this true for a peak of 3575 or more (3575 / 325
                        // = 11), while 3574 gives 10 and counts as quiet.
                        if (max / 325 > 10) {

                            sum++;

                        } else {
                            sum = 0;
                        }


                        // Twenty loud reads in a row are needed. With 4096-byte reads of mono
                        // 16-bit audio at 11025 Hz, each read is 2048 samples, about 0.19 s, so
                        // this is roughly 3.7 s of sustained scream.
                        if (sum >= 20 ) {

                            //Here you try to break the glass

                            broke(id);
                            // Ends the loop after this buffer, so broke runs once per
                            // startRecording.
                            isReading = false;
                        }
                        Log.d(LOG_TAG, "sum: " + sum);
                    }
                    try {
                        // Stops the recorder from the reader thread once the loop ends; any
                        // failure here is ignored.
                        audioRecord.stop();
                    } catch (Exception e) {
                    }
                }

            }

        });
        recordingThread.start();
    }

    /**
     * Only clears the flag; the reader thread finishes its current read before it notices, and
     * then stops the recorder itself.
     */
    private void stopRecording() {
        isReading = false;
    }

    /**
     * share your scream meter result
     */
    public void share() {
        // Converts the last buffer's peak to a percentage using the same divisor as the loudness
        // test: a peak of 32767 gives 32767 / 325 = 100.
        int m = max / 325;
        if (m > 100) {
            m = 100;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.result) + m + "%\n"
                        + getString(R.string.go));
        sendIntent.setType("text/plain");
        // Sent as ACTION_SEND with text/plain, so any app that accepts shared plain text can
        // receive the result.
        startActivity(sendIntent);
    }


    void showMyDialog () {
        // Called from the recording thread, so the views are touched only inside the UI-thread
        // runnable.
        getBaseActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ok.setVisibility(View.VISIBLE);
                dialog.setVisibility(View.VISIBLE);
                backDialog.setVisibility(View.VISIBLE);

            }
        });
    }


    /**
     * Runs on the recording thread, and a coin flip decides the outcome. On nonzero the glass
     * survives and the retry dialog appears with levelIsDone still false, so tapping the glass
     * does nothing. On zero the level is marked done and a randomly chosen broken picture of the
     * same glass is shown with a sound.
     */
    void broke (final int id) {

        if (random.nextInt(2) != 0) {
            showMyDialog();

        } else {
            // Set before the UI update is posted, so a tap arriving before the broken picture
            // appears already advances the level.
            levelIsDone = true;

            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    glass.setImageResource(imgsIds[random.nextBoolean() ? 1 : 2][id]);

                    try {
                        MainActivity.playSound();
                    } catch (Exception e) {

                    }
                }
            });

        }
    }


    void startLevel (int id) {
        // Wraps the level onto the five glasses; for example, id 7 gives 7 % 5 = 2, the third
        // glass. The same index then selects the broken picture in broke.
        final int glassIndex = id % imgsIds[0].length;
        glass.setImageResource(imgsIds[0][glassIndex]);
        // Cleared before recording starts so a tap on the new intact glass cannot skip it.
        levelIsDone = false;

        startRecording(glassIndex);

    }

    public void initViews(View v) {

        glass = v.findViewById(R.id.glass);

        glass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {

                // Only a shattered glass advances; the pre-increment makes the new level id the
                // one started.
                if (levelIsDone) {
                    startLevel(++levelId);
                }
            }
        });


        dialog = v.findViewById(R.id.dialog);
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fff.otf");
        dialog.setTypeface(myTypeface);
        backDialog = v.findViewById(R.id.backDialog);
        ok = v.findViewById(R.id.ok);
        ok.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick (View view) {
                ok.setVisibility(View.INVISIBLE);
                dialog.setVisibility(View.INVISIBLE);
                backDialog.setVisibility(View.INVISIBLE);
                // Repeats the same level, which also starts a new recording.
                startLevel(levelId);

            }
        });

        InteractiveImageView back = v.findViewById(R.id.back_btn);
        back.setOnClickListener(new InteractiveImageView.OnClickListener() {
            @Override
            public void onClick (View v) {

                getBaseActivity().setFragment(StartFragment.ID, false);
            }
        });


        max = 0;

    }

    /**
     * Tries each rate in mSampleRates order with 16-bit PCM only, mono before stereo, and returns
     * the first recorder whose state is initialized. Recorders that fail are released, exceptions
     * are logged, and null comes back when no combination works.
     */
    public AudioRecord findAudioRecord() {
        Log.d(LOG_TAG,"findAudioRecord");
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {

                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // Only ERROR_BAD_VALUE is filtered out; the size used is the minimum
                        // buffer the platform reports for that combination.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                            recorder.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onPause() {
        try {
            // stop is also called here directly; when audioRecord is null, the
            // NullPointerException is absorbed by the empty catch.
            stopRecording();
            audioRecord.stop();
        } catch (Exception e) {
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A glass that was listening when the screen paused listens again with a new recorder.
        if (audioRecord != null && !levelIsDone && ok.getVisibility() != View.VISIBLE) {
            startLevel(levelId);
        }
    }

    @Override
    public void onStop() {
        try {
            // Releases the recorder but keeps the reference, so onResume still sees it as
            // non-null, and startRecording later calls release on it again inside its try.
            audioRecord.release();
        } catch (Exception e) {
        }
        super.onStop();
    }
}
