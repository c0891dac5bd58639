/*
 * Previews the chosen call screen in an ordinary activity. The video is a bundled one picked by
 * saved index, or a saved path with bundled video 1 as the fallback, and it loops once prepared.
 * The photo is the saved caller photo, or an asset image when none loads. Close shows an ad, opens
 * MainActivity and finishes.
 */
package zalnetec.videocallerringtone.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import zalnetec.videocallerringtone.ads.AdController;
import zalnetec.videocallerringtone.prefs.CallSettings;
import zalnetec.videocallerringtone.utils.AssetImageLoader;
import zalnetec.videocallerringtone.utils.ContactPhotoLoader;
import zalnetec.videocallerringtone.utils.MediaResources;
import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

public class PreviewActivity extends Activity {
    RelativeLayout blurLayout;
    ImageView closeButton;
    ImageView callerPhoto;
    CallSettings settings;
    VideoView videoView;
    AdController adController;

    /**
     * Created at the end of onCreate; only the close button uses it.
     */
    private void initAdController() {
        adController = new AdController(this, null);
    }

    /**
     * The saved caller photo wins. When it does not load, the asset image is shown.
     */
    private void showCallerPhoto() {
        Bitmap defaultPhoto = ContactPhotoLoader.load(settings.getCallerPhoto());
        if (defaultPhoto != null) {
            Log.e("callscr", "....... else  if");
            callerPhoto.setImageBitmap(defaultPhoto);
            return;
        }
        Log.e("callscr", "....... else");
        callerPhoto.setImageBitmap(AssetImageLoader.loadBitmap(this, "Outgoing/bapu.png"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);
        settings = CallSettings.getInstance(this);
        blurLayout = (RelativeLayout) findViewById(R.id.rl_blur_photo);
        closeButton = (ImageView) findViewById(R.id.img_close);
        callerPhoto = (ImageView) findViewById(R.id.img_caller_photo);
        videoView = (VideoView) findViewById(R.id.videoView);
        if (settings.isDefaultVideo()) {
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + MediaResources.videoIds[settings.getVideoIndex()]);
            videoView.setVideoURI(uri);
        } else {
            try {
                videoView.setVideoPath(settings.getVideoPath());
                Log.e("uri", settings.getVideoPath());
            } catch (Exception e) {
                Uri uri2 = Uri.parse("android.resource://" + getPackageName() + "/" + MediaResources.videoIds[1]);
                videoView.setVideoURI(uri2);
            }
        }
        videoView.start();
        // Looping is applied to the player in onPrepared, so the preview repeats.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        showCallerPhoto();
        initAdController();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is shown before MainActivity starts and this activity finishes.
                adController.showAd();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The same flags OutgoingActivity uses, applied again each time the window regains focus.
        if (hasFocus) {
            blurLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
