/*
 * Hosts three local-content tabs (album, audio, documents) in a ViewPager tied to a TabLayout. The
 * child fragments are created once and kept in fragments; LocalPagerAdapter serves them by
 * position and takes titles from tabTitles. When this fragment is hidden or shown, it passes pause
 * or resume to every child.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 本地的三个文件
 */
public class LocalTabFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Every child gets onPause when this fragment is hidden and onResume when it is shown
        // again, including children not currently visible in the pager.
        for (Fragment fragment : this.fragments) {
            if (hidden)
                fragment.onPause();
            else
                fragment.onResume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Page order must match tabTitles, because getPageTitle indexes that array by the same
        // position. The list must never hold more entries than tabTitles has, so a view created
        // again keeps the fragments it already has.
        if (this.fragments.isEmpty()) {
            this.fragments.add(new AlbumFragment("本地相册"));
            this.fragments.add(new AudioFragment("本地音频"));
            this.fragments.add(new DocFragment("本地文档"));
        }

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        ViewPager viewPager = view.findViewById(R.id.viewPager);

        // The pager uses the child fragment manager because its pages are nested inside this
        // fragment.
        viewPager.setAdapter(new LocalPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    public class LocalPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public LocalPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count follows fragments, so the three tabs appear only after onViewCreated has
            // filled the list.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gives 相册, 1 gives 音频 and 2 gives 文档; a position of 3 or more would be
            // outside tabTitles.
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    public List<Fragment> fragments = new ArrayList<>();
    public String tabTitles[] = new String[]{"相册", "音频", "文档"};
}
