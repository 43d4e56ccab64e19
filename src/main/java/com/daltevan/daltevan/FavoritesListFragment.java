/*
 * Lists the locally saved favorites in a ListView. Views are looked up once the activity exists,
 * and loadData then copies ChaHeZi's newest-first Realm results into an array adapter. Each row
 * shows the thumbnail through the image loader and the title stripped of HTML. Tapping a row opens
 * that article by id in CHZWebActivity, and loadData clears the adapter before refilling, so it
 * can be called again to refresh.
 */
package com.daltevan.daltevan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltevan.daltevan.model.Favorite;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.RealmResults;

public class FavoritesListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView favoritesListView;
    private FavoritesResultAdapter favoritesResultAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.favorites_list, null);
    }

    /**
     * Views are found here because getView returns the inflated layout only after onCreateView has
     * returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        favoritesListView = (ListView)getView().findViewById(R.id.favoritesListView);

        ImageView backBtn = (ImageView)getView().findViewById(R.id.backButton);
        TextView titleTV = (TextView)getView().findViewById(R.id.navigation_title);
        titleTV.setText("收藏夹");
        titleTV.setVisibility(View.VISIBLE);
        // This screen hides the back button and shows only the title.
        backBtn.setVisibility(View.INVISIBLE);

        favoritesResultAdapter = new FavoritesResultAdapter(this.getActivity(),0);
        favoritesListView.setAdapter(favoritesResultAdapter);
        favoritesListView.setOnItemClickListener(this);
        loadData();
    }

    public void loadData() {
        // Does nothing until onActivityCreated has built the adapter.
        if(favoritesResultAdapter != null) {

            RealmResults<Favorite> list = ChaHeZi.getInstance().getFavoritesList();

            // Clearing first makes repeated calls replace the rows rather than append to them.
            favoritesResultAdapter.clear();

            for(int i = 0; i < list.size(); i++) {
                // A record that fails to read is skipped, so the rest still show.
                try {
                    favoritesResultAdapter.add(list.get(i));
                }catch (Exception e) {
                    continue;
                }

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), CHZWebActivity.class);
        // Only the id is passed; CHZWebActivity fetches the full article itself.
        Favorite favorite = favoritesResultAdapter.getItem(position);

        try {
            intent.putExtra("id", favorite.getId());

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ArrayAdapter of Favorite records that ignores the resource argument and builds its own rows
     * in getView.
     */
    class FavoritesResultAdapter extends ArrayAdapter<Favorite> {
        public FavoritesResultAdapter(Context context, int resource) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused when given, so its image and title are set again below for
            // the new position.
            if(row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.result_row, null);
            }

            ImageView row_img = (ImageView)row.findViewById(R.id.result_row_img);
            row_img.setScaleType(ImageView.ScaleType.CENTER);

            TextView row_title = (TextView)row.findViewById(R.id.result_row_title);

            Favorite favorite = getItem(position);

            try {
                String thumbnail = favorite.getThumbnail();
                String title = favorite.getTitle();

                ImageLoader.getInstance().displayImage(thumbnail, row_img);

                // Titles may hold HTML tags or entities; fromHtml turns them into plain text.
                row_title.setText(Html.fromHtml(title).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return row;
        }
    }
}
