/*
 * Shows the signed-in user's type "3" messages from a MessageDao in a list and fills in each row's
 * missing picture and display name in the background. A row whose content is "notify" or whose
 * date is blank gets a what-5 message on the static handler; that starts a thread that calls
 * UserInfoUtil with the same handler. A what-0 reply carrying a User writes its photo into content
 * and its userName into date, saves the row and redraws the list. The lookedUp set keeps each id
 * to one lookup. Tapping a row marks it read and opens its detail screen, and the delete button
 * can clear every row.
 */
package com.jalnorio.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.jpushdemo.DynamicDetailActivity;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.User;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.NoLineClickSpanBlue;
import com.jalnorio.jpushdemo.util.UserInfoUtil;
import com.jalnorio.jpushdemo.view.PromptDialog;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class DynamicFragment extends Fragment implements View.OnClickListener {

    private View view;
    private ListView lv_sysmsg;
    private MessageDao dao;
    private ArrayList<MessageInfo> messageList;
    private SysMsgAdapter adapter;
    private String title;
    private String type;
    private ImageView delete;
    private ProgressBar bar;
    /**
     * Read from the arguments in onCreate; the three-argument list overload never stores it, so it
     * reads false there.
     */
    private boolean fromNoti = false;
    /**
     * Static, so it always holds the handler from the most recent onCreateView call, whichever
     * instance made it; the adapter and getUserInfo post through this field.
     */
    public static Handler handler;
    private static final String TAG = "DynamicFragment";
    private OnDynamicBackListener mListener;
    private UserInfoUtil usrUtil;
    /**
     * Ids whose lookup has already been posted; add returns false for a repeat, which stops both
     * posting sites from sending a second lookup for the same row.
     */
    private final HashSet<String> lookedUp = new HashSet<>();

    public void setOnBackListener(OnDynamicBackListener listener) {
        this.mListener = listener;
    }

    interface OnDynamicBackListener {
        void back();
    }

    /**
     * Stores only type and title; the list argument is not put in the bundle.
     */
    public static DynamicFragment newInstance(String type, String title, ArrayList<MessageInfo> sysMsgList) {
        DynamicFragment smf = new DynamicFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("title", title);
        smf.setArguments(bundle);
        return smf;
    }

    public static DynamicFragment newInstance(String type, String title, boolean fromNoti) {
        DynamicFragment smf = new DynamicFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("title", title);
        bundle.putBoolean("fromNoti", fromNoti);
        smf.setArguments(bundle);
        return smf;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.e(TAG, "ONRESUME");
        // Paired with the onPageEnd and EndAnalyze calls in onPause, so each visible span of the
        // page is counted once.
        MobclickAgent.onPageStart(TAG);
        JalnorioLog.LoadAnalyze(getActivity(), TAG);
    }

    /**
     * Reloads the rows like refresh does, but without sending message 20 to MessageListFragment.
     */
    private void refreshDy() {
        if (dao != null) {
            messageList = dao.getAllMessageByType("3");
        }
        setAdapter();
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        JalnorioLog.EndAnalyze(getActivity(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.type = getArguments().getString("type");
        this.title = getArguments().getString("title");
        this.fromNoti = getArguments().getBoolean("fromNoti");
        // Opening from a notification resets MessageListFragment.current to 0 before any list
        // fragment reads it.
        if (fromNoti) {
            MessageListFragment.current = 0;
        }
        MyLog.i(TAG, "current:" + MessageListFragment.current);
        MyLog.i(TAG, "fromNoti:" + fromNoti);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new handler is made on every call, so messages posted through an older one still reach
        // their own fragment instance.
        handler = new MyHandler(this);
        if (GloableParameters.login == null) {
            GloableParameters.initLogin(getActivity());
        }
        // The DAO is rebuilt only when a non-blank user name differs from the one it was opened
        // with, so switching accounts reads the new user's store while a repeat call reuses the
        // old DAO.
        if (StringUtils.isNotBlank(GloableParameters.usrName)
                && (dao == null || !GloableParameters.usrName.equals(dao.getName()))) {//用户第一次登陆或者切换用户登陆时
            dao = new MessageDao(getActivity(), GloableParameters.usrName);
        }
        // The inflated view is cached across calls, so the list, listeners and adapter are set up
        // once for each fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_dynamics, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText(title);
            text = (TextView) view.findViewById(R.id.text);
            if (dao != null) {
                messageList = dao.getAllMessageByType("3");
            }
            if (MessageListFragment.handler != null) {
                MessageListFragment.handler.sendEmptyMessage(20);
            }
            if (messageList != null && messageList.size() > 0) {
                text.setVisibility(View.GONE);
                for (MessageInfo info : messageList) {
                    // Only "notify" rows are queued here; rows with a blank date are caught later,
                    // when the adapter binds them.
                    if (dao != null && info.content.equals("notify") && lookedUp.add(info.id)) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.obj = info;
                        handler.sendMessage(msg);

                    }
                }
            } else {
                text.setVisibility(View.VISIBLE);
            }
            ImageButton back = (ImageButton) view.findViewById(R.id.back);
            back.setOnClickListener(this);
            delete = (ImageView) view.findViewById(R.id.ib_delete);
            delete.setOnClickListener(this);
            bar = (ProgressBar) view.findViewById(R.id.bar);
            lv_sysmsg = (ListView) view.findViewById(R.id.lv_sysmsg);
            // A null list leaves the adapter unset; setAdapter makes it later, once a list exists.
            if (messageList != null) {
                adapter = new SysMsgAdapter(getActivity());
                lv_sysmsg.setAdapter(adapter);
            }
            lv_sysmsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Relies on messageList still being the list the adapter is showing, since
                    // position is an index into it.
                    MessageInfo info = messageList.get(position);

                    if (dao != null && dao.isMessageExist(info.id)) {
                        dao.updateReadStatus(info.id, true);
                    }
                    info.isRead = true;
                    adapter.notifyDataSetChanged();

                    Intent intent = new Intent(getActivity(), DynamicDetailActivity.class);
                    intent.putExtra("userId", info.author);
                    // The part before the first "@" is the dynamic id, so "123@abc" becomes "123";
                    // an id with no "@" is passed whole.
                    intent.putExtra("dynamicId", info.id.split("@")[0]);
                    startActivity(intent);
                }
            });
        } else {
            // A cached view may still be attached to the container it was first added to, and a
            // view with a parent cannot be returned for adding again.
            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(view);
            }
        }
        return view;
    }

    private static class MyHandler extends Handler {
        /**
         * A weak reference lets the fragment be collected while messages are still queued; after
         * that, incoming messages are dropped.
         */
        private WeakReference<DynamicFragment> mActivity;

        MyHandler(DynamicFragment mActivity) {
            this.mActivity = new WeakReference<>(mActivity);
        }

        public void handleMessage(Message msg) {// handle message
            final DynamicFragment service = mActivity.get();
            if (service != null) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {

                        case 0:
                            User usr = (User) msg.obj;
                            service.bar.setVisibility(View.GONE);
                            // Only the first row whose id equals the user's dynamicId is updated
                            // and saved; if no row matches, the list is still redrawn.
                            for (MessageInfo info : service.messageList) {
                                if (info.id.equals(usr.dynamicId)) {
                                    info.content = usr.photo;
                                    info.date = usr.userName;
                                    if (service.dao != null) {
                                        service.dao.updateMessageInfo(info);
                                    }
                                    break;
                                }
                            }
                            service.setAdapter();
                            // The 8 sent here goes to MainFragmentActivity's handler; it does not
                            // come back to this handler's case 8.
                            MainFragmentActivity.handler.sendEmptyMessage(8);
                            break;

                        case 5:
                            MessageInfo info = (MessageInfo) msg.obj;
                            service.bar.setVisibility(View.VISIBLE);
                            // Keeps the progress bar visible until a case 0 or case 7 message
                            // hides it.
                            service.getUserInfo(info);
                            break;

                        case 7:
                            Toast.makeText(service.getActivity(), "获得信息失败", Toast.LENGTH_SHORT).show();
                            service.bar.setVisibility(View.GONE);
                            break;

                        case 8:
                            service.refresh();

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // When opened from a notification there may be no listener, so the list fragment
                // is put in place directly; otherwise the host decides what back means.
                if (fromNoti) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content, MessageListFragment.newInstance("消息公告", type)).commit();
                } else {
                    if (mListener != null) {
                        mListener.back();
                    }
                }
                break;
            case R.id.ib_delete:
                if (messageList != null && messageList.size() > 0) {
                    // The dialog returns at once, so setAdapter below runs before any choice is
                    // made; rows are removed only when the positive button calls delAll.
                    showDelAllDialog();
                    setAdapter();
                }
                break;

            default:
                break;
        }

    }

    private void showDelAllDialog() {
        PromptDialog dialog = new PromptDialog(getActivity(), R.style.dialog);
        dialog.setTitle("提示");
        dialog.setMessage("您确定要删除所有的动态消息吗？");
        dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {
            @Override
            public void onClick() {
                delAll();
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    private void delAll() {
        // Each row is deleted from storage one id at a time; with no DAO the rows are only dropped
        // from memory.
        for (MessageInfo item : messageList) {
            if (dao != null) {
                dao.deleteMsg(item.id);
            }
        }
        // Cleared in place so the adapter, which reads messageList directly, shows no rows after
        // setAdapter.
        messageList.clear();
        bar.setVisibility(View.GONE);
        setAdapter();
    }

    /**
     * Reads messageList on every call instead of keeping its own copy, so replacing or clearing
     * that field changes what the list shows.
     */
    private class SysMsgAdapter extends BaseAdapter {
        private Context context;

        public SysMsgAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Row views are inflated once and their child views cached in a ViewHolder tag, so
                // recycled rows skip the findViewById calls.
                convertView = View.inflate(context, R.layout.item_dynamic_list, null);
                holder = new ViewHolder();
                holder.iv_head = (SmartImageView) convertView.findViewById(R.id.iv_head);
                holder.tv_title = (TextView) convertView.findViewById(R.id.title);
                holder.iv_noti = (ImageView) convertView.findViewById(R.id.iv_noti);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MessageInfo info = messageList.get(position);
            // The dot shows only on unread rows; the row click sets isRead and saves it.
            if (info.isRead) {
                holder.iv_noti.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_noti.setVisibility(View.VISIBLE);
            }
            // A lookup is posted once per row id still lacking details, on the first bind that
            // finds it so.
            if (info.content.equals("notify") || StringUtils.isBlank(info.date)) {
                if (lookedUp.add(info.id)) {
                    Message msg = Message.obtain();
                    msg.what = 5;
                    msg.obj = info;
                    handler.sendMessage(msg);
                }
            } else {
                holder.iv_head.setImageUrl(info.content);
            }

            // The date field holds the display name; it is shown as a span with a no-op click
            // handler, followed by the title text.
            if (StringUtils.isNotBlank(info.date)) {
                SpannableString name = new SpannableString(info.date);
                name.setSpan(new NoLineClickSpanBlue() {
                    @Override
                    public void onClick(View widget) {
                    }
                }, 0, info.date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_title.setText(name);
                // Removes a leading copy of the name so it is not shown twice: with date "xy" and
                // title "xy liked", title becomes " liked" and the row reads "xy liked". The
                // change is made to the stored object, so a later bind strips again only if the
                // title still begins with the name.
                if (info.title.startsWith(info.date)) {
                    info.title = info.title.substring(info.date.length(), info.title.length());
                }
                holder.tv_title.append(info.title);
            } else {
                holder.tv_title.setText(info.title);
            }
            return convertView;
        }
    }


    /**
     * Needs onCreateView to have run first, because text and lv_sysmsg are set only there; a null
     * list hides the empty notice.
     */
    public void setAdapter() {
        if (messageList != null && messageList.size() <= 0) {
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
        // Creates and attaches the adapter the first time; after that it only asks the list to
        // redraw from messageList.
        if (adapter == null) {
            adapter = new SysMsgAdapter(getActivity());
            lv_sysmsg.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        SmartImageView iv_head;
        ImageView iv_noti;
        private TextView tv_title;
    }

    private TextView text;

    public void getUserInfo(final MessageInfo info) {
        // Made once and reused, holding the handler that was current when the first lookup ran.
        if (usrUtil == null) {
            usrUtil = new UserInfoUtil(getActivity(), handler);
        }
        // Each lookup gets its own thread so the request does not run on the main thread; results
        // come back through the handler.
        new Thread() {
            public void run() {
                MyLog.i(TAG, "消息Id:" + info.id);
                usrUtil.getUserInfo(info.author, info.id);
            }
        }.start();
    }

    /**
     * Reloads the rows from storage, sends message 20 to MessageListFragment if its handler
     * exists, then redraws; handler case 8 calls this.
     */
    public void refresh() {
        if (dao != null) {
            messageList = dao.getAllMessageByType("3");
        }
        if (MessageListFragment.handler != null) {
            MessageListFragment.handler.sendEmptyMessage(20);
        }
        setAdapter();
    }


}
