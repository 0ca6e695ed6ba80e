/*
 * Supplies two CourseListFragment pages created with the kind flag, caches them in frag, and keeps
 * them refreshed from broadcasts. The constructor registers a receiver for the course-list change
 * action and, only when kind is false, a connectivity receiver; each receiver calls changs on
 * whichever cached fragments exist. Both registrations are made on the given Context, so
 * unregiestBroad must be called when the owning screen goes away.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalnorio.fragment.CourseListFragment;

/**
 * 课程和学期 适配器
 */
public class StudyPagerAdapter2 extends FragmentStatePagerAdapter {

    private static final String TAG = "StudyPagerAdapter2";
    private boolean kind;
    /**
     * Counts connectivity broadcasts received so far; it starts at 0 so that the first one is
     * ignored.
     */
    private int last;
    private CourseListFragment[] frag = new CourseListFragment[2];
    private Context con;
    private ClistReceiver receiver;
    private NetReceiver netReceiver;

    public StudyPagerAdapter2(FragmentManager fm, boolean kind, Context con) {
        super(fm);
        this.kind = kind;
        this.con = con;
        regiestFromCacheBroad(con);
        if (!kind) {
            regiestFromNetBroad(con);
        }
    }

    @Override
    public Fragment getItem(int arg0) {
        if (frag[arg0] == null) {
            frag[arg0] = CourseListFragment.newInstance(arg0, kind);
        }
        return frag[arg0];
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * 注册课程缓存广播接受者
     */
    void regiestFromCacheBroad(Context con) {
        receiver = new ClistReceiver();
        IntentFilter filter = new IntentFilter("jalnorio.courselist.chang");
        con.registerReceiver(receiver, filter);
    }

    /**
     * 注册网络广播接受者
     */
    void regiestFromNetBroad(Context con) {
        netReceiver = new NetReceiver();
        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        con.registerReceiver(netReceiver, netFilter);
    }

    /**
     * 注销广播接受者，页面销毁时调用
     */
    public void unregiestBroad() {
        con.unregisterReceiver(receiver);
        // netReceiver stays null when kind is true, because it is registered only otherwise.
        if (netReceiver != null) {
            con.unregisterReceiver(netReceiver);
        }
    }

    /**
     * On "jalnorio.courselist.chang", every existing page is refreshed by calling changs(0).
     */
    private class ClistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (frag != null && frag.length == 2) {
                if (frag[0] != null) {
                    frag[0].changs(0);
                }
                if (frag[1] != null) {
                    frag[1].changs(0);
                }
            }
        }

    }

    private class NetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On the first delivery last is 0, so nothing is refreshed and last becomes 1; every
            // later connectivity change calls changs(1) on the cached pages.
            if (last > 0 && frag != null && frag.length == 2) {
                if (frag[0] != null) {
                    frag[0].changs(1);
                }
                if (frag[1] != null) {
                    frag[1].changs(1);
                }
            }
            last++;
        }
    }


}
