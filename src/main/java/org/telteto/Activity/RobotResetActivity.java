/*
 * Tells the user how to reset the robot for the chosen pairing mode and forwards to the matching
 * setup screen. The "resetType" extra from MainActivity decides both the tip text and the intent
 * that the next-step button starts. mIntent is therefore always set by the end of init, before
 * any click can use it.
 */
package org.telteto.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.telteto.MyApplication;
import org.torvalio.telteto.R;

public class RobotResetActivity extends AppCompatActivity {

    private final String TAG = getClass().getSimpleName();

    private int resetType = 0;

    private TextView tv_robot_reset_tip = null;
    private Button btn_next_step = null;
    private Intent mIntent = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_reset);
        setTitle(R.string.activity_reset_robot_title);

        init();
    }

    private void init() {

        // getExtras() needs the launching intent to carry extras; MainActivity always adds
        // "resetType".
        resetType = getIntent().getExtras().getInt("resetType");
        tv_robot_reset_tip = findViewById(R.id.tv_robot_reset_tip);
        btn_next_step = findViewById(R.id.btn_next_step);

        btn_next_step.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(mIntent);
            }
        });

        switch (resetType) {
            case MyApplication.SmartLinkType: {
                tv_robot_reset_tip.setText(getResources().getText(R.string.help_tip_reset_robot));
                mIntent = new Intent(this, SmartLinkActivity.class);
                break;
            }
            // APType and every unknown value, including a missing key that getInt reads as 0, fall
            // through to the AP route.
            case MyApplication.APType:
            default: {
                tv_robot_reset_tip.setText(getResources().getText(R.string.help_tip_reset_robot_wait_60s));
                mIntent = new Intent(this, APActivity.class);
                break;
            }
        }
    }


}
