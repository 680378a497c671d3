/*
 * Builds its whole overlay in code and drives a PolyvVideoView given through setMediaPlayer, which
 * may be null before that call. One main-thread handler runs two tasks. One is an update loop that
 * refreshes the seek bar, time texts and play icon every second while shown; the other is a hide
 * task that ends the display. The seek bar works in thousandths of the duration, converted both
 * ways with long arithmetic. Callers use reset while loading, prepareControls once the video is
 * ready, and release when done so that no task stays queued.
 */
package com.norteno.dahai.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.easefun.polyvsdk.video.PolyvBaseMediaController;
import com.easefun.polyvsdk.video.PolyvVideoView;
import com.norteno.dahai.R;
import com.norteno.dahai.tools.DateUtils;
import com.norteno.dahai.ui.widget.rangebar.RangeBar;

import java.util.List;

/**
 * Overlay over the video: title and the "这听不懂" button at the top, and play/pause, current
 * time, the seek bar with question marks, total time and the download button at the bottom. It
 * hides itself a while after it is shown.
 */
public class PlayerMediaController extends PolyvBaseMediaController {

    /**
     * Called on every progress refresh with the current position as formatted time, including
     * while dragging, when the bar itself is frozen.
     */
    public interface OnUpdateProgressListener {
        void onUpdateProgress(String progress);
    }

    /**
     * How long show keeps the overlay up before hideTask runs.
     */
    private static final int DEFAULT_SHOW_MILLIS = 3000;
    /**
     * Seek bar range: progress 500 means half the duration, whatever the video's length.
     */
    private static final int SEEK_BAR_MAX = 1000;

    /**
     * Null until setMediaPlayer is called; every use checks it, and toMillis is reached only from
     * paths that already did.
     */
    private PolyvVideoView player;
    private TextView titleView;
    private Button notUnderstandButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private RangeBar seekBar;
    private TextView totalTimeView;
    private ImageButton downloadButton;
    private OnUpdateProgressListener onUpdateProgressListener;
    /**
     * Mirrors the visibility set by showFor and hide, and is what isShowing reports.
     */
    private boolean showing;
    /**
     * True while the thumb is held; updateProgress then leaves the bar and time text alone so
     * playback updates do not pull the thumb back.
     */
    private boolean dragging;

