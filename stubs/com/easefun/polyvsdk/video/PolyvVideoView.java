// Stand-in for the Polyv video player view: draws and decodes nothing; its position advances with
// SystemClock.uptimeMillis on the main looper, so time points, pauses, seeks and the end fire.
package com.easefun.polyvsdk.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureClickListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureLeftDownListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureLeftUpListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureRightDownListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureRightUpListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureSwipeLeftListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnGestureSwipeRightListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnPlayPauseListener;
import com.easefun.polyvsdk.video.listener.IPolyvOnVideoPlayErrorListener2;

import java.io.File;

public class PolyvVideoView extends PolyvVideoViewListenerEvent {
    /** The app passes no length for a video, so every video lasts this long (the replacement server's 00:30). */
    private static final int DEFAULT_DURATION = 30 * 1000;
    /** Error code for a missing downloaded file ("找不到本地下载的视频文件"). */
    private static final int ERROR_LOCAL_FILE_MISSING = 30002;

    private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4,
            COMPLETED = 5, ERROR = 6;
    private static final int SWIPE = 1, LEFT_SIDE = 2, RIGHT_SIDE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completionTask = new Runnable() {
        @Override public void run() {
            complete();
        }
    };
    private int state = IDLE;
    private boolean startWhenPrepared;
    private int duration;
    /** Position at playStartedAt while playing, else the current position. */
    private int position;
    private long playStartedAt;
    private int volume = 50;

    private View bufferingIndicator;
    private boolean needGestureDetector;
    private GestureDetector gestureDetector;
    private int gestureArea;
    private boolean gestureForward;

    private IPolyvOnPlayPauseListener onPlayPauseListener;
    private IPolyvOnVideoPlayErrorListener2 onVideoPlayErrorListener;
    private IPolyvOnGestureClickListener onGestureClickListener;
    private IPolyvOnGestureSwipeLeftListener onGestureSwipeLeftListener;
    private IPolyvOnGestureSwipeRightListener onGestureSwipeRightListener;
    private IPolyvOnGestureLeftUpListener onGestureLeftUpListener;
    private IPolyvOnGestureLeftDownListener onGestureLeftDownListener;
    private IPolyvOnGestureRightUpListener onGestureRightUpListener;
    private IPolyvOnGestureRightDownListener onGestureRightDownListener;

    public PolyvVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(PolyvBaseMediaController controller) {
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    /**
     * This switch, and the teaser, question, SRT, preload and auto-continue ones below, are
     * ignored in this stub, so none of those features ever shows; the real view honours them.
     */
    public void setOpenAd(boolean open) {
    }

    public void setOpenTeaser(boolean open) {
    }

    public void setOpenQuestion(boolean open) {
    }

    public void setOpenSRT(boolean open) {
    }

    public void setOpenPreload(boolean open, int seconds) {
    }

    public void setAutoContinue(boolean autoContinue) {
    }

    public void setNeedGestureDetector(boolean need) {
        needGestureDetector = need;
    }

    public void setPlayerBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    /**
     * Prepares asynchronously, then starts by itself. With mustFromLocal the video must have been
     * downloaded (bitRate 0 takes any downloaded bit rate), else error 30002.
     */
    public void setVid(final String vid, final int bitRate, final boolean mustFromLocal) {
        // Nothing is fetched in this stub, so any vid prepares on the next main-loop turn unless
        // mustFromLocal finds no file; the real view loads the video first.
        release();
        state = PREPARING;
        startWhenPrepared = true;
        showBuffering(true);
        handler.post(new Runnable() {
            @Override public void run() {
                showBuffering(false);
                if (mustFromLocal && !hasLocalFile(vid, bitRate)) {
                    state = ERROR;
                    if (onVideoPlayErrorListener != null) {
                        onVideoPlayErrorListener.onVideoPlayError(ERROR_LOCAL_FILE_MISSING);
                    }
                    return;
                }
                duration = DEFAULT_DURATION;
                state = PREPARED;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared();
                }
                if (state == PREPARED && startWhenPrepared) {
                    start();
                }
            }
        });
    }

