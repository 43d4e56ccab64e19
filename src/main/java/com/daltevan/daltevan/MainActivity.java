/*
 * Hosts the app's four tabs in one container and switches between their fragments from a bottom
 * RadioGroup. onCreate sets up the global image loader before any fragment can use it, then adds
 * the home fragment. onCheckedChanged creates each tab's fragment on first use and afterwards only
 * hides and shows the existing ones, so tabs keep their state. It also swaps the icons and colors
 * of the old and new buttons, tracked through currentRadioButton and currentFragment. Back first
 * lets the shop tab step back in its own history, then needs a second press within two seconds to
 * exit.
 */
package com.daltevan.daltevan;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	private FragmentManager fragmentManager;
	private Fragment currentFragment;
	private HomeListFragment homeFragment;
	private SearchListFragment searchFragment;
	private FavoritesListFragment favoritesListFragment;
	
	private ShopListFragment shopListFragment;
	
	/**
	 * Button of the tab now shown; onCheckedChanged reads it to choose the normal icon to restore.
	 */
	private RadioButton currentRadioButton;
	/**
	 * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
	 * always prompt.
	 */
	private long exitTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 友盟升级
		UmengUpdateAgent.update(this);
		
		// 初始化图片加载器
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3)  
                .threadPriority(Thread.NORM_PRIORITY - 2)  
                .denyCacheImageMultipleSizesInMemory()  
				.memoryCacheSize(2 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)  
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间  
                .writeDebugLogs()  
                .build();
		
        // Must run before HomeListFragment's adapter calls displayImage; the config uses 3
        // threads, a 2 MB memory cache and serves the newest request first (LIFO).
        ImageLoader.getInstance().init(config); 
		
		setContentView(R.layout.activity_main);
	
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.tabbar_buttom);
		radioGroup.setOnCheckedChangeListener(this);
		
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		homeFragment = new HomeListFragment();
		// currentFragment must point at home here because the first tab switch hides
		// currentFragment.
		currentFragment = homeFragment;
		
		currentRadioButton = (RadioButton) findViewById(R.id.radio_new);
		currentRadioButton.setTextColor(getResources().getColor(R.color.tab_selected));
		transaction.add(R.id.id_content, homeFragment);
		transaction.commit();
	}

	@Override
	public void onBackPressed() {

		
		 if (currentFragment instanceof ShopListFragment) {
             ShopListFragment aShopListFragment = (ShopListFragment) currentFragment;
             if (aShopListFragment.canGoBack()) {
                 aShopListFragment.clickGoBack();
                 return;
             }
         }
		
		// A second press within 2000 ms of the prompt exits, e.g. presses 1.5 s apart close the
		// app, 2.5 s apart prompt again.
		if((System.currentTimeMillis()-exitTime) > 2000){
		     Toast.makeText(getApplicationContext(), "再按一次退出拆盒程序", Toast.LENGTH_SHORT).show();                                
		     exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onRefresh() {
		Log.d("[tag]", "onRefresh");
	}
	
	/**
	 * The normal icon comes from the button being left and the selected icon from checkedId. An id
	 * matching none of the four tabs leaves target null and changes nothing.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Fragment target = null;
		
		int drawSelectedInt = 0;
		int drawNormalInt = 0;

		if (currentRadioButton.getId() == R.id.radio_new) {
			drawNormalInt = R.drawable.news;
		}
		
		if (currentRadioButton.getId() == R.id.radio_search) {
			drawNormalInt = R.drawable.find;
		}
		
		if (currentRadioButton.getId() == R.id.radio_shop) {
			drawNormalInt = R.drawable.shop;
		}
		
		if (currentRadioButton.getId() == R.id.radio_favorites) {
			drawNormalInt = R.drawable.fav;
		}
		
		if (checkedId == R.id.radio_new) {
			if (homeFragment == null) {
				homeFragment = new HomeListFragment();
			}
			drawSelectedInt = R.drawable.news_cilck;
			target = homeFragment;
		}
		
		if (checkedId == R.id.radio_search) {
			if (searchFragment == null) {
				searchFragment = new SearchListFragment();
			}
			drawSelectedInt = R.drawable.find_click;
			target = searchFragment;
		}
		
		if (checkedId == R.id.radio_shop) {
			if (shopListFragment == null) {
				shopListFragment = new ShopListFragment();
			}
			drawSelectedInt = R.drawable.shop_click;
			target = shopListFragment;
		}
		
		if (checkedId == R.id.radio_favorites) {
			if (favoritesListFragment == null) {
				favoritesListFragment = new FavoritesListFragment();
			}
			drawSelectedInt = R.drawable.fav_click;
			target = favoritesListFragment;
		}
		
		
	    if (target != null) {
	    	FragmentTransaction transaction = fragmentManager.beginTransaction();
		    
		    // A fragment is added only the first time its tab is chosen; after that it stays in
		    // the manager and is only shown.
		    if (target.isAdded()) {
		    	transaction.hide(currentFragment).show(target);
		    } else {
		    	transaction.hide(currentFragment).add(R.id.id_content, target);
		    } 
			transaction.commit();
			
			currentFragment = target;
			
			Drawable drawNormal = getResources().getDrawable(drawNormalInt);
			Drawable drawSelected = getResources().getDrawable(drawSelectedInt);
			
			currentRadioButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawNormal, null, null);
			currentRadioButton.setTextColor(0x4b000000);
			
			RadioButton selectedBtn = (RadioButton)group.findViewById(checkedId);
			selectedBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawSelected, null, null);
			selectedBtn.setTextColor(getResources().getColor(R.color.tab_selected));
			
			currentRadioButton = selectedBtn;
			
			// 收藏代码
			if (currentFragment == favoritesListFragment) {
				favoritesListFragment.loadData();
			}
			
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// 收藏代码
		if (currentFragment == favoritesListFragment) {
			favoritesListFragment.loadData();
		}
		
		// The analytics session calls are paired: onResume here, onPause in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
}