    /**
     * Bound to the main looper, so both tasks touch views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself every second, so the loop runs until hide, showFor or release removes
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    public PlayerMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp converted to pixels for this screen's density.
        int padding = dp(8);

        LinearLayout topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(padding, padding, padding, padding);
        // Semi-transparent black ARGB background, so the video shows through the bar.
        topBar.setBackgroundColor(0x80000000);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        // Zero width with weight 1 lets the title take whatever space the button leaves, and
        // single-line keeps the bar one row high.
        topBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        notUnderstandButton = new Button(context);
        notUnderstandButton.setText("这听不懂");
        topBar.addView(notUnderstandButton);
        addView(topBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(padding, 0, padding, 0);
        bottomBar.setBackgroundColor(0x80000000);
        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        bottomBar.addView(playButton);
        currentTimeView = new TextView(context);
        currentTimeView.setTextColor(Color.WHITE);
        bottomBar.addView(currentTimeView);
        seekBar = new RangeBar(context);
        seekBar.setMax(SEEK_BAR_MAX);
        // Same weight layout: the seek bar stretches between the two time texts.
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        totalTimeView = new TextView(context);
        totalTimeView.setTextColor(Color.WHITE);
        bottomBar.addView(totalTimeView);
        downloadButton = new ImageButton(context);
        downloadButton.setBackgroundColor(Color.TRANSPARENT);
        downloadButton.setImageResource(R.drawable.icon_download);
        bottomBar.addView(downloadButton);
        addView(bottomBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Refreshes the icon at once instead of waiting for the next tick; show then
                // restarts the hide countdown.
                updateProgress();
                show();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // Only the time text follows the thumb while dragging, and the seek itself
                    // waits for release. With a 200000 ms video, progress 250 shows 50000 ms.
                    currentTimeView.setText(DateUtils.formatDuration(toMillis(progress)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // Stops the hide countdown so the overlay cannot vanish mid-drag; the update loop
                // keeps running but skips the bar.
                handler.removeCallbacks(hideTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null) {
                    // Seeks once, on release, rather than once per progress change.
                    player.seekTo(toMillis(bar.getProgress()));
                }
                show();
            }
        });
        // Starts hidden, with seeking disabled until prepareControls.
        reset();
    }

    @Override
    public void setMediaPlayer(PolyvVideoView player) {
        this.player = player;
    }

    /**
     * Puts the controller over the video layout, if it is not already in it.
     */
    public void attachTo(ViewGroup videoLayout) {
        // A view can have only one parent, so it is first removed from any old one, because
        // addView would otherwise throw IllegalStateException. Calling again with the same layout
        // does nothing.
        if (getParent() != videoLayout) {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            videoLayout.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The loading state: hidden, nothing played, no seeking.
     */
    public void reset() {
        seekBar.setProgress(0);
        // Seeking stays off until prepareControls is called.
        seekBar.setEnabled(false);
        currentTimeView.setText(DateUtils.formatDuration(0));
        totalTimeView.setText(DateUtils.formatDuration(0));
        playButton.setImageResource(android.R.drawable.ic_media_play);
        hide();
    }

    /**
     * The video is prepared: its length is shown and seeking allowed.
     */
    public void prepareControls() {
        seekBar.setEnabled(true);
        if (player != null) {
            // Without a player, the total time keeps the value reset wrote.
            totalTimeView.setText(DateUtils.formatDuration(player.getDuration()));
        }
        show();
    }

    /**
     * The question points in milliseconds, marked on the seek bar.
     */
    public void setTicksMillis(List<Integer> ticksMillis) {
        // Marks are placed against the player's current duration, or 0 when no player is set, so
        // set the player first.
        seekBar.setTicks(ticksMillis, player == null ? 0 : player.getDuration());
    }

    public void setDownloadImageButtonRes(@DrawableRes int resId) {
        downloadButton.setImageResource(resId);
    }

    public void setDownloadButtonOnClickListener(View.OnClickListener listener) {
        downloadButton.setOnClickListener(listener);
    }

    public void setOnUpdateProgressListener(OnUpdateProgressListener listener) {
        this.onUpdateProgressListener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public RangeBar getSeekBar() {
        return seekBar;
    }

    public Button getNotUnderstandBtn() {
        return notUnderstandButton;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        showFor(DEFAULT_SHOW_MILLIS);
    }

    public void showFor(int millis) {
        showing = true;
        setVisibility(VISIBLE);
        // Removing before posting keeps a single update loop however often show is called; the
        // post runs one refresh right away.
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
        handler.removeCallbacks(hideTask);
        // Each call restarts the countdown: showing at 0 s and again at 2 s hides the overlay at 5
        // s with the default 3000 ms.
        handler.postDelayed(hideTask, millis);
    }

    public void hide() {
        showing = false;
        setVisibility(GONE);
        // Also stops the update loop, so nothing refreshes while the overlay is gone.
        handler.removeCallbacks(updateTask);
        handler.removeCallbacks(hideTask);
    }

    public void release() {
        // Drops every pending task; without this, the self-reposting update loop would keep
        // running and keep holding this view.
        handler.removeCallbacksAndMessages(null);
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // Skipped while dragging, and while the duration is 0 to avoid dividing by zero; the play
        // icon and the listener below still update.
        if (!dragging && duration > 0) {
            // Long arithmetic avoids overflow, since 2200000 ms times 1000 exceeds the int range.
            // For example, position 90000 of 360000 gives 250.
            seekBar.setProgress((int) ((long) position * SEEK_BAR_MAX / duration));
            currentTimeView.setText(DateUtils.formatDuration(position));
        }
        playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        if (onUpdateProgressListener != null) {
            // Reports the position even when the bar was not updated.
            onUpdateProgressListener.onUpdateProgress(DateUtils.formatDuration(position));
        }
    }

    private int toMillis(int progress) {
        // Inverse of the mapping in updateProgress: progress 250 of a 360000 ms video gives 90000
        // ms. It reads player without checking for null.
        return (int) ((long) progress * player.getDuration() / SEEK_BAR_MAX);
    }

    private int dp(int value) {
        // Converts density-independent pixels to device pixels, truncating any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
