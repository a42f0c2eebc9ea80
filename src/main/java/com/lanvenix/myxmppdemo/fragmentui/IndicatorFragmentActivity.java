/*
 * A paged screen: the subclass fills the tab list, and a ViewPager shows one fragment per entry.
 * Each fragment is created by class name, and the screen opens on the index supplyTabs returns.
 */
package com.lanvenix.myxmppdemo.fragmentui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.lanvenix.myxmppdemo.activity.BaseActivity;
import com.zenvivio.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 带标题栏(返回按钮 back_btn)的分页页面，每页显示子类 supplyTabs 提供的一个 Fragment。
 */
public abstract class IndicatorFragmentActivity extends BaseActivity {

	private final List<TabInfo> mTabs = new ArrayList<TabInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titled_fragment_tab_activity);
		// Must run before the adapter is set, since getCount reads mTabs.
		int current = supplyTabs(mTabs);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Fragments are built by reflection with no arguments, so each class needs a
				// public no-argument constructor. The adapter asks for an item only when the
				// manager does not already hold that page's fragment.
				return Fragment.instantiate(IndicatorFragmentActivity.this,
						mTabs.get(position).fragmentClass.getName());
			}

			@Override
			public int getCount() {
				return mTabs.size();
			}
		});
		pager.setCurrentItem(current);
	}

	/**
	 * 填入各页，返回先显示的页。
	 */
	protected abstract int supplyTabs(List<TabInfo> tabs);

	public static class TabInfo {
		public final int id;
		public final String name;
		public final Class<? extends Fragment> fragmentClass;

		public TabInfo(int id, String name, Class<? extends Fragment> fragmentClass) {
			this.id = id;
			this.name = name;
			this.fragmentClass = fragmentClass;
		}
	}
}
