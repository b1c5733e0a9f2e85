/*
 * Task screen that hosts an upload page and a download page in a ViewPager under a TabLayout. The
 * two child fragments are kept in a list that the pager adapter serves by position, and each tab
 * title comes from the titles array at the same index. onHiddenChanged calls onPause or onResume
 * directly on each page when this fragment is hidden or shown.
 */
package com.selmezo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.netdisk.ui.UploadTaskFragment;

import com.google.android.material.tabs.TabLayout;
import com.selmezo.R;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends Fragment {

    /**
     * Filled once in onViewCreated; its order must match titles and getCount.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public String[] titles = {"上传", "下载"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Lifecycle methods are called directly; for DownloadFragment they report page end and
        // start to StatService.
        for(Fragment fragment : fragments) {
            if(hidden) {
                fragment.onPause();
            } else {
                fragment.onResume();
            }
        }
    }

    public void onViewCreated(View view,  Bundle savedInstanceState) {
        // Index 0 is upload and index 1 is download, matching titles. A recreated view keeps the
        // pages it made first, which the fragment manager still holds.
        if (fragments.isEmpty()) {
            fragments.add(new UploadTaskFragment());
            fragments.add(new DownloadFragment());
        }

        TabLayout tabLayout = view.findViewById(R.id.task_tab_layout);
        ViewPager viewPager = view.findViewById(R.id.task_viewPager);
        // The pager uses the activity's fragment manager, so its pages are tracked there rather
        // than under this fragment.
        TaskPagerAdapter adapter = new TaskPagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    public class TaskPagerAdapter extends FragmentPagerAdapter {

        public TaskPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at two to match the list and titles; adding a page means changing all three.
            return 2;
        }
    }
}
