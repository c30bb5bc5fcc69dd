/*
 * Shows the upgrade-success screen: it inflates its layout and sets the action bar title to the
 * same result title the failure screen uses, with no further logic.
 */
package org.telteto.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import org.torvalio.telteto.R;

public class UpgradeSuccActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_succ);

        getSupportActionBar()
                .setTitle(getResources().getString(R.string.activity_upgrade_result_title));
    }
}
