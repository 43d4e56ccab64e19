/*
 * Full-screen image viewer. A ViewPager pages through the image URLs passed in the intent, and a
 * caption shows the description at the same position. The intent must carry parallel "images" and
 * "desc" string lists and an "index" string naming the starting page. The adapter loads each page
 * with the shared ImageLoader and ChaHeZi's display options.
 */
package com.daltevan.daltevan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ImageViewActivity extends Activity {

    private ArrayList<String> images;
    private ArrayList<String> desc;
    private TextView descTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        images = getIntent().getStringArrayListExtra("images");
        desc = getIntent().getStringArrayListExtra("desc");
        // The index arrives as a string; Integer.parseInt throws NumberFormatException if it is
        // missing or not a number.
        int index = Integer.parseInt(getIntent().getStringExtra("index"));

        descTV = (TextView)findViewById(R.id.desc_tv);

        ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                descTV.setText(desc.get(position));
            }
        });
        // For index 0 the selected page does not change, so the listener has nothing to report;
        // setting the caption directly covers that case.
        viewPager.setCurrentItem(index, false);
        descTV.setText(desc.get(index));
    }

    /**
     * Each page is a plain ImageView that serves as its own key object, which is why
     * isViewFromObject compares by identity.
     */
    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView photoView = (ImageView)getLayoutInflater().inflate(R.layout.photo_image_view, container, false);
            ImageLoader.getInstance().displayImage(images.get(position), photoView,
                ChaHeZi.getInstance().getDisplayImageOptions());
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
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
