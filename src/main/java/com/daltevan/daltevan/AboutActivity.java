/*
 * Shows the about screen: the app version read from the ChaHeZi singleton, a back button that
 * finishes this screen and a button that opens FeedbackActivity. onResume and onPause report each
 * visit to Umeng analytics as a matched pair.
 */
package com.daltevan.daltevan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView versionTV = (TextView)findViewById(R.id.about_version);
        // A fixed label goes before the version, so version 1.0.0 shows as that label, a space and
        // 1.0.0.
        versionTV.setText("版本 " + ChaHeZi.getInstance().getVersion());

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.feedback_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, FeedbackActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
