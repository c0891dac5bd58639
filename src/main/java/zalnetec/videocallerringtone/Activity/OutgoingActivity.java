/*
 * Shows a call screen as a system overlay window that draws over other apps. The activity never
 * sets its own content view. onCreate inflates the layout and adds it through the WindowManager.
 * It binds the views, picks a looping video, fills in the caller's name and photo, and registers a
 * call-state listener. It also starts overlayKeeper, which re-adds the overlay whenever it has
 * left the window. The mute, speaker and record buttons share flags that endCall resets before it
 * ends the call by reflection, removes the overlay and finishes. onDestroy unregisters the
 * listener, stops the keeper and removes the overlay if it is still attached.
 */
package zalnetec.videocallerringtone.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.recording.CallRecorder;
import zalnetec.videocallerringtone.utils.AssetImageLoader;
import zalnetec.videocallerringtone.utils.ContactPhotoLoader;
import zalnetec.videocallerringtone.utils.MediaResources;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class OutgoingActivity extends Activity implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener, SlideToAnswerCall.AnswerCallListener {
    /**
     * While true, overlayKeeper stops re-adding the overlay.
     */
    boolean overlayDetached = false;
    Handler handler = new Handler();
    VideoView videoView;
    // Re-attaches the overlay whenever it has been removed from the window
    Runnable overlayKeeper = new Runnable() {
        @Override
        public void run() {
            // Adds the view only when it has no window token, that is, when it is not attached.
            // Adding a view that is already attached would throw.
            if (!(overlayView.getWindowToken() != null || overlayDetached)) {
                windowManager.addView(overlayView, overlayParams);
            }
            // Reposts itself on every run, so the keeper runs until removeCallbacks stops it. The
            // close and dialpad clicks, endCall and onDestroy each stop it.
            handler.postDelayed(overlayKeeper, 10);
        }
    };
    /**
     * True from a successful recorder start until the recording is stopped, either by a click or
     * by endCall.
     */
    boolean recording = false;
    boolean speakerOn = false;
    /**
     * The audio mode saved when the speaker goes on, restored when it goes off by a click.
     */
    int phoneMode;
    boolean muted = false;
    ImageView muteButton;
    ImageView speakerButton;
    ImageView dialpadButton;
    CallSettings settings;
    ImageView recordButton;
    ImageView photoView;
    /**
     * Layout flags plus immersive-sticky; onWindowFocusChanged adds hide-navigation and fullscreen
     * on top of these.
     */
    int immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Starts at 0, the value of CALL_STATE_IDLE, so an idle report before any other state ends
     * nothing.
     */
    private int callState;
    String recordingName;
    CallRecorder recorder;
    RelativeLayout blurLayout;
    String contactName = "";
    String contactNumber = "";
    View overlayView;
    WindowManager.LayoutParams overlayParams;
    WindowManager windowManager;
    Chronometer callTimer;
    LinearLayout acceptButtons;
    TextView nameText;
    TextView numberText;
    TextView callingText;
    private SlideToAnswerCall answerSlider;
    private AudioManager audioManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Scans the app folder on external storage for a regular file with exactly this name. The
     * folder is named from the app_name string and is created if missing. When listFiles returns
     * null, the length is 0 and the result is false.
     */
    private boolean photoExists(String fileName) {
        boolean bStatus = false;
        Log.e("outgoing", "..............4");
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        String mediaPath = getString(R.string.app_name);
        File folder = new File(sdcardPath + "/" + mediaPath + "/");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File[] fileArray = folder.listFiles();
        int length = fileArray == null ? 0 : fileArray.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            } else if (fileArray[i].isFile() && fileArray[i].getName().equals(fileName)) {
                bStatus = true;
                break;
            } else {
                i++;
            }
        }
        return bStatus;
    }

    /**
     * Looks up the display name of the first contact that matches the encoded number. When there
     * is no match, contactName keeps its earlier value, "" by default.
     */
    private void lookupContactName(String phNumber) {
        Cursor c = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phNumber)), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        if (c.moveToFirst()) {
            contactName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        c.close();
    }

    private void updateCallerDisplay() {
        Log.e("outgoing", "..............3");
        // A null or empty name is replaced by "Unknown" before it is shown.
        if (contactName == null || contactName.isEmpty()) {
            contactName = "Unknown";
            nameText.setText(contactName);
        } else {
            nameText.setText(contactName);
        }
        numberText.setText(contactNumber);
        showCallerMedia();
    }

    private void showCallerMedia() {
        // Keeps only digits, so "+1 (555) 010-0199" becomes "15550100199" and the file looked for
        // is "photo_15550100199.png". With an empty number the file is "photo_.png".
        String contactNum = contactNumber.replaceAll("[^0-9]", "");
        String filename = "photo_" + contactNum + ".png";
        Bitmap defaultPhoto = ContactPhotoLoader.load(settings.getCallerPhoto());
        // Priority: a per-number photo in the app folder, then the saved caller photo, then a
        // video source chosen the same way as in onCreate.
        if (photoExists(filename)) {
            // getAppFolderPath builds the same folder path that photoExists scanned, so the file
            // just found is decoded.
            Bitmap myBitmap = BitmapFactory.decodeFile(getAppFolderPath() + filename);
            photoView.setImageBitmap(myBitmap);
        } else if (defaultPhoto != null) {
            photoView.setImageBitmap(defaultPhoto);
        } else if (settings.isDefaultVideo()) {
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + MediaResources.videoIds[settings.getVideoIndex()]);
            videoView.setVideoURI(uri);
            Log.e("Videopath uri ifblock", "" + uri);
        } else {
            try {
                videoView.setVideoPath(settings.getVideoPath());
                Log.e("Videopath  screen try", "" + settings.getVideoPath());
            } catch (Exception e) {
                // If setting the saved path throws, the bundled video at index 1 is used instead.
                Uri uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + MediaResources.videoIds[1]);
                videoView.setVideoURI(uri2);
                Log.e("Videopath  screen catch", "" + uri2);
            }
        }
    }

    /**
     * Ends with a slash so a file name can be appended directly.
     */
    private String getAppFolderPath() {
        String sdcardPath = Environment.getExternalStorageDirectory().toString();
        String mediaPath = getString(R.string.app_name);
        return sdcardPath + "/" + mediaPath + "/";
    }

    @Override
    public void onAccept() {
        callingText.setVisibility(View.GONE);
        acceptButtons.setVisibility(View.VISIBLE);
        callTimer.setVisibility(View.VISIBLE);
        answerSlider.setVisibility(View.GONE);
        if (!videoView.isPlaying()) {
            videoView.start();
        }
        // Simulates a headset hook press to pick up the call
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without the right to inject keys the command exits with an error.
                    if (Runtime.getRuntime().exec("input keyevent " + KeyEvent.KEYCODE_HEADSETHOOK).waitFor() != 0) {
                        throw new IOException("input keyevent failed");
                    }
                } catch (IOException | InterruptedException e) {
                    // Fallback: sends a key-down and then a key-up media-button broadcast, in that
                    // order, to form one press. Only receivers holding CALL_PRIVILEGED get them.
                    sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), "android.permission.CALL_PRIVILEGED");
                    sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)), "android.permission.CALL_PRIVILEGED");
                }
            }
        }).start();
        // Resets the base to now so the chronometer counts from zero at answer time, even though
        // startTimer already ran in onCreate.
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
    }

    /**
     * Called at the end of onCreate, so the timer runs from the moment the screen opens.
     */
    public void startTimer() {
        callingText.setVisibility(View.GONE);
        callTimer.setVisibility(View.VISIBLE);
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
    }

    @Override
    public void onReject() {
        endCall();
    }

    /**
     * Called by the end button, by the slider's reject and by the listener when the state goes
     * idle after ringing or off-hook. The keeper is stopped first, otherwise it would re-add the
     * overlay after removeView further down.
     */
    public void endCall() {
        handler.removeCallbacks(overlayKeeper);
        callTimer.stop();
        callTimer.setVisibility(View.GONE);
        if (recording) {
            recorder.stop();
            // The path shown is the external storage root plus recordingName, which already holds
            // the app folder and the Recording subfolder.
            Toast.makeText(this, "Recording saved to : " + Environment.getExternalStorageDirectory() + "/" + recordingName, Toast.LENGTH_LONG).show();
            recording = false;
            recordButton.setImageResource(R.drawable.record_select);
            recording = false;
        }
        if (speakerOn) {
            speakerOn = false;
            // Turning the speaker off here sets MODE_NORMAL rather than the saved phoneMode.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            speakerButton.setImageResource(R.drawable.specker_select);
        }
        if (muted) {
            muted = false;
            muteButton.setImageResource(R.drawable.mute_on);
            audioManager.setMicrophoneMute(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        answerSlider.setVisibility(View.GONE);
        // Ends the call through the hidden ITelephony interface
        try {
            TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Method m = telephonyService.getClass().getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephony = m.invoke(telephonyService);
            // A failure in any reflection step is caught and logged, so the overlay is still
            // removed and the activity still finishes.
            telephony.getClass().getDeclaredMethod("endCall").invoke(telephony);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Error", "FATAL ERROR: could not connect to telephony subsystem");
            Log.e("Error", "Exception object: " + ex);
        }
        try {
            // removeView throws IllegalArgumentException for a view that is not attached. It is
            // caught so finish still runs, and onDestroy checks the window token before removing.
            windowManager.removeView(overlayView);
        } catch (IllegalArgumentException e2) {
            Log.e("WM", "view not found");
        }
        Log.e("outgoing", "finished");
        finish();
    }

    /**
     * Flips hide-navigation, fullscreen and immersive-sticky, each gated by SDK level, so calling
     * it twice restores the original flags. The log check tests the same immersive-sticky flag.
     */
    public void toggleImmersiveMode() {
        int currentVisibility = getWindow().getDecorView().getSystemUiVisibility();
        // (x | F) == x holds exactly when bit F is already set in x.
        if ((currentVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == currentVisibility) {
            Log.i("", "Turning immersive mode mode off. ");
        } else {
            Log.i("", "Turning immersive mode mode on.");
        }
        int newVisibility = currentVisibility;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newVisibility ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newVisibility ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newVisibility ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newVisibility);
    }

    /**
     * An empty body, so Back does not close the call screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close takes the overlay down and finishes without ending the call. The keeper is
            // removed first so it cannot re-add the view.
            case R.id.img_close:
                handler.removeCallbacks(overlayKeeper);
                windowManager.removeView(overlayView);
                finish();
                return;
            // Same teardown as close, then opens the system dialer with ACTION_DIAL.
            case R.id.btn_dialpad:
                handler.removeCallbacks(overlayKeeper);
                windowManager.removeView(overlayView);
                finish();
                startActivity(new Intent(Intent.ACTION_DIAL));
                return;
            case R.id.btn_mute:
                // The AudioManager is fetched again on each mute click. Mute and unmute both set
                // the in-call mode.
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The first click mutes the microphone; the next click unmutes it and shows the
                // mute_off icon.
                if (!muted) {
                    muted = true;
                    muteButton.setImageResource(R.drawable.mute_on);
                    audioManager.setMicrophoneMute(true);
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    return;
                }
                audioManager.setMicrophoneMute(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                muted = false;
                muteButton.setImageResource(R.drawable.mute_off);
                return;
            case R.id.btn_speaker:
                if (!speakerOn) {
                    // Keeps the mode from before the speaker went on; the off branch restores it.
                    phoneMode = audioManager.getMode();
                    speakerButton.setImageResource(R.drawable.specker_select);
                    speakerOn = true;
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                    Toast.makeText(this, "Speaker is on.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Off branch: restores the mode saved at the last speaker-on click.
                speakerButton.setImageResource(R.drawable.specker_deselect);
                speakerOn = false;
                audioManager.setMode(phoneMode);
                audioManager.setSpeakerphoneOn(false);
                Toast.makeText(this, "Speaker is off.", Toast.LENGTH_SHORT).show();
                return;
            case R.id.btn_record:
                // While recording, the icon is record_deselect; when idle, it is record_select.
                if (!recording) {
                    recordButton.setImageResource(R.drawable.record_deselect);
                    recording = true;
                    File dirs = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Recording/");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                    // A path relative to external storage. For example, a contact "Unknown" at
                    // time 123 gives <app_name>/Recording/Unknown_123.
                    recordingName = getString(R.string.app_name) + "/Recording/" + contactName + "_" + System.currentTimeMillis();
                    recorder = new CallRecorder(recordingName);
                    try {
                        recorder.start();
                        Toast.makeText(this, "Recording start.", Toast.LENGTH_LONG).show();
                        return;
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                        recordButton.setImageResource(R.drawable.record_select);
                        recording = false;
                        return;
                    }
                } else {
                    recordButton.setImageResource(R.drawable.record_select);
                    recording = false;
                    recorder.stop();
                    Toast.makeText(this, "Recording saved to : " + Environment.getExternalStorageDirectory() + "/" + recordingName, Toast.LENGTH_LONG).show();
                    recording = false;
                    return;
                }
            case R.id.btn_call_end:
                endCall();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.e("Outgoing", "on create CallerScreenActivity");
        toggleImmersiveMode();
        overlayParams = new WindowManager.LayoutParams();
        // A system-level window type so the overlay appears over other apps. Not focusable and not
        // touch-modal, so touches outside it pass to the windows behind.
        overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        overlayParams.gravity = Gravity.TOP;
        overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Inflated with a null parent because the view is added straight to the WindowManager
        // rather than to the activity.
        overlayView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_outgoing, null);
        blurLayout = (RelativeLayout) overlayView.findViewById(R.id.rl_blur_photo);

        // Attached here first; from then on, the keeper's window-token check decides whether to
        // re-add it.
        windowManager.addView(overlayView, overlayParams);
        Log.e("outgoing", "..............1");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        settings = CallSettings.getInstance(this);
        answerSlider = (SlideToAnswerCall) overlayView.findViewById(R.id.slidetoanswercall);
        answerSlider.setOnAnswerListener(this);
        callTimer = (Chronometer) overlayView.findViewById(R.id.chonometer);
        nameText = (TextView) overlayView.findViewById(R.id.txt_contact_name);
        numberText = (TextView) overlayView.findViewById(R.id.txt_contact_number);
        callingText = (TextView) overlayView.findViewById(R.id.txt_calling);
        videoView = (VideoView) overlayView.findViewById(R.id.videoView);
        // Looping is set on the player once it is prepared, so the chosen video repeats.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        // The same source choice as in showCallerMedia: a bundled video by saved index, or the
        // saved path with bundled index 1 as the fallback.
        if (settings.isDefaultVideo()) {
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + MediaResources.videoIds[settings.getVideoIndex()]);
            videoView.setVideoURI(uri);
            Log.e("Videopath uri ifblock", "" + uri);
        } else {
            try {
                videoView.setVideoPath(settings.getVideoPath());
                Log.e("Videopath  screen try", "" + settings.getVideoPath());
            } catch (Exception e) {
                Uri uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + MediaResources.videoIds[1]);
                videoView.setVideoURI(uri2);
                Log.e("Videopath  screen catch", "" + uri2);
            }
        }
        videoView.start();
        acceptButtons = (LinearLayout) overlayView.findViewById(R.id.ll_call_accept_btns);
        photoView = (ImageView) overlayView.findViewById(R.id.img_caller_photo);
        // A placeholder from assets. updateCallerDisplay replaces it when a per-number or saved
        // caller photo exists.
        photoView.setImageBitmap(AssetImageLoader.loadBitmap(this, "Outgoing/bapu.png"));
        muteButton = (ImageView) overlayView.findViewById(R.id.btn_mute);
        speakerButton = (ImageView) overlayView.findViewById(R.id.btn_speaker);
        recordButton = (ImageView) overlayView.findViewById(R.id.btn_record);
        dialpadButton = (ImageView) overlayView.findViewById(R.id.btn_dialpad);
        Log.e("outgoing", "..............2");
        overlayView.findViewById(R.id.img_close).setOnClickListener(this);
        overlayView.findViewById(R.id.btn_dialpad).setOnClickListener(this);
        overlayView.findViewById(R.id.btn_mute).setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        dialpadButton.setOnClickListener(this);
        overlayView.findViewById(R.id.btn_call_end).setOnClickListener(this);
        // The number comes from the "incomingnumber" extra. With no extras, contactNumber stays ""
        // and the name shows as "Unknown".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contactNumber = extras.getString("incomingnumber");
            lookupContactName(contactNumber);
        }
        updateCallerDisplay();
        // callState holds the last reported state. A change to idle after ringing or off-hook
        // ends the screen, while idle after idle does nothing.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    callState = state;
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        endCall();
                    }
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {
                        endCall();
                    }
                    callState = state;
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    callState = state;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // Registered for call-state changes only; onDestroy unregisters with LISTEN_NONE.
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            telephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // The first keeper check runs 10 ms after onCreate.
        handler.postDelayed(overlayKeeper, 10);
        startTimer();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            blurLayout.setSystemUiVisibility(immersiveFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onRestart() {
        Log.e("onRestart", "............outgoing");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.e("onResume", "............outgoing");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.e("onPause", "............outgoing");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the video player before the rest of the teardown.
        videoView.stopPlayback();
        // Stops listening, stops the keeper and takes the overlay down on every way out.
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            telephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        handler.removeCallbacks(overlayKeeper);
        // The overlay is removed only while it is attached, because endCall or a close click may
        // already have removed it.
        if (overlayView.getWindowToken() != null) {
            windowManager.removeView(overlayView);
        }
        Log.e("outgoing", "onDestroy");
        super.onDestroy();
    }
}
