/*
 * Result page shown after a capture attempt. It reads the user, session and outcome extras from
 * the launching intent and uses the captured face bitmap as a translucent backdrop. The buttons it
 * shows depend on "flag" (liveness passed), "pass_flag" (comparison passed) and a failure tally.
 * Retry and back relaunch MipcaActivityCapture with the tally, so the count carries across
 * attempts. Confirm and the extra button send a package-scoped broadcast with the outcome, then
 * close the page.
 */
package com.mirerio.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cbsr3.authenverifysimple.R;

public class ActivityIndex extends Activity {
    private Button btn_confirm;
    private Button btn_double;
    private Button btn_re;
    /**
     * Failure tally handed back and forth with the capture screen; it rises here on a failed
     * comparison and in the capture screen on a failed liveness check.
     */
    private int failFlag;
    private ImageView iv_notice;
    private String user_id;
    private String id_no;
    private String jsessionid;
    private String url;
    private Bitmap tempBitmap = null;
    private int flag = 0;
    private String pass_flag = "";

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index_page);
        this.iv_notice = (ImageView) findViewById(R.id.iv_notice);
        this.btn_re = (Button) findViewById(R.id.btn_re);
        this.btn_confirm = (Button) findViewById(R.id.btn_confirm);
        this.btn_double = (Button) findViewById(R.id.btn_double);
        Intent intent = getIntent();
        this.flag = intent.getIntExtra("flag", 0);
        this.user_id = intent.getStringExtra("user_id");
        this.id_no = intent.getStringExtra("id_no");
        this.jsessionid = intent.getStringExtra("jsessionid");
        this.url = intent.getStringExtra("url");
        // Absent when the page is opened for a failed liveness check, so pass_flag is null there;
        // the "1".equals(...) tests below treat null as not passed.
        this.pass_flag = intent.getStringExtra("pass_flag");
        try {
            this.failFlag = intent.getIntExtra("failFlag", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("识别失败的次数", String.valueOf(this.failFlag));
        // Borrows the same Bitmap object as the capture screen's static field rather than a copy;
        // onDestroy recycles it, which is why the next check clears a recycled static reference.
        if (MipcaActivityCapture.tempBitmap != null && !MipcaActivityCapture.tempBitmap.isRecycled()) {
            this.tempBitmap = MipcaActivityCapture.tempBitmap;
        }
        if (MipcaActivityCapture.tempBitmap != null && MipcaActivityCapture.tempBitmap.isRecycled()) {
            MipcaActivityCapture.tempBitmap = null;
        }
        if (this.tempBitmap != null) {
            System.out.println("tempBitmap的是：" + this.tempBitmap);
            System.out.println("bitMap的是：" + this.tempBitmap);
            getWindow().getDecorView().setBackground(new BitmapDrawable(this.tempBitmap));
            // An alpha of 150 out of 255 lets the layout's notice image stand out over the
            // captured face.
            getWindow().getDecorView().getBackground().setAlpha(150);
        }
        if (this.flag == 1 && "1".equals(this.pass_flag)) {
            this.iv_notice.setBackgroundResource(R.drawable.notice_suc);
            this.btn_confirm.setVisibility(View.VISIBLE);
            this.btn_re.setVisibility(View.GONE);
            this.btn_double.setVisibility(View.GONE);
        } else if (this.flag == 1 && !"1".equals(this.pass_flag)) {
            this.failFlag++;
            if ("0".equals(this.pass_flag)) {
                this.iv_notice.setBackgroundResource(R.drawable.face_fail);
            }
        } else if (this.flag == 0) {
            this.iv_notice.setBackgroundResource(R.drawable.live_fail);
            this.btn_confirm.setVisibility(View.GONE);
            this.btn_re.setVisibility(View.VISIBLE);
        }
        // Example: a tally of 2 arriving with flag 1 and pass_flag "0" becomes 3 above, so the
        // extra button is shown.
        if (this.failFlag > 2) {
            this.btn_double.setVisibility(View.VISIBLE);
        }
        // Passes the tally forward so the next capture attempt can return it again.
        this.btn_re.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(ActivityIndex.this, MipcaActivityCapture.class);
                intent2.putExtra("user_id", ActivityIndex.this.user_id);
                intent2.putExtra("id_no", ActivityIndex.this.id_no);
                intent2.putExtra("jsessionid", ActivityIndex.this.jsessionid);
                intent2.putExtra("url", ActivityIndex.this.url);
                intent2.putExtra("failFlag", ActivityIndex.this.failFlag);
                ActivityIndex.this.startActivity(intent2);
                ActivityIndex.this.finish();
            }
        });
        this.btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm and the extra button send the same broadcast; they differ only in which
                // outcome makes them visible.
                ActivityIndex.this.sendTextBroadcast(String.valueOf(ActivityIndex.this.flag), ActivityIndex.this.pass_flag);
                ActivityIndex.this.finish();
            }
        });
        this.btn_double.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityIndex.this.sendTextBroadcast(String.valueOf(ActivityIndex.this.flag), ActivityIndex.this.pass_flag);
                ActivityIndex.this.finish();
            }
        });
    }

    /**
     * super.onBackPressed() already finishes this page; it then reopens the capture screen with
     * the tally, just as the retry button does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, MipcaActivityCapture.class);
        intent.putExtra("user_id", this.user_id);
        intent.putExtra("id_no", this.id_no);
        intent.putExtra("jsessionid", this.jsessionid);
        intent.putExtra("url", this.url);
        intent.putExtra("failFlag", this.failFlag);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling here also invalidates MipcaActivityCapture.tempBitmap, which points at the
        // same object; the isRecycled checks in onCreate handle that on a later visit.
        if (this.tempBitmap != null) {
            this.tempBitmap.recycle();
            this.tempBitmap = null;
        }
    }

    private void sendTextBroadcast(String flag, String pass_flag) {
        Intent i = new Intent("com.thinkive.mobile.verify");
        // setPackage limits delivery to receivers inside this app's own package.
        i.setPackage(getPackageName());
        i.putExtra("data", flag);
        i.putExtra("pass_flag", pass_flag);
        sendBroadcast(i);
    }
}
