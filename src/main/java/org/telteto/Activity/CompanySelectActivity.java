/*
 * Deprecated activity with no layout or behaviour; it holds only a lowercase log tag.
 */
package org.telteto.Activity;

import android.support.v7.app.AppCompatActivity;

@Deprecated
public class CompanySelectActivity extends AppCompatActivity {

    private final String TAG = "=====" + getClass().getSimpleName().toLowerCase() + "=====";
}
