package com.mirerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirerio.base.BasicActivity;
import com.cbsr3.authenverifysimple.R;

/**
 * Guide page: shows how to take the check and starts the capture screen with action 1. The user's
 * details come from its intent, or, when the capture screen's back opened it, from the capture
 * screen's last ones.
 */
public class TeachActivity extends BasicActivity {

    /**
     * Finishing after the start means back on the capture screen does not return to this guide.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teach);
        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeachActivity.this, MipcaActivityCapture.class);
                intent.putExtra("action", 1);
                intent.putExtra("user_id", extra("user_id", MipcaActivityCapture.user_id));
                intent.putExtra("id_no", extra("id_no", MipcaActivityCapture.id_no));
                intent.putExtra("jsessionid", extra("jsessionid", MipcaActivityCapture.jsessionid));
                intent.putExtra("url", extra("url", MipcaActivityCapture.url));
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The string extra under name, or fallback when the intent carries none.
     */
    private String extra(String name, String fallback) {
        String value = getIntent().getStringExtra(name);
        return value != null ? value : fallback;
    }
}
