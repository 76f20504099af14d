/*
 * Hosts three swipeable tabs (search, feed subscription, OPML import) under a sliding tab strip,
 * with a banner ad container below them. Whether the banner is shown is decided once in onCreate.
 * The banner is refreshed in onResume unless Trumpet has taken it over, and again after Trumpet's
 * newsfeed or expanded screen is dismissed. The activity is a Trumpet listener only between
 * onStart and onStop, so these events arrive only while it is visible.
 */
package com.melrolin.subscribe;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.android.common.view.SlidingTabLayout;
import com.melrolin.BaseActivity;
import com.melrolin.R;
import com.melrolin.ads.AdsEngine;
import com.melrolin.ads.BannerAdContainer;
import com.melrolin.subscribe.search.SearchFragment;
import com.melrolin.trumpet.TrumpetHelper;
import com.melrolin.utils.UiUtils;

import trumpet.Trumpet;

public class ActivitySubscribe extends BaseActivity implements Trumpet.EventsListener {

	private BannerAdContainer mAdBannerContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_subscribe2);

		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		// The up arrow leads to onNavigateUp, which navigates to the parent activity in the same
		// task.
		ab.setDisplayHomeAsUpEnabled(true);

		PagerAdapter adapter = new SubscribePagerAdapter( this.getSupportFragmentManager() );
		ViewPager pager = findViewById(R.id.viewpager);
		// The limit equals the page count (3), so the fragments of every tab stay alive when the
		// user switches tabs, instead of tabs more than one page away being destroyed.
		pager.setOffscreenPageLimit( adapter.getCount() );
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
			}
		});

		SlidingTabLayout stlayout = findViewById(R.id.slidingtablayout);
		stlayout.setShowUnderline(false);
		stlayout.setDistributeEvenly(true);
		stlayout.setViewPager(pager);
		// The indicator colour is resolved from a theme attribute, so it follows the active theme.
		stlayout.setSelectedIndicatorColors( UiUtils.attributeToColor( this, R.attr.themedSlidingTabUnderline3Color));

		mAdBannerContainer = findViewById(R.id.banner_container);
		// GONE also frees the space when ads are not allowed, and onResume checks the same
		// condition before it refreshes the banner.
		mAdBannerContainer.setVisibility( AdsEngine.canShowAds( getApplicationContext()) ? View.VISIBLE : View.GONE );
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onNavigateUp() {
		NavUtils.navigateUpFromSameTask(this);
		return super.onNavigateUp();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When Trumpet has intercepted the banner, no refresh is requested here.
		if( AdsEngine.canShowAds( getApplicationContext()) && !TrumpetHelper.isBannerAdInterceptedByTrumpet()){
            mAdBannerContainer.invalidateAd();
        }
	}

    @Override
    protected void onStart() {
        super.onStart();

        // This is paired with removeListener in onStop, so the activity is never registered twice
        // and is not left registered after it stops.
        Trumpet.getInstanceOrThrow().addListener( this );
    }

    @Override
    protected void onStop() {
        super.onStop();

        Trumpet.getInstanceOrThrow().removeListener( this );
    }

    @Override
    public void onNewsfeedDisplayed() {
        // nothing to do
    }

    @Override
    public void onNewsfeedEmptyState() {
        // nothing to do
    }

    @Override
    public void onNewsfeedDismissed() {
        // Unlike onResume, this refresh does not check whether Trumpet intercepts the banner.
        if( AdsEngine.canShowAds( getApplicationContext() ) ){
            mAdBannerContainer.invalidateAd();
        }
    }

    @Override
    public void onCarouselDisplayed() {
        // nothing to do
    }

    @Override
    public void onCarouselEmptyState() {
        // nothing to do
    }

    @Override
    public void onExpandedScreenDisplayed() {
        // nothing to do
    }

    @Override
    public void onExpandedScreenDismissed() {
        if( AdsEngine.canShowAds( getApplicationContext() ) ){
            mAdBannerContainer.invalidateAd();
        }
    }

    @Override
    public void onNotificationBadgeDisplayed() {
        // nothing to do
    }

    @Override
    public void onNotificationBadgeDismissed() {
        // nothing to do
    }

    @Override
    public void onPromosLoaded() {
        // nothing to do
    }

    @Override
    public void onPromosFailedToLoad() {
        // nothing to do
    }

    /**
     * Positions 0 to 2 map to the search, RSS and OPML tabs, and getItem and getPageTitle must
     * keep the same order. Any other position yields null. With
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment is resumed, so
     * resume-time work such as FragmentOPML's ad load runs only for the current tab.
     */
    public class SubscribePagerAdapter extends FragmentPagerAdapter {

		public SubscribePagerAdapter(FragmentManager fm) {
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			
			switch(position){
			// The pager calls getItem only when the manager holds no fragment for that position
			// yet. Each fragment is built through its no-argument constructor, without arguments.
			case 0: result = Fragment.instantiate(ActivitySubscribe.this, SearchFragment.class.getName()); break;
			case 1: result = Fragment.instantiate(ActivitySubscribe.this, FragmentSubscribe.class.getName()); break;
			case 2: result = Fragment.instantiate(ActivitySubscribe.this, FragmentOPML.class.getName()); break;
			}
			
			return result;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String result = null;
			
			switch(position){
			case 0: result = getString(R.string.tab_SEARCH); break;
			case 1: result = getString(R.string.tab_RSS); break;
			case 2: result = getString(R.string.tab_OPLM); break;
			}
			
			return result;
		}
		
	}

}
