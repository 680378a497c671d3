/*
 * Counts down before another verification code can be requested. startCountdown disables the
 * button and shows the remaining seconds. countdownTask then lowers the count once per second
 * through the view's message queue until it reaches zero, when the button is re-enabled with the
 * resend label. resetText cancels any pending tick and restores the initial label.
 */
package com.norteno.dahai.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.norteno.dahai.R;

public class SendVerifyCodeButton extends AppCompatButton {
    private static final int DEFAULT_COUNTDOWN = 60;
    private int secondsLeft;

    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The count drops before the label updates, so starting from 60 the labels show 60
            // down to 1, and the tick that reaches 0 re-enables the button.
            --secondsLeft;
            updateCountdown();
        }
    };

    public SendVerifyCodeButton(Context context) {
        super(context);
        secondsLeft = DEFAULT_COUNTDOWN;
        resetText();
    }

    public SendVerifyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        secondsLeft = DEFAULT_COUNTDOWN;
        resetText();
    }

    public SendVerifyCodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        secondsLeft = DEFAULT_COUNTDOWN;
        resetText();
    }

    public void resetText() {
        // Stops the countdown but leaves the enabled state and secondsLeft unchanged.
        removeCallbacks(countdownTask);
        setText("获取验证码");
    }

    public void setSending() {
        setEnabled(false);
        setTextColor(getResources().getColor(R.color.colorContentText));
    }
    public void setResendState(){
        setEnabled(true);
        setText("重新发送");
        setTextColor(getResources().getColor(R.color.colorContentText));
    }
    public void startCountdown() {
        // Each start resets the count to the full 60 seconds before the first label is drawn.
        secondsLeft = DEFAULT_COUNTDOWN;
        updateCountdown();
    }

    private void scheduleTick() {
        postDelayed(countdownTask, 1000);
    }

    private void updateCountdown() {
        if (secondsLeft > 0) {
            setText(String.format("发送中 %s秒", secondsLeft));
            setTextColor(getResources().getColor(R.color.colorContentText));
            setEnabled(false);
            scheduleTick();
        } else {
            setEnabled(true);
            setText("重新发送");
            setTextColor(getResources().getColor(R.color.colorContentText));
            removeCallbacks(countdownTask);
        }
    }
}
