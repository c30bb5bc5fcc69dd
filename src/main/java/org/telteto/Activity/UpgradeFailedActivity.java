/*
 * Shows the upgrade-failure screen. For a SmartLink failure it schedules a switch to APActivity
 * after 60000 ms and then finishes itself. Whatever the type, a worker thread posts a tick each
 * second to the UI handler, which rewrites the text with the seconds remaining. mTime is shared by
 * the two threads: the handler decrements it, and the worker loop stops once it reaches 0.
 */
package org.telteto.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.telteto.MyApplication;
import org.torvalio.telteto.R;

public class UpgradeFailedActivity extends AppCompatActivity {

    /**
     * The what value that tags countdown messages; the handler ignores any other what value.
     */
    private static final int Handler_Countdown = 0x11;

    private TextView tv_intent_to_ap;

    private Context mContext = null;
    /**
     * Countdown start in seconds, matching the 60000 ms delay before the switch to APActivity.
     */
    private int mTime = 60;
    private Handler mUIHandler = null;
    private Handler mSwitchHandler = null;
    private int mOutTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_failed);

        getSupportActionBar()
                .setTitle(getResources().getString(R.string.activity_upgrade_result_title));
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving the screen cancels the pending switch to APActivity.
        if (mSwitchHandler != null)
            mSwitchHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        mContext = this;
        tv_intent_to_ap = findViewById(R.id.tv_intent_to_ap);

        if (getIntent().getIntExtra("type", 0) != MyApplication.SmartLinkType) {
            tv_intent_to_ap.setText(getResources().getString(R.string.upgrade_fail));
        } else {
            tv_intent_to_ap.setText(getResources().getString(R.string.change_other_upgrade_idea) + mTime + "s");
            mSwitchHandler = new Handler();
            mSwitchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(mContext, APActivity.class));
                    finish();
                }
            }, 60000);
        }

        mUIHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case Handler_Countdown: {
                        // The post-decrement shows the current value before lowering it: the first
                        // tick shows 60 and leaves 59, so sixty ticks show 60 down to 1.
                        tv_intent_to_ap.setText(getResources().getString(R.string.change_other_upgrade_idea) + (mTime--) + "s");
                        break;
                    }
                    default:
                        break;
                }

                return false;
            }
        });
        ExecutorService countdownExecutor = Executors.newSingleThreadExecutor();
        countdownExecutor
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // Each pass sends one tick and then sleeps 1000 ms, so the loop ends about
                        // sixty seconds in, once the handler has lowered mTime to 0.
                        while (mTime > 0) {

                            mUIHandler.sendEmptyMessage(Handler_Countdown);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        // The thread ends with the countdown.
        countdownExecutor.shutdown();

    }
}
