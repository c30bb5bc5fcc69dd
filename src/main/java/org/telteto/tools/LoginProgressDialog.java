/*
 * Shows a small loading dialog that can be dismissed with Back but not by touching outside it,
 * with an optional spinner.
 */
package org.telteto.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import org.torvalio.telteto.R;

public class LoginProgressDialog extends ProgressDialog {

    private String message = null;
    private ProgressBar progressBar;

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown for the bar to be
     * hidden.
     */
    boolean isShowProgressBar = true;

    public LoginProgressDialog(Context context, String title) {
        super(context);
        this.message = title;
        this.setCancelable(true);

        initDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_login_loading);

        progressBar = findViewById(R.id.pg_progress);

        if (!isShowProgressBar) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void initDialog() {
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // LayoutParams sizes are in pixels, so the window is 72 by 72 pixels whatever the screen
        // density.
        lp.height = 72;
        lp.width = 72;

        getWindow().setAttributes(lp);
    }

}
