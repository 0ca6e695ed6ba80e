/*
 * Supplies a two-page pager with CourseListFragment pages. Each page is created by
 * newInstance(index, false) the first time getItem asks for it and is then served from the frag
 * array, so later calls for that index return the same instance.
 */
package com.jalnorio.jpushdemo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalnorio.fragment.CourseListFragment;
import com.jalnorio.jpushdemo.util.MyLog;

public class StudyPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = "StudyPagerAdapter";
    /**
     * Indexed by page position and sized to match getCount.
     */
    private Fragment[] frag = new Fragment[2];
    private FragmentManager fm;

    public StudyPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
        MyLog.i(TAG, TAG + "被初始化");
    }

    @Override
    public Fragment getItem(int arg0) {
        if (frag[arg0] == null) {
            frag[arg0] = CourseListFragment.newInstance(arg0, false);
        }
        MyLog.i(TAG, "调用了" + TAG + "的方法");
        return frag[arg0];
    }

    @Override
    public int getCount() {
        return 2;
    }


}
