/*
 * Shows one article in a WebView, either by loading a URL passed in the intent or by fetching the
 * article's details by id from a JSON endpoint and rendering the returned HTML. A successful fetch
 * fills the image and caption lists and the share fields that later link clicks and the share
 * button read. It also keeps the whole response so the favorite toggle can build a record from it.
 * Links carrying a "chaiheaction=" marker become intents: open the external browser, open another
 * article, or open the full-screen image viewer. Links without the marker load in place, and
 * favorite state is read and written through the ChaHeZi singleton.
 */
package com.daltevan.daltevan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.daltevan.daltevan.model.Favorite;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CHZWebActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private ImageView backBtn, favoritesBtn;
    private TextView shareBtn;
    /**
     * Image URLs, paired by index with the captions in desc, filled from the detail response and
     * handed to the image viewer; both lists stay empty until the fetch succeeds.
     */
    private ArrayList<String> images;
    private ArrayList<String> desc;
    /**
     * Whole detail response; it stays null until the fetch succeeds, and the favorite click does
     * nothing while it is null.
     */
    private JSONObject resultObject;

    /**
     * Article id from the launching intent; it is absent when the activity is started with only a
     * URL.
     */
    private String idStr;
    /**
     * Share fields copied from the detail response; while the title is null the share button does
     * nothing.
     */
    private String shareTitle;
    private String shareUrl;
    private String shareCover;

    private AsyncHttpClient webHttpClient, addFavoritesHttpClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        idStr = getIntent().getStringExtra("id");

        setContentView(R.layout.activity_web);

        backBtn = (ImageView) this.findViewById(R.id.backButton);
        shareBtn = (TextView) this.findViewById(R.id.shareBtn);
        favoritesBtn = (ImageView) this.findViewById(R.id.favoritesBtn);
        // Shows the favorite and share panel; the direct-URL branch below hides it again.
        findViewById(R.id.barFunctionPanel).setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        favoritesBtn.setOnClickListener(this);

        // Starts the icon in the favorited state when a local record with this id already exists;
        // otherwise the layout's default image stays.
        if(ChaHeZi.getInstance().hasAFavoritesRecord(idStr)) {
            favoritesBtn.setImageResource(R.drawable.btn_favorite);
        }

        images = new ArrayList<String>();
        desc = new ArrayList<String>();

        webView = (WebView) findViewById(R.id.web_content);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        // When true the page comes from the "url" extra and no detail fetch is made.
        boolean useHttp = getIntent().getBooleanExtra("useHttp", false);

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Splitting on the marker leaves one element when the link has none, so it loads
                // in place; for example ".../post/123?chaiheaction=article" gives
                // [".../post/123?", "article"].
                String [] subUrl = url.split("chaiheaction=");

                if(subUrl.length > 1) {
                    // Opens the full link in the stock browser component first and falls back to
                    // any activity that can view it when that component is absent.
                    if(subUrl[subUrl.length-1].equals("safari+taobao")) {
                        Intent intent= new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Clearing the component turns it into an implicit intent, so the
                            // system picks a handler.
                            intent.setComponent(null);
                            startActivity(intent);
                        }
                    }

                    // Opens another instance of this activity for the linked article; the id is
                    // the last path segment before the marker with "?" removed, so ".../post/123?"
                    // yields "123".
                    if(subUrl[subUrl.length-1].equals("article")) {
                        Intent intent = new Intent(CHZWebActivity.this, CHZWebActivity.class);
                        String urls[] = subUrl[0].split("/");

                        String id = urls[urls.length-1].replace("?","");

                        intent.putExtra("id", id);

                        startActivity(intent);
                    }

                    // The action part is expected to end in "&index=N": the last "&" piece is
                    // split on "=" and its second half is passed on, so "showBigImage&index=2"
                    // gives "2".
                    if(subUrl[subUrl.length-1].contains("showBigImage")) {
                        String showBigImage[] = subUrl[subUrl.length-1].split("&");
                        String index = showBigImage[showBigImage.length-1];

                        Intent intent = new Intent(CHZWebActivity.this, ImageViewActivity.class);
                        intent.putStringArrayListExtra("images", images);
                        intent.putStringArrayListExtra("desc", desc);
                        // Sent as a string extra, not an int.
                        intent.putExtra("index", index.split("=")[1]);

                        startActivity(intent);

                    }

                }else {

                    view.loadUrl(url);
                }

                Log.d("[Webview url]", url);

                // Returning true keeps the WebView from navigating on its own; every link goes
                // through the branches above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }


        });

        if(useHttp) {
            String url = getIntent().getStringExtra("url");
            findViewById(R.id.barFunctionPanel).setVisibility(View.INVISIBLE);
            webView.loadUrl(url);
        }else {

            //get detail
            webHttpClient = new AsyncHttpClient();

            // Clears any requests on this new client before the single detail request is issued.
            webHttpClient.cancelAllRequests(true);

            RequestParams params = new RequestParams();
            params.put("id", idStr);

            // The response must hold html, images, cover, title and url; on success the handler
            // stores it, fills the lists and share fields, then renders the HTML.
            webHttpClient.get("http://www.unboxing.example/api/app/post_detail/", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    Log.d("[tag]", "post_detail onSuccess");

                    // Stored before parsing, so the favorite toggle works even if a later field is
                    // missing.
                    resultObject = response;

                    try {
                        String html = response.getString("html");
                        JSONArray imageArray = response.getJSONArray("images");
                        shareCover = response.getString("cover");
                        shareTitle = response.getString("title");
                        shareUrl = response.getString("url");

                        // Each image entry needs both src and caption; a missing one throws,
                        // leaving the lists partly filled and the HTML not rendered.
                        for (int i = 0; i < imageArray.length(); i++) {
                            JSONObject aObject = imageArray.getJSONObject(i);
                            String src = aObject.getString("src");
                            String caption = aObject.getString("caption");

                            images.add(src);
                            desc.add(caption);
                        }

                        // Renders the returned HTML string rather than a page URL; links clicked
                        // inside it still pass through shouldOverrideUrlLoading.
                        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }
    }

    /**
     * Reports a new favorite to the server with the device id from ChaHeZi, the article id and the
     * local time as yyyy-MM-dd HH:mm:ss; the reply is only logged.
     */
    public void addFavorites() {
        Date currentDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(currentDate);

        addFavoritesHttpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", ChaHeZi.getInstance().getUnique());
        params.put("post_id", idStr);
        params.put("fav_date", dateString);

        addFavoritesHttpClient.get("http://www.unboxing.example/api/app/favorite_record/", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("[addFavorites]", response.toString());
            }
        });
    }

    /**
     * Handles the three bar buttons; each branch compares against a different view, so only the
     * clicked one runs.
     */
    @Override
    public void onClick(View v) {
        if(v.equals(backBtn)) {
            finish();
        }

        if(v.equals(favoritesBtn)) {

            if(resultObject == null) {
                return;
            }

            // A JSON failure leaves this default and a Favorite with no fields set, because the
            // setters run only after all four reads.
            String id = "";

            Favorite favorite = new Favorite();

            try {
                id = resultObject.getString("id");

                String cover = resultObject.getString("cover");
                String url = resultObject.getString("url");
                String title = resultObject.getString("title");

                favorite.setId(id);
                favorite.setThumbnail(cover);
                favorite.setUrl(url);
                favorite.setTitle(title);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Toggles: an existing record is deleted locally and the icon switched off; otherwise
            // the record is saved locally, stamped with a creation time by ChaHeZi, and reported
            // to the server.
            if(ChaHeZi.getInstance().hasAFavoritesRecord(id)) {
                favoritesBtn.setImageResource(R.drawable.btn_unfavorite);
                ChaHeZi.getInstance().deleteAFavoritesRecord(favorite);
            }else {
                favoritesBtn.setImageResource(R.drawable.btn_favorite);

                ChaHeZi.getInstance().saveAFavoritesRecord(favorite);
                addFavorites();
            }
        }

        if(v.equals(shareBtn)) {
            // Sharing needs the detail fetch to have set the title.
            if(shareTitle == null) {
                return;
            }

            ShareSDK.initSDK(this);
            OnekeyShare oks = new OnekeyShare();

            Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
            // Enables single sign-on for the Weibo platform before the dialog is shown.
            sina.SSOSetting(true);

            ShareSDK.getPlatformList();

            Platform weixin = ShareSDK.getPlatform(WechatMoments.NAME);

            Platform.ShareParams sp = new Platform.ShareParams();
            sp.setShareType(4);
            weixin.share(sp);

            // The title's HTML is turned into plain text, followed by a fixed attribution and the
            // article link.
            String shareContent = Html.fromHtml(shareTitle).toString() + " 分享自@开箱网 " + shareUrl;

            oks.setTitle(Html.fromHtml(shareTitle).toString());
            oks.setTitleUrl(shareUrl);
            oks.setText(shareContent);

            oks.setImageUrl(shareCover);

            oks.setUrl(shareUrl);
            oks.setSite("开箱");
            oks.setSiteUrl("http://www.unboxing.example");
            // Opens the share dialog with the title, text, cover image and link set above.
            oks.show(this);

        }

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
