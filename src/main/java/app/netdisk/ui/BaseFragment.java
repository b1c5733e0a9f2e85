/*
 * Fragment base that merges lifecycle and setUserVisibleHint calls into one visibility signal,
 * routed to onVisibilityChanged, onPageVisibility and the helper's listeners. A child that becomes
 * visible inside a hidden parent keeps its real hint false and is marked pending instead. When the
 * parent is later shown it replays the hint on pending children, and when the parent hides it
 * hides visible children and marks them pending.
 */
package app.netdisk.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * 带可见性分发的Fragment基类
 * */
public class BaseFragment extends Fragment implements VisibilityHelper.VisibilityCallback {
	
	/**
	 * 可见性控制器
	 */
	public VisibilityHelper visibilityHelper;



	public BaseFragment() {

		// The fragment is both the helper's fragment and its callback, so helper calls come back
		// into this class.
		visibilityHelper = new VisibilityHelper(this, this);
	}

	//========== fragment event callbacks ==========

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Fragment fragment = visibilityHelper.fragment;
		// A fragment created already marked visible inside a hidden parent is held back: pending
		// flag set, real hint cleared.
		if (fragment.getUserVisibleHint()) {
			Fragment parentFragment = fragment.getParentFragment();
			if (parentFragment != null && !parentFragment.getUserVisibleHint()) { // 父Fragment未visible
				visibilityHelper.callback.setUserVisible(true);
				visibilityHelper.callback.onSetVisible(false);
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Resume and pause report visibility only for fragments whose hint is true, with the inner
		// flag set to true.
		if (visibilityHelper.fragment.getUserVisibleHint()) {
			visibilityHelper.callback.onVisibilityChanged(true, true);
			visibilityHelper.notifyVisible(true, true);
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		if (visibilityHelper.fragment.getUserVisibleHint()) {
			visibilityHelper.callback.onVisibilityChanged(false, true);
			visibilityHelper.notifyVisible(false, true);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		Fragment fragment = visibilityHelper.fragment;
		Fragment parentFragment = fragment.getParentFragment();
		// Becoming visible while the parent is hidden is deferred rather than reported, and the
		// hint just set is reverted to false.
		if (isVisibleToUser && parentFragment != null && !parentFragment.getUserVisibleHint()) { // 父Fragment未visible
			visibilityHelper.callback.setUserVisible(true);
			visibilityHelper.callback.onSetVisible(false);
		} else {

			if (fragment.isResumed()) { // 在fragment已经展示时才启用这个回调
				// The false second argument marks a hint-driven change, as opposed to the resume
				// and pause path.
				visibilityHelper.callback.onVisibilityChanged(isVisibleToUser, false);
				visibilityHelper.notifyVisible(isVisibleToUser, false);
			}

			if (fragment.getActivity() != null) {
				// 处理嵌套的情况
				List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
				if (isVisibleToUser) { // 变为可见
					if (childFragments != null && childFragments.size() > 0) {
						for (Fragment f : childFragments) {
							if (f instanceof VisibilityHelper.VisibilityCallback) {
								VisibilityHelper.VisibilityCallback vc = (VisibilityHelper.VisibilityCallback) f;
								// Only children left pending by a hidden parent are shown again;
								// clearing the flag first lets their own setUserVisibleHint take
								// the normal branch, since this parent's hint is already true.
								if (vc.isUserVisible()) {
									vc.setUserVisible(false);
									f.setUserVisibleHint(true);
								}
							}
						}
					}
				} else if (childFragments != null && childFragments.size() > 0) { // 变为不可见
					for (Fragment f : childFragments) {
						if (f instanceof VisibilityHelper.VisibilityCallback) {
							VisibilityHelper.VisibilityCallback vc = (VisibilityHelper.VisibilityCallback) f;
							// Visible children are hidden and marked pending, so showing this
							// fragment again restores them.
							if (f.getUserVisibleHint()) {
								vc.setUserVisible(true);
								f.setUserVisibleHint(false);
							}
						}
					}
				}
			}
		}
	}

	//========== VisibilityCallback ==========

	@Override
	public boolean isUserVisible() {

		return visibilityHelper.userVisible;
	}

	@Override
	public void setUserVisible(boolean userVisible) {

		visibilityHelper.userVisible = userVisible;
	}

	@Override
	public void onSetVisible(boolean isUserVisible) {

		// Sets the framework hint directly, skipping this class's own dispatch.
		super.setUserVisibleHint(isUserVisible);
	}

	//========== visibility listener ==========

	/**
	 * 页面对用户可见或不可见时调用
	 */
	public void onPageVisibility(boolean visible) {

	}

	@Override
	public void onVisibilityChanged(boolean isUserVisible, boolean isInnerFragment) {

		// Lifecycle and hint changes both reach onPageVisibility with the visibility alone; the
		// inner flag is dropped.
		onPageVisibility(isUserVisible);
	}
}
