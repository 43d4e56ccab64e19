/*
 * Feedback form that reuses the shared navigation bar, relabelling the share button as submit and
 * hiding the favorite button. Submit trims both fields and sends only when neither is empty.
 * sendFeedBack posts the content, the contact, the device model and brand, the app version, the
 * current time and a signature derived from that same time. A nonzero error code in the reply
 * shows the server's message, zero clears the content and confirms, and a request failure shows a
 * failure toast.
 */
package com.daltevan.daltevan;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {

    private EditText contentEditText;
    private EditText contactEditText;

    /**
     * Created on the first send and reused for later ones.
     */
    private AsyncHttpClient asyncHttpClient;
    private RequestParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        contentEditText = (EditText)findViewById(R.id.feedback_content);
        contactEditText = (EditText)findViewById(R.id.feedback_content2);

        TextView titleTV = (TextView)findViewById(R.id.navigation_title);
        titleTV.setText("反馈");
        titleTV.setVisibility(View.VISIBLE);

        ImageView backBtn = (ImageView)findViewById(R.id.backButton);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout barFunctionPanel = (LinearLayout)findViewById(R.id.barFunctionPanel);
        barFunctionPanel.setVisibility(View.VISIBLE);

        // The shared bar layout includes a favorite button, which this screen hides.
        findViewById(R.id.favoritesBtn).setVisibility(View.INVISIBLE);

        TextView shareBtn = (TextView)findViewById(R.id.shareBtn);
        // The bar's share button doubles as the submit button with new text.
        shareBtn.setText("提交");

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit(contentEditText.getText().toString().trim(),contactEditText.getText().toString().trim());
            }
        });
    }

    public void doSubmit(String content,String contact) {
        // Both fields must be non-empty after trimming; otherwise a short toast asks the user to
        // fill in everything.
        if(!content.isEmpty() && !contact.isEmpty()) {
            sendFeedBack(content, contact);
        }else {
            Toast.makeText(this,"请填写完整",Toast.LENGTH_SHORT).show();
        }
    }

    public void sendFeedBack(String content,String contact) {
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentDate);
        // The signature wraps the same dateString sent as the time parameter in a fixed prefix and
        // suffix before hashing.
        String scode = "YOUR_SCODE_PREFIX" + dateString + "YOUR_SCODE_SUFFIX";

        try {
            // stringToMD5 returns null instead of throwing when hashing fails, so scode can end up
            // null.
            scode = ChaHeZi.stringToMD5(scode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String os = "android";
        // Model and brand joined by a comma.
        String device = Build.MODEL +
            ","+Build.BRAND;

        String app_version = ChaHeZi.getInstance().getVersion();

        params = new RequestParams();
        params.put("time", dateString);
        params.put("scode", scode);
        params.put("os", os);
        params.put("device", device);
        params.put("app_version",app_version);
        params.put("content",content);
        params.put("contact", contact);

        if(asyncHttpClient == null) {
            asyncHttpClient = new AsyncHttpClient();
        }

        asyncHttpClient.setLoggingLevel(Log.ERROR);
        // 20000 ms, that is 20 seconds, for connections made by this client.
        asyncHttpClient.setTimeout(20000);

        Log.i("[测试]", "log.i");

        asyncHttpClient.post("http://www.unboxing.example/api/app/app_feedback/", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("[测试]", "response "+ response.getString("error"));

                    // A nonzero error shows the server's message and keeps the text; zero clears
                    // only the content field, leaving the contact for another submission.
                    if(response.getInt("error") != 0) {
                        Toast.makeText(FeedbackActivity.this, response.getString("error_msg"),Toast.LENGTH_SHORT).show();
                    }else {
                        contentEditText.setText("");
                        Toast.makeText(FeedbackActivity.this,"提交成功",Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e) {
                   // A missing or non-numeric error field is only logged, with no toast.
                   Log.i("[测试]", "response "+ e.toString());
                }

                Log.i("[测试]", "onSuccess "+ response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i("[测试]","onFailure");
                // The form is left as it was, so the same text can be sent again.
                Toast.makeText(FeedbackActivity.this,"提交失败",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session calls, paired across onResume and onPause.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
