/*
 * Runs a keyword search against the backend and lists the matching posts. The "keywords" extra is
 * both the navigation title and the query parameter. Each object in the answer's "posts" array is
 * appended to an ArrayAdapter, whose rows show the thumbnail and HTML-decoded title. Tapping a row
 * opens CHZWebActivity with that post's "id". Visits are reported to Umeng in onResume and
 * onPause.
 */
package com.daltevan.daltevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends Activity implements AdapterView.OnItemClickListener {

    private SearchResultAdapter searchResultAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        String keywords = getIntent().getStringExtra("keywords");

        TextView titleTV = (TextView)findViewById(R.id.navigation_title);
        titleTV.setText(keywords);
        titleTV.setVisibility(View.VISIBLE);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchResultAdapter = new SearchResultAdapter(this);
        ListView listView = (ListView)findViewById(R.id.searchResultList);
        listView.setAdapter(searchResultAdapter);
        listView.setOnItemClickListener(this);

        RequestParams params = new RequestParams();
        params.put("keywords", keywords);

        // The handler runs after onCreate has returned, so the list starts empty and fills when
        // the answer arrives; nothing is added if the request fails.
        new AsyncHttpClient().get("http://www.app-backend.example/api/app/search/", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray posts = response.getJSONArray("posts");
                    // ArrayAdapter notifies the list after each add by default. If an element is
                    // not an object, the JSONException ends the loop, and the posts already added
                    // stay listed.
                    for (int i = 0; i < posts.length(); i++) {
                        searchResultAdapter.add(posts.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, CHZWebActivity.class);

        try {
            // If the post has no "id", getString throws, and no activity is started.
            intent.putExtra("id", searchResultAdapter.getItem(position).getString("id"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class SearchResultAdapter extends ArrayAdapter<JSONObject> {
        public SearchResultAdapter(Context context) {
            // The base class never inflates resource 0, because getView below is overridden and
            // inflates result_row itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if(row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.result_row, null);
            }

            ImageView row_img = (ImageView)row.findViewById(R.id.result_row_img);
            TextView row_title = (TextView)row.findViewById(R.id.result_row_title);

            try {
                JSONObject jsonObject = getItem(position);

                ImageLoader.getInstance().displayImage(jsonObject.getString("thumbnail"), row_img,
                    ChaHeZi.getInstance().getDisplayImageOptions());
                // Html.fromHtml decodes entities in titles, so "A &amp; B" shows as "A & B".
                row_title.setText(Html.fromHtml(jsonObject.getString("title")).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return row;
        }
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
