/*
 * Entry screen of the upgrade flow. On creation it wires two buttons and fills MyApplication's two
 * static version fields from AssertUtil lookups in the "cleanmate" folder. Either button then
 * opens RobotResetActivity and passes the chosen pairing mode as the "resetType" extra, which that
 * activity uses to pick its next screen.
 */
package org.telteto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import org.telteto.Activity.RobotResetActivity;
import org.telteto.tools.AssertUtil;
import org.torvalio.telteto.BuildConfig;
import org.torvalio.telteto.R;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener {

    private final String TAG = "=====" + getClass().getSimpleName() + "===== ";
    private String path = "";

    private Button btn_ap, btn_smartlink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setTitle(R.string.activity_main_title);
        init();
    }


    private void init() {
        btn_smartlink = findViewById(R.id.btn_fast_upgrade);
        btn_ap = findViewById(R.id.btn_ap_upgrade);

        btn_smartlink.setOnClickListener(this);
        btn_ap.setOnClickListener(this);


        path = BuildConfig.Company;

        // The results go into process-wide statics so later screens can read them without this
        // activity; until this line runs they keep their "0" defaults.
        MyApplication.Module_Version_Normal = AssertUtil.getInstance(this).findTargetFiles(BuildConfig.NormalModuleSimilar, BuildConfig.ModuleSuffix, path);
        MyApplication.Module_Version_AWS = AssertUtil.getInstance(this).findTargetFiles(BuildConfig.AWSModuleSimilar, BuildConfig.ModuleSuffix, path);

        Log.i(TAG, "Module_Version_Normal = " + MyApplication.Module_Version_Normal);
    }


    @Override
    public void onClick(View v) {
        // Both registered buttons set the extra before the start, and RobotResetActivity treats
        // any other value as the AP route.
        Intent intent = new Intent(this, RobotResetActivity.class);
        switch (v.getId()) {
            case R.id.btn_fast_upgrade: {
                intent.putExtra("resetType", MyApplication.SmartLinkType);
                break;
            }
            case R.id.btn_ap_upgrade: {
                intent.putExtra("resetType", MyApplication.APType);
                break;
            }
        }

        startActivity(intent);
    }
}
