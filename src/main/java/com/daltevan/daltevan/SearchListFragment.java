/*
 * Search tab: a text field that starts a search on the keyboard's search action or Enter, and a
 * sectioned list of category names loaded once from the backend. Tapping a name, or submitting
 * non-empty text, opens SearchResultActivity with that text under "keywords". The adapter is set
 * on the list right away and filled when the category response arrives.
 */
package com.daltevan.daltevan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchListFragment extends ListFragment implements TextView.OnEditorActionListener {

	private AsyncHttpClient searchListHttpClient;
	private EditText searchView;
	private CustomAdapter mAdapter;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_list, null);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		searchListHttpClient = new AsyncHttpClient();
		
		searchView = (EditText) getView().findViewById(R.id.search_textview);
		searchView.setOnEditorActionListener(this);
		
		mAdapter = new CustomAdapter(getActivity());
		
		// Each category adds a section header and then its menu names as items; a parse error
		// stops adding at that point and keeps what was already added.
		searchListHttpClient.get("http://www.app-backend.example/api/app/app_category/", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("[tag]", "app_category onSuccess");
				
				try {
			        JSONArray categories = response.getJSONArray("category");
					for(int i = 0; i < categories.length(); i++){
						
						JSONObject category = categories.getJSONObject(i);
						mAdapter.addSectionHeaderItem(category.getString("categoryTitle"));
						
						JSONArray categoryMenu = category.getJSONArray("categoryMenu");
						for(int k = 0; k < categoryMenu.length(); k++){
							JSONObject aMenu = categoryMenu.getJSONObject(k);
							 
							 mAdapter.addItem(aMenu.getString("name"));
						}
					}
				} catch (Exception e) {
					
				}
			}
		});
		
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Only item rows start a search; taps on section headers are ignored.
					if (mAdapter.getItemViewType(position) == CustomAdapter.TYPE_ITEM) {
						String name = mAdapter.getItem(position);
						toSearchResultActivity(name);
					}
				}
			});
	}
	
	public void toSearchResultActivity(String keywords) {
		Intent intent = new Intent(getActivity(), SearchResultActivity.class);
		intent.putExtra("keywords", keywords);
		startActivity(intent);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// && binds tighter than ||, so this holds for the search action alone or for an Enter
		// key-down event. Returning true only when a search started leaves other cases to default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
			String query = v.getText().toString();
			if (!query.isEmpty()) {
				toSearchResultActivity(query);
				handled = true;
			}
		}
		
		return handled;
	}
}
