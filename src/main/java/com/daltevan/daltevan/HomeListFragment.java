/*
 * Shows a paged list of posts fetched as JSON from the backend post_list endpoint, with
 * pull-to-refresh and load-more driven by a RefreshLayout that wraps the list. onActivityCreated
 * wires the footer, adapter and click handling, then starts the first refresh and the banner
 * request. refreshHomeData and loadMore share homeHttpClient and currentPage. Each cancels any
 * pending list request first. Refresh replaces the adapter contents with page 1 and sets
 * currentPage to 2, while loadMore appends the page currentPage names and then advances it. A
 * banner, when the backend reports one still running, becomes a list header and shifts item
 * positions by one in the click handler.
 */
package com.daltevan.daltevan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.demievil.library.RefreshLayout;
import com.demievil.library.RefreshLayout.OnLoadListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, OnLoadListener {
	
	private SampleAdapter adapter;
	private AsyncHttpClient homeHttpClient , bannerAdHttpClient;
	/**
	 * Page number the next loadMore asks for; a successful refresh sets it to 2 and each
	 * successful loadMore adds one.
	 */
	private int currentPage;
	private View footerLayout;	
	private ProgressBar progressBar;
	private TextView textMore;
	/**
	 * Set when a banner header is added; the click handler then treats position 0 as the banner
	 * and shifts every other position down by one.
	 */
	private Boolean isShowBanner = false;
	/**
	 * Banner response kept so a tap on the header can read its url.
	 */
	private JSONObject bannerData;
	private RefreshLayout mSwipeLayout;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		TextView other = (TextView) getView().findViewById(R.id.home_navigation_bar_other);
		other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeListFragment.this.getActivity(), AboutActivity.class);
				startActivity(intent); 
			}
		});

		// The layout must place the list directly inside the RefreshLayout, otherwise this cast
		// throws ClassCastException.
		mSwipeLayout = (RefreshLayout) getListView().getParent();
		
		// The footer starts invisible and is shown only after the first successful refresh, so the
		// load-more row never appears over an empty list; passing false to addFooterView makes it
		// unselectable.
		footerLayout = getActivity().getLayoutInflater().inflate(R.layout.load_more_layout, null);
		footerLayout.setVisibility(View.INVISIBLE);
		getListView().addFooterView(footerLayout, null, false);

		
		mSwipeLayout.setChildView(getListView());
		textMore = (TextView) footerLayout.findViewById(R.id.text_more);
		progressBar = (ProgressBar) footerLayout.findViewById(R.id.load_progress_bar);
	
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		
		homeHttpClient = new AsyncHttpClient();
		bannerAdHttpClient = new AsyncHttpClient();
		
		currentPage = 1;
		adapter = new SampleAdapter(getActivity());
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new OnItemClickListenerImpl());
		 
		// refreshHomeData does not start the spinner itself, so it is turned on here; both of its
		// callbacks turn it off.
		mSwipeLayout.setRefreshing(true);
		refreshHomeData();
		
		getBannerAd();
	}
	
	/**
	 * Appends the page named by currentPage to the adapter. Any pending list request is cancelled
	 * first so only one list request runs on homeHttpClient at a time.
	 */
	public void loadMore() {
		textMore.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		homeHttpClient.cancelAllRequests(true);
		
		RequestParams params = new RequestParams();
		params.add("page", String.valueOf(currentPage));
		
		homeHttpClient.get("http://www.app-backend.example/api/app/post_list/", params, new JsonHttpResponseHandler(){			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("[tag]", "onSuccess");
				try {
					JSONArray posts = response.getJSONArray("posts");
					for(int i = 0; i < posts.length(); i++){
						JSONObject jsonObject = (JSONObject) posts.get(i);
						adapter.add(jsonObject);
					}
				} catch (Exception e) {
					
				}
				// Advance after appending, e.g. after page 2 loads the next request asks for page
				// 3.
				currentPage += 1;
				adapter.notifyDataSetChanged();
				mSwipeLayout.setLoading(false);
				
				textMore.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// currentPage is left as is, so the next load-more retries the same page.
				mSwipeLayout.setLoading(false);
				textMore.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Reloads page 1 and replaces the list with it. nextPage keeps the old page counter for the
	 * failure path, e.g. after pages 1 to 3 currentPage is 4, a failed refresh puts 4 back and
	 * load-more continues with page 4.
	 */
	public void refreshHomeData() {
		homeHttpClient.cancelAllRequests(true);
		final int nextPage = currentPage;
		currentPage = 1;
		RequestParams params = new RequestParams();
		params.add("page", String.valueOf(currentPage));
		homeHttpClient.get("http://www.app-backend.example/api/app/post_list/", params, new JsonHttpResponseHandler(){			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("[tag]", "onSuccess");
				try {
					JSONArray posts = response.getJSONArray("posts");
					// The clear comes after the posts array was read, so a response without
					// "posts" throws before clearing and the old rows stay.
					adapter.clear();
					for(int i = 0; i < posts.length(); i++){
						JSONObject jsonObject = (JSONObject) posts.get(i);
						adapter.add(jsonObject);
					}
				} catch (Exception e) {
					
				}
				footerLayout.setVisibility(View.VISIBLE);
				// Page 1 is now shown, so the next load-more asks for page 2.
				currentPage = 2;
				mSwipeLayout.setRefreshing(false);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				currentPage = nextPage; // the list still shows the pages before it
				mSwipeLayout.setRefreshing(false);
			}
		});
	}
	
	/**
	 * Requests a banner only when the stored time, in seconds, is not in the future; showBannerAd
	 * moves that time one day ahead whenever it shows a banner.
	 */
	public void getBannerAd() {
		Long lastDate = ChaHeZi.getInstance().getLastAdDate();
		Long currentDate = System.currentTimeMillis() / 1000;
		
		if (lastDate <= currentDate) {
			bannerAdHttpClient.get("http://www.app-backend.example/api/app/banner_ad/", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						showBannerAd(response);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Adds the banner only if status is "ok" and its end time has not passed. The end string is
	 * parsed with the device's default time zone; a value in another shape throws ParseException,
	 * which getBannerAd catches and prints.
	 */
	public void showBannerAd(JSONObject adData) throws JSONException, ParseException {
		if ("ok".equals(adData.getString("status"))) {
			
			String endString = adData.getString("end");
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			Date endTime = formatter.parse(endString);
			
			Long currentTime = System.currentTimeMillis() / 1000;
			
			// both sides in seconds
			if (currentTime <= endTime.getTime() / 1000) {
				// Next allowed banner request: now plus 86400 seconds.
				ChaHeZi.getInstance().setLastAdDate(currentTime + 24 * 3600);
				
			    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
	                      Context.LAYOUT_INFLATER_SERVICE);
			    RelativeLayout bannerLayout = (RelativeLayout) inflater.inflate(R.layout.banner_ad_layout, null);
			    
			    ImageView image = (ImageView) bannerLayout.findViewById(R.id.banner_image);

			    // These two fields are what OnItemClickListenerImpl reads when a row is tapped.
			    isShowBanner = true;
			    bannerData = adData;
			    try {
					ImageLoader.getInstance().displayImage(adData.getString("image"), image);
					
					// The header goes at list position 0, ahead of every post row.
					getListView().addHeaderView(bannerLayout);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onRefresh() {
		refreshHomeData();
	}
	
	@Override
	public void onLoad() {
		loadMore();
	}
	
	/**
	 * Maps a tapped position to the banner or a post. With a banner, position 0 opens its url with
	 * useHttp true and post positions are shifted, e.g. position 3 reads adapter item 2; without a
	 * banner position 3 reads item 3. A post opens CHZWebActivity with its id.
	 */
	public class OnItemClickListenerImpl implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			if (isShowBanner && position == 0)
			{
				Intent intent = new Intent(HomeListFragment.this.getActivity(), CHZWebActivity.class);
				intent.putExtra("useHttp", true);
				try {
					intent.putExtra("url", bannerData.getString("url"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				} 

				return;
			}
			
			int positionOffset = 0;
			if (isShowBanner) {
				positionOffset = 1;
			}
			
			JSONObject jsonObject = adapter.getItem(position - positionOffset);
			Intent intent = new Intent(HomeListFragment.this.getActivity(), CHZWebActivity.class);
			
			try {
				String idStr = jsonObject.getString("id");
				intent.putExtra("id", idStr);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	 private class SampleItem {
        public String tag;
        public int iconRes;

        public SampleItem(String tag, int iconRes) {
            this.tag = tag; 
            this.iconRes = iconRes;
        }
	 }
	 
	 /**
	  * Holds post JSON objects and binds each to a home_row view, reusing convertView when the
	  * list supplies one. If thumbnail, title, date or category is missing, the JSONException is
	  * printed and the text setters after it are skipped.
	  */
	 public class SampleAdapter extends ArrayAdapter<JSONObject> {

        public SampleAdapter(Context context) {
            // Resource id 0 is passed because getView inflates the row layout itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_row, null);
            }
            
            ImageView home_img = (ImageView) convertView.findViewById(R.id.home_img);
            TextView home_title = (TextView) convertView.findViewById(R.id.home_title) ;
            TextView home_date = (TextView) convertView.findViewById(R.id.home_date) ;
            TextView home_category = (TextView) convertView.findViewById(R.id.home_category);
            
            JSONObject jsonObject = getItem(position);
            
            try {
    			final String thumbnail = jsonObject.getString("thumbnail");
    			
    			String title = jsonObject.getString("title");
    			// Titles can carry HTML entities or tags; fromHtml turns them into plain text.
    			title =  Html.fromHtml(title).toString();
    			
    			String date = jsonObject.getString("date");
    			String category = jsonObject.getString("category");
    			
    			// Keeps only the text before the first space, which drops the time from a
    			// date-time value.
    			date = date.split(" ")[0];

                DisplayImageOptions options = ChaHeZi.getInstance().getDisplayImageOptions();
                
                ImageLoader.getInstance().displayImage(thumbnail, home_img, options, new ImageLoadingListener() {
                	
                	@Override
                	public void onLoadingStarted(String imageUri, View view) {
                	}
                	
                	@Override
                	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                	}
                	
                	@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ViewGroup.LayoutParams params = view.getLayoutParams();
						
						// Height is width times 260/460 in integer math, multiplying first: a
						// 460-pixel-wide view gets 260, a 300-wide one gets 78000/460 = 169.
						params.height = view.getWidth() * 260/460;
					}
                	
                	@Override
                	public void onLoadingCancelled(String imageUri, View view) {
                	}
                });
                
                
    			home_title.setText(title);
    			home_date.setText(date);
    			home_category.setText(category);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
            
            return convertView;
        }
    }

	/**
	 * The inflated layout must hold the RefreshLayout around the list and the navigation bar item
	 * looked up in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, null);
	}
	
}
