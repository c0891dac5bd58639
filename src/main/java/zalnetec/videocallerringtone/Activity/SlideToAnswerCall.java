/*
 * A call-answer control with two sliders: accept rests at 10, and dragging it to 90 or more calls
 * onAccept; reject rests at 90, and dragging it to 10 or less calls onReject. A slider released
 * short of its threshold snaps back to its resting value with its icon fully opaque. While a
 * slider moves, its icon's alpha follows the progress. When no listener is set, reaching either
 * threshold does nothing.
 */
package zalnetec.videocallerringtone.Activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import zalnetec.videoringtone.callerscreen.callerid.videocallerid.R;

import java.io.IOException;

public class SlideToAnswerCall extends LinearLayout {

    private SeekBar acceptSeekBar;

    private SeekBar rejectSeekBar;

    public SlideToAnswerCall(Context context) {
        super(context);
        initLayout(context);
    }

    public SlideToAnswerCall(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public SlideToAnswerCall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SlideToAnswerCall(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout(context);
    }

    /**
     * Puts both sliders at rest and shows both icons. initLayout calls it before attaching the
     * listeners, so this first call leaves the icon alphas as the layout set them. A slider that
     * reached its threshold stays where it was released until this method is called again.
     */
    public void resetSliders() {
        acceptSeekBar.setProgress(10);
        rejectSeekBar.setProgress(90);
        rejectIcon.setVisibility(VISIBLE);
        acceptIcon.setVisibility(VISIBLE);
    }

    public void initLayout(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_slide_to_call_answer, this, true);

        acceptSeekBar = (SeekBar) findViewById(R.id.seekbar_accept_call);
        rejectSeekBar = (SeekBar) findViewById(R.id.seekbar_reject_call);

        // The icons must be looked up before resetSliders runs, because it uses both of them.
        acceptIcon = (ImageView) findViewById(R.id.img_scroll_call_accept);

        rejectIcon = (ImageView) findViewById(R.id.img_scroll_call_reject);
        resetSliders();

        acceptSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress from 0 to 100 onto 0 to 255 using integer division, then inverts
                // it, so the accept icon fades as it is dragged right. Progress 50 gives val 127
                // and alpha 128.
                int val = progress * 255 / 100;
                acceptIcon.setAlpha(255 - val);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() >= 90) {
                    if (answerListener != null) {
                        Log.e("Accept", "..................................");
                        answerListener.onAccept();
                    }
                } else {
                    acceptSeekBar.setProgress(10);
                    acceptIcon.setAlpha(255);
                }
            }
        });

        rejectSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int val = progress * 255 / 100;
                // The reject icon's alpha rises with progress, so it fades as the slider is
                // dragged left. At the rest value of 90 the alpha is 229, and at 10 it is 25.
                rejectIcon.setAlpha(val);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() <= 10) {
                    if (answerListener != null) {
                        try {
                            // onReject may throw IOException, which is logged here so that it does
                            // not escape the SeekBar callback.
                            answerListener.onReject();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    rejectSeekBar.setProgress(90);
                    rejectIcon.setAlpha(255);
                }
            }
        });
    }

    /**
     * Set through setOnAnswerListener. While it is null, reaching either threshold does nothing.
     */
    public AnswerCallListener answerListener;

    ImageView acceptIcon;
    ImageView rejectIcon;

    public void setOnAnswerListener(AnswerCallListener listener) {
        this.answerListener = listener;
    }

    public interface AnswerCallListener {
        public void onAccept();

        /**
         * Declared to throw IOException, which the reject slider catches and logs.
         */
        public void onReject() throws IOException;
    }
}