    private static boolean hasLocalFile(String vid, int bitRate) {
        File dir = PolyvSDKClient.getInstance().getDownloadDir();
        if (dir == null || vid == null) {
            return false;
        }
        if (bitRate > 0) {
            return new File(dir, vid + "_" + bitRate + ".mp4").isFile();
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(vid + "_") && name.endsWith(".mp4")
                        && name.substring(vid.length() + 1, name.length() - 4).matches("[0-9]+")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showBuffering(boolean show) {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void start() {
        if (state == PREPARING) {
            startWhenPrepared = true;
            return;
        }
        if (state != PREPARED && state != PAUSED && state != COMPLETED) {
            return;
        }
        if (state == COMPLETED && position >= duration) {
            position = 0;
        }
        state = PLAYING;
        playStartedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(completionTask);
        handler.postDelayed(completionTask, duration - position);
        if (onPlayPauseListener != null) {
            onPlayPauseListener.onPlay();
        }
    }

    public void pause() {
        if (state == PREPARING) {
            startWhenPrepared = false;
            return;
        }
        if (state != PLAYING) {
            return;
        }
        position = getCurrentPosition();
        state = PAUSED;
        handler.removeCallbacks(completionTask);
        if (onPlayPauseListener != null) {
            onPlayPauseListener.onPause();
        }
    }

    /**
     * While playing, playing on from the new position (a seek to the end completes on the next
     * loop); otherwise a seek to the end completes at once. The completed state lasts until start().
     */
    public void seekTo(int millis) {
        if (!isInPlaybackState()) {
            return;
        }
        position = Math.max(0, Math.min(millis, duration));
        handler.post(new Runnable() {
            @Override public void run() {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete();
                }
            }
        });
        if (state == PLAYING) {
            playStartedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(completionTask);
            handler.postDelayed(completionTask, duration - position);
        } else if (position >= duration && state != COMPLETED) {
            complete();
        }
    }

    private void complete() {
        handler.removeCallbacks(completionTask);
        position = duration;
        state = COMPLETED;
        if (onPlayPauseListener != null) {
            onPlayPauseListener.onCompletion();
        }
    }

    public int getCurrentPosition() {
        if (state == PLAYING) {
            return (int) Math.min(duration, position + SystemClock.uptimeMillis() - playStartedAt);
        }
        return position;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public boolean isPauseState() {
        return state == PAUSED;
    }

    public boolean isInPlaybackState() {
        return state == PREPARED || state == PLAYING || state == PAUSED || state == COMPLETED;
    }

    public boolean isCompletedState() {
        return state == COMPLETED;
    }

    public int getStayTimeDuration() {
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * In this stub the value is only stored for getVolume and no sound changes, unlike the real
     * player.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** Pauses a playing video; true iff it did, so that onActivityResume plays it again. */
    public boolean onActivityStop() {
        if (state == PLAYING) {
            pause();
            return true;
        }
        return false;
    }

    public void onActivityResume() {
        if (state == PAUSED) {
            start();
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        state = IDLE;
        position = 0;
        duration = 0;
    }

    public void destroy() {
        release();
    }

    public void setOnPlayPauseListener(IPolyvOnPlayPauseListener listener) {
        onPlayPauseListener = listener;
    }

    public void setOnVideoPlayErrorListener(IPolyvOnVideoPlayErrorListener2 listener) {
        onVideoPlayErrorListener = listener;
    }

    public void setOnGestureClickListener(IPolyvOnGestureClickListener listener) {
        onGestureClickListener = listener;
    }

    public void setOnGestureSwipeLeftListener(IPolyvOnGestureSwipeLeftListener listener) {
        onGestureSwipeLeftListener = listener;
    }

    public void setOnGestureSwipeRightListener(IPolyvOnGestureSwipeRightListener listener) {
        onGestureSwipeRightListener = listener;
    }

    public void setOnGestureLeftUpListener(IPolyvOnGestureLeftUpListener listener) {
        onGestureLeftUpListener = listener;
    }

    public void setOnGestureLeftDownListener(IPolyvOnGestureLeftDownListener listener) {
        onGestureLeftDownListener = listener;
    }

    public void setOnGestureRightUpListener(IPolyvOnGestureRightUpListener listener) {
        onGestureRightUpListener = listener;
    }

    public void setOnGestureRightDownListener(IPolyvOnGestureRightDownListener listener) {
        onGestureRightDownListener = listener;
    }

    /** A tap (or a click from code) reaches the gesture click listener. */
    @Override public boolean performClick() {
        super.performClick();
        if (onGestureClickListener != null) {
            onGestureClickListener.callback(false, false);
        }
        return true;
    }

    /**
     * With gestures on: tap = click; horizontal drag = swipe left/right, one callback per move;
     * vertical drag on the left or right half = up/down there; lifting the finger ends it.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!needGestureDetector) {
            return super.onTouchEvent(event);
        }
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent e) {
                    gestureArea = 0;
                    return true;
                }

                @Override public boolean onSingleTapUp(MotionEvent e) {
                    performClick();
                    return true;
                }

                @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    boolean first = gestureArea == 0;
                    if (first) {
                        gestureArea = Math.abs(dx) > Math.abs(dy) ? SWIPE
                                : (e2.getX() < getWidth() / 2f ? LEFT_SIDE : RIGHT_SIDE);
                    }
                    // Scroll distances are old minus new: negative dx = finger moved right.
                    gestureForward = gestureArea == SWIPE ? dx < 0 : dy > 0;
                    fireGesture(first, false);
                    return true;
                }
            });
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureArea != 0) {
            fireGesture(false, true);
            gestureArea = 0;
        }
        return true;
    }

    private void fireGesture(boolean start, boolean end) {
        if (gestureArea == SWIPE) {
            if (gestureForward && onGestureSwipeRightListener != null) {
                onGestureSwipeRightListener.callback(start, end);
            } else if (!gestureForward && onGestureSwipeLeftListener != null) {
                onGestureSwipeLeftListener.callback(start, end);
            }
        } else if (gestureArea == LEFT_SIDE) {
            if (gestureForward && onGestureLeftUpListener != null) {
                onGestureLeftUpListener.callback(start, end);
            } else if (!gestureForward && onGestureLeftDownListener != null) {
                onGestureLeftDownListener.callback(start, end);
            }
        } else if (gestureArea == RIGHT_SIDE) {
            if (gestureForward && onGestureRightUpListener != null) {
                onGestureRightUpListener.callback(start, end);
            } else if (!gestureForward && onGestureRightDownListener != null) {
                onGestureRightDownListener.callback(start, end);
            }
        }
    }
}
