/*
 * Shows the splash layout without a title bar, then a background thread waits on its own monitor
 * for up to splashDelay milliseconds before finishing this activity and starting VoiceActivity. A
 * touch-down calls notifyAll on that same thread object, which ends the wait early, so the touch
 * handler and the thread share waitThread as their lock.
 */
package com.briteria.talkingdogy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

/**
 * Splash screen that opens VoiceActivity after splashDelay milliseconds, or sooner when the screen
 * is touched.
 */
public class Splash extends Activity {

    /**
     * Milliseconds the thread waits before launching; also the length of the sleep that follows
     * each launch.
     */
    protected int splashDelay = 2000;
    private Thread waitThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.slash_screen);

        waitThread = new Thread() {
            public void run() {
                try {
                    // Inside the anonymous Thread, this is the waitThread object, so holding its
                    // monitor lets onTouchEvent's notifyAll end the wait before splashDelay (2000
                    // ms by default) has passed.
                    synchronized (this) {
                        wait(splashDelay);
                    }
                } catch (InterruptedException ex) {
                    // Only reached if the thread is interrupted; it still opens VoiceActivity, so
                    // an interrupt never leaves the user stuck on the splash.
                    finish();

                    Intent intent = new Intent();
                    intent.setClass(Splash.this, VoiceActivity.class);
                    startActivity(intent);
                    try {
                        sleep(splashDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                } catch (Throwable t) {
                    finish();

                    Intent intent = new Intent();
                    intent.setClass(Splash.this, VoiceActivity.class);
                    startActivity(intent);
                    try {
                        sleep(splashDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    throw t;
                }
                finish();

                Intent intent = new Intent();
                intent.setClass(Splash.this, VoiceActivity.class);
                startActivity(intent);
                try {
                    sleep(splashDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        waitThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            // notifyAll needs this monitor held; if the thread has already left its wait, the call
            // has no effect.
            synchronized (waitThread) {
                waitThread.notifyAll();
            }
        }
        return true;

    }
}
