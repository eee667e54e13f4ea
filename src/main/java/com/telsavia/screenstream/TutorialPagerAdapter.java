/*
 * Supplies six tutorial pages to a view pager. Each position gets a new TutorialPageFragment with
 * its page index set, and every page title is empty.
 */
package com.telsavia.screenstream;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class TutorialPagerAdapter extends FragmentPagerAdapter {

	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int pos) {
		TutorialPageFragment tpf = new TutorialPageFragment();
		tpf.pageIndex = pos;
		return tpf;
	}

	@Override
	public int getCount() {
		return 6;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}
}
