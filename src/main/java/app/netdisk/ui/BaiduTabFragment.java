/*
 * Hosts a two-tab pager whose pages are list fragments rooted at the app's backup folder and at
 * the root path. The pages are created once in onViewCreated and kept in a list that the inner
 * pager adapter reads for items, count and titles, so that list and tabTitles must keep the same
 * order and length. Hiding or showing this fragment forwards pause or resume to every page by
 * hand.
 */
package app.netdisk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selmezo.R;
import com.selmezo.ui.BaiduFragment;

import java.util.ArrayList;
import java.util.List;

public class BaiduTabFragment extends Fragment{
    public List<BaiduFragment> fragments = new ArrayList<>();
    public String [] tabTitles={"加密网盘备份文件","所有文件"};
    public TabLayout tabLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_baidu_tab, container, false);
    }
    @Override
    public void onHiddenChanged(boolean hidden){
        // Hide and show alone do not drive onPause and onResume, so they are called here directly
        // on each page.
        for(androidx.fragment.app.Fragment fragment:fragments){
            if(hidden)
                fragment.onPause();
            else
                fragment.onResume();
        }
    }
    public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter{

        public TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the stored instance; FragmentPagerAdapter calls getItem only for a position
         * whose fragment is not already in its fragment manager.
         */
        @Override
        public androidx.fragment.app.Fragment getItem(int position){
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position ranges over getCount, so it stays inside tabTitles only while the list
            // holds at most two pages.
            return tabTitles[position];
        }
    }
    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // Index 0 is the backup folder and index 1 is the root, matching the order of tabTitles.
        // A view created again keeps the two fragments it already has.
        if (fragments.isEmpty()) {
            fragments.add(new BaiduFragment(
                    "/apps/加密网盘/"));
            fragments.add(new BaiduFragment("/"));
        }
        tabLayout = (TabLayout) view.findViewById(R.id.baidu_tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.baidu_viewPager);
        // The adapter is given the activity's fragment manager, not this fragment's child manager.
        viewPager.setAdapter(new TabPagerAdapter(requireActivity().getSupportFragmentManager()));
        // setupWithViewPager builds one tab per adapter page, labelled from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }
}
