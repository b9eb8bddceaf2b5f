/*
 * Turns touch gestures and programmatic scroll requests into vertical pixel deltas sent to a
 * ScrollingListener. Finger moves are reported directly from handleTouch. Flings and scroll() runs
 * are pumped by a Handler that steps the Scroller once per message and re-sends the same message
 * until the motion ends. A finished scroll message leads to justify, and a finished justify
 * message leads to onEnd. isScrolling makes onStart and onEnd fire once per session, and a touch
 * down cancels both the motion and any queued message.
 */
package com.ralnovan.vezuzerno.pickerview.wheel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class WheelScroller {
    private final int messageScroll = 0;
    private final int messageJustify = 1;
    private GestureDetector gestureDetector;
    private Scroller scroller;
    private int lastY;
    private ScrollingListener listener;
    private boolean isScrolling;
    private float lastTouchY;
    private Context context;

    public WheelScroller(Context context, ScrollingListener listener) {
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                WheelScroller.this.lastY = 0;
                // The fling starts at 0 with the velocity negated and an almost unbounded y range.
                // Because the handler reports lastY minus currY, a downward fling gives positive
                // deltas, the same sign as a downward drag.
                WheelScroller.this.scroller.fling(0, WheelScroller.this.lastY, 0, (int) (-velocityY), 0, 0, -2147483647, Integer.MAX_VALUE);
                WheelScroller.this.scheduleMessage(messageScroll);
                return true;
            }
        };
        this.gestureListener = gestureListener;
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.gestureDetector.setIsLongpressEnabled(false);
        this.scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    private void scheduleMessage(int messageId) {
        // Queued messages are dropped first so only one message chain steps the Scroller at a
        // time.
        clearMessages();
        this.handler.sendEmptyMessage(messageId);
    }

    private void clearMessages() {
        this.handler.removeMessages(messageScroll);
        this.handler.removeMessages(messageJustify);
    }

    private void justify() {
        this.listener.onJustify();
        // onJustify runs before the message is queued. Motion the listener starts there through
        // scroll() has its scroll message cleared, so the justify message pumps it and it ends in
        // onEnd rather than another justify.
        scheduleMessage(messageJustify);
    }

    private void startScrolling() {
        if (!this.isScrolling) {
            this.isScrolling = true;
            this.listener.onStart();
        }
    }

    public void stopScrolling() {
        this.scroller.forceFinished(true);
    }

    public void scroll(int distance, int time) {
        this.scroller.forceFinished(true);
        this.lastY = 0;
        // A time of 0 selects the default of 400 ms.
        if (time == 0) {
            time = 400;
        }
        // The Scroller goes from 0 to distance and the handler reports lastY minus currY, so the
        // listener gets the negated distance: scroll(100, 0) yields deltas summing to -100 over
        // 400 ms.
        this.scroller.startScroll(0, 0, 0, distance, time);
        scheduleMessage(messageScroll);
        startScrolling();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.scroller.forceFinished(true);
        // Motion is stopped first because the old Scroller is replaced by a new idle one.
        this.scroller = new Scroller(this.context, interpolator);
    }

    public boolean handleTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.lastTouchY = event.getY();
            // A touch down stops the running fling or scroll and cancels queued messages, so
            // neither justify nor onEnd fires during the touch.
            this.scroller.forceFinished(true);
            clearMessages();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // The step is truncated to whole pixels, and lastTouchY moves only when a nonzero step
            // is sent, so small moves add up: three moves of 0.4 px send 0, 0, then 1.
            int distY = (int) (event.getY() - this.lastTouchY);
            if (distY != 0) {
                startScrolling();
                this.listener.onScroll(distY);
                this.lastTouchY = event.getY();
            }
        }
        // A release the detector does not consume, such as one without a fling, aligns at once; a
        // fling aligns only when its motion ends.
        if (!this.gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    void finishScrolling() {
        if (this.isScrolling) {
            this.listener.onEnd();
            this.isScrolling = false;
        }
    }

    private GestureDetector.SimpleOnGestureListener gestureListener;

    public interface ScrollingListener {
        void onEnd();

        void onJustify();

        void onScroll(int distance);

        void onStart();
    }

    /**
     * Built with the default constructor, so it runs on the looper of the thread that created the
     * scroller; each message advances the Scroller by the time elapsed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            WheelScroller.this.scroller.computeScrollOffset();
            int currY = WheelScroller.this.scroller.getCurrY();
            int delta = WheelScroller.this.lastY - currY;
            WheelScroller.this.lastY = currY;
            if (delta != 0) {
                WheelScroller.this.listener.onScroll(delta);
            }
            // Within one pixel of the target, the motion is ended at once.
            if (Math.abs(currY - WheelScroller.this.scroller.getFinalY()) < 1) {
                WheelScroller.this.scroller.getFinalY();
                WheelScroller.this.scroller.forceFinished(true);
            }
            if (!WheelScroller.this.scroller.isFinished()) {
                // Re-sending with no delay steps again on the next looper turn, until the Scroller
                // finishes.
                WheelScroller.this.handler.sendEmptyMessage(msg.what);
            } else if (msg.what == messageScroll) {
                WheelScroller.this.justify();
            } else {
                WheelScroller.this.finishScrolling();
            }
        }
    };
}
