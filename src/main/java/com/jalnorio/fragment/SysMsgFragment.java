/*
 * Lists stored messages of one category, chosen by the title argument ("系统消息" loads type "1",
 * "课程消息" type "2"), from a per-user MessageDao. Loading also posts 19 or 18 to
 * MessageListFragment.handler and marks the shown messages read. Rows whose content is the
 * placeholder "notify" post message 5, which shows the progress bar and starts getMessageDetail.
 * Its result comes back on the same handler as 11, which fills in the row and the dao, or as 12.
 * In edit mode checkboxes collect rows into deleteMsgList, and the delete button removes them from
 * the list and the dao. Other code can post 7 to the static handler to reload.
 */
package com.jalnorio.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.MainFragmentActivity;
import com.jalnorio.jpushdemo.QuestionDetailActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.MessageDetail;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.GetMessageDetail;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.weblog.JalnorioLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SysMsgFragment extends Fragment implements View.OnClickListener {
	private String type;
	private String title;
	private View view;
	private ImageView edit;
	private ImageView delete;
	private ArrayList<MessageInfo> messageList;
	/**
	 * Messages chosen for deletion; filled by checkbox changes and by item clicks in edit mode,
	 * and emptied after a delete.
	 */
	private ArrayList<MessageInfo> deleteMsgList = new ArrayList<MessageInfo>();
	private ListView lv_sysmsg;
	private SysMsgAdapter adapter;

	private onSysMsgBackListener mListener;
	private boolean isEdit = false;
	private MessageDao dao;
	/**
	 * Static and replaced in each onCreateView, so it always points at the most recently created
	 * instance.
	 */
	public static Handler handler;
	private ProgressBar bar;
	/**
	 * True when opened from a notification; back then replaces the content with
	 * MessageListFragment instead of calling mListener.
	 */
	private boolean fromNoti = false;

	private static final String TAG = "SysMsgFragment";

	interface onSysMsgBackListener {
		void back();
	}

	public void setOnBackListener(onSysMsgBackListener listener) {
		this.mListener = listener;
	}

	/**
	 * The list argument is not put into the bundle; messages are read from the dao in
	 * onCreateView. fromNoti is left unset, so it reads as false.
	 */
	public static SysMsgFragment newInstance(String type, String title,
			ArrayList<MessageInfo> sysMsgList) {
		SysMsgFragment smf = new SysMsgFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("title", title);
		smf.setArguments(bundle);
		return smf;
	}

	public static SysMsgFragment newInstance(String type, String title,
			boolean fromNoti) {
		SysMsgFragment smf = new SysMsgFragment();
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
		MobclickAgent.onPageStart(TAG); // 统计页面
		JalnorioLog.LoadAnalyze(getActivity(), TAG);
		// On every resume, each listed message still in the dao is marked read.
		if (messageList != null && messageList.size() > 0) {
			for (MessageInfo info : messageList) {
				if (dao != null) {
					if (dao.isMessageExist(info.id))
						dao.updateReadStatus(info.id, true);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		JalnorioLog.EndAnalyze(getActivity(), TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must come from newInstance; without them getArguments returns null and these
		// reads throw.
		type = getArguments().getString("type");
		title = getArguments().getString("title");
		fromNoti = getArguments().getBoolean("fromNoti");
		if (fromNoti) {
			MessageListFragment.current = 0;
		}
		MyLog.i(TAG, "current:" + MessageListFragment.current);
		MyLog.i(TAG, "fromNoti:" + fromNoti);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		handler = new MyHandler(this);
		if (GloableParameters.login == null) {
			GloableParameters.initLogin(getActivity());
		}
		// The dao is rebuilt when the user name changed since it was made; a blank name leaves the
		// previous dao, possibly null, in which case no messages load.
		if (StringUtils.isNotBlank(GloableParameters.usrName)) {
			if (dao == null
					|| !GloableParameters.usrName.equals(dao.getName()))
				dao = new MessageDao(getActivity(), GloableParameters.usrName);
		}
		// Any other title leaves messageList as it was.
		if (title.equals("系统消息")) {
			if (dao != null) {
				messageList = dao.getAllMessageByType("1");
			}
			if (MessageListFragment.handler != null) {
				MessageListFragment.handler.sendEmptyMessage(19);
			}

		} else if (title.equals("课程消息")) {
			if (dao != null) {
				messageList = dao.getAllMessageByType("2");
			}
			if (MessageListFragment.handler != null) {
				MessageListFragment.handler.sendEmptyMessage(18);
			}
		}
		if (view == null) {
			view = inflater.inflate(R.layout.activity_sysmsg_list, null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(title);
			TextView text = (TextView) view.findViewById(R.id.text);
			edit = (ImageView) view.findViewById(R.id.ib_edit);
			// A null or empty list shows the empty text and hides the edit button.
			if (messageList != null && messageList.size() > 0) {
				edit.setVisibility(View.VISIBLE);
				text.setVisibility(View.GONE);
				for (MessageInfo info : messageList) {
					if (dao != null) {
						if (dao.isMessageExist(info.id))
							dao.updateReadStatus(info.id, true);

						// Each placeholder row queues message 5 here; binding the same row in the
						// adapter posts 5 again.
						if (info.content.equals("notify")) {
							Message msg = Message.obtain();
							msg.what = 5;
							msg.obj = info;
							handler.sendMessage(msg);

						}
					}
				}

			} else {
				text.setVisibility(View.VISIBLE);
				edit.setVisibility(View.GONE);
			}

			ImageButton back = (ImageButton) view.findViewById(R.id.back);
			back.setOnClickListener(this);
			edit.setOnClickListener(this);

			delete = (ImageView) view.findViewById(R.id.ib_delete);
			delete.setOnClickListener(this);
			bar = (ProgressBar) view.findViewById(R.id.bar);
			lv_sysmsg = (ListView) view.findViewById(R.id.lv_sysmsg);
			if (messageList != null) {
				adapter = new SysMsgAdapter(getActivity());
				lv_sysmsg.setAdapter(adapter);
			}

			lv_sysmsg.setClickable(isEdit);
			// Rows with typeId "4" open QuestionDetailActivity, passing the message id as
			// courseId. Other rows only react in edit mode, where they toggle their selection.
			lv_sysmsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MessageInfo item = messageList.get(position);
					if (item.typeId.equals("4")) {
						Intent question = new Intent();
						question.setClass(getActivity(),
								QuestionDetailActivity.class);
						Question qs = new Question();
						question.putExtra("courseId", item.id);
						startActivity(question);
					} else if (isEdit) {
						CheckBox cbSys = (CheckBox) view
								.findViewById(R.id.cb_sysmsg);

						// The new state is the opposite of the checkbox as shown;
						// notifyDataSetChanged then rebinds the checkbox from isCheck.
						if (cbSys.isChecked()) {
							item.isCheck = false;
							if (deleteMsgList.contains(item)) {
								deleteMsgList.remove(item);
							}
						} else {
							item.isCheck = true;
							if (!deleteMsgList.contains(item)) {
								deleteMsgList.add(item);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}
			});
		} else {
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
			}
		}
		return view;
	}

	/**
	 * Fetches the detail on a new thread and reports through handler: 11 with the detail and
	 * typeId in arg1 on success, or 12 with the same info otherwise, which hides the progress
	 * bar; the row asks again when it is next bound.
	 */
	private void getMessageDetail(final MessageInfo info) {

		new Thread() {
			public void run() {
				// Without a login, 12 is reported so the progress bar is hidden.
				if (GloableParameters.login != null) {
					MessageDetail detail = GetMessageDetail.getMessageDetail(
							info.id, GloableParameters.login.type,
							info.typeId, GlobalUrl.NOTIFY_CLICK_URL,
							getActivity(), handler);

					if (detail != null) {
						// A blank date is filled with the current time in DateUtil.FORMAT_EASY.
						if (StringUtils.isBlank(detail.getMsgDate())) {
							String date = DateUtil.format(new Date(),
									DateUtil.FORMAT_EASY);
							detail.setMsgDate(date);
						}
						Message msg = Message.obtain();
						msg.what = 11;
						msg.obj = detail;
						// typeId must be a numeric string to be carried in arg1.
						msg.arg1 = Integer.parseInt(info.typeId);
						handler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.what = 12;
						msg.obj = info;
						handler.sendMessage(msg);

					}
				} else {
					Message msg = Message.obtain();
					msg.what = 12;
					msg.obj = info;
					handler.sendMessage(msg);

				}

			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Opened from a notification there is no parent list to return to, so a fresh
			// MessageListFragment replaces the content.
			if (fromNoti) {
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(
								R.id.content,
								MessageListFragment.newInstance("消息公告",
										type)).commit();
			} else {
				if (mListener != null) {
					mListener.back();
				}
			}
			break;
		case R.id.ib_edit:
			isEdit = true;
			edit.setVisibility(View.GONE);
			delete.setVisibility(View.VISIBLE);
			// Only the adapter's own isEdit flag switches the rows to checkbox mode.
			adapter.updateLv(true);
			break;
		case R.id.ib_delete:
			isEdit = false;
			delete.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
			adapter.updateLv(false);
			// With nothing selected this only leaves edit mode. Otherwise each selected message is
			// dropped from the list and deleted from the dao by id.
			if (deleteMsgList.size() > 0) {
				for (MessageInfo item : deleteMsgList) {
					messageList.remove(item);
					if (dao != null) {
						dao.deleteMsg(item.id);
					}
				}
				deleteMsgList.clear();
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; messages arriving after
	 * it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SysMsgFragment> mActivity;

		MyHandler(SysMsgFragment mActivity) {
			this.mActivity = new WeakReference<SysMsgFragment>(mActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			SysMsgFragment fragment = mActivity.get();
			if (fragment == null) {
				return;
			}
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 5:
					MessageInfo info = (MessageInfo) msg.obj;
					fragment.bar.setVisibility(View.VISIBLE);
					fragment.getMessageDetail(info);
					break;
				// Hides the bar and posts 7 to MainFragmentActivity. Every row whose id matches
				// the detail gets its content and date, and the detail is saved to the dao.
				case 11:
					fragment.bar.setVisibility(View.GONE);
					MainFragmentActivity.handler.sendEmptyMessage(7);
					MessageDetail detail = (MessageDetail) msg.obj;
					String msgId = detail.getMsgId();
					for (MessageInfo msgInfo : fragment.messageList) {
						if (msgInfo.id.equals(msgId)) {
							msgInfo.content = detail.getMsgContent();
							msgInfo.date = detail.getMsgDate();

							if (fragment.dao != null) {
								fragment.dao.updateMessageInfo(detail, true);
							}
							fragment.adapter.notifyDataSetChanged();
						}
					}
					break;
				case 7:
					fragment.refresh();
					break;
				case 12:
					fragment.bar.setVisibility(View.GONE);
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reloads the list the same way onCreateView does. It notifies the existing adapter, or
	 * creates one and attaches it if the list view exists.
	 */
	public void refresh() {
		if (title.equals("系统消息")) {
			if (dao != null) {
				messageList = dao.getAllMessageByType("1");
			}
			if (MessageListFragment.handler != null) {
				MessageListFragment.handler.sendEmptyMessage(19);
			}
		} else if (title.equals("课程消息")) {
			if (dao != null) {
				messageList = dao.getAllMessageByType("2");
			}
			if (MessageListFragment.handler != null) {
				MessageListFragment.handler.sendEmptyMessage(18);
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new SysMsgAdapter(getActivity());
			if(lv_sysmsg!=null)
				lv_sysmsg.setAdapter(adapter);
		}
	}
	

	private class SysMsgAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Separate from the fragment's isEdit; only updateLv changes it.
		 */
		private boolean isEdit = false;

		public SysMsgAdapter(Context context) {
			this.context = context;
		}

		public void updateLv(boolean isEdit) {
			this.isEdit = isEdit;
			notifyDataSetChanged();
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
			// 获取到资源；
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_sysmsg_list, null);
				// The background is set on fresh and recycled rows alike, since a recycled row may
				// have been built in the other mode.
				if (isEdit) {
					Drawable sysBg = getActivity().getResources().getDrawable(
							R.drawable.sysmsg_selector2);
					convertView.setBackgroundDrawable(sysBg);
				} else {
					Drawable sysBg = getActivity().getResources().getDrawable(
							R.drawable.sysmsg_selector);
					convertView.setBackgroundDrawable(sysBg);
				}
				holder = new ViewHolder();
				holder.cb_sysmsg = (CheckBox) convertView
						.findViewById(R.id.cb_sysmsg);
				holder.tv_date = (TextView) convertView.findViewById(R.id.date);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				if (isEdit) {
					Drawable sysBg = getActivity().getResources().getDrawable(
							R.drawable.sysmsg_selector2);
					convertView.setBackgroundDrawable(sysBg);
				} else {
					Drawable sysBg = getActivity().getResources().getDrawable(
							R.drawable.sysmsg_selector);
					convertView.setBackgroundDrawable(sysBg);
				}
				holder = (ViewHolder) convertView.getTag();
			}
			final MessageInfo info = messageList.get(position);
			// Clearing the old listener first stops setChecked from adding or removing the message
			// this recycled row showed before.
			holder.cb_sysmsg.setOnCheckedChangeListener(null);
			holder.cb_sysmsg.setChecked(info.isCheck);
			holder.tv_date.setText(info.date);
			holder.tv_title.setText(info.content);
			// While content is still "notify", every bind shows the loading text and posts 5
			// again.
			if (info.content.equals("notify")) {
				holder.tv_title.setText("消息正在加载中...");
				Message msg = Message.obtain();
				msg.what = 5;
				msg.obj = info;
				handler.sendMessage(msg);

			}
			// Rows with typeId "4" show the title instead of the content.
			if (info.typeId.equals("4")) {
				holder.tv_title.setText(info.title);
			}

			if (isEdit) {// 编辑状态
				holder.cb_sysmsg.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the checkbox's space so row text does not shift between modes.
				holder.cb_sysmsg.setVisibility(View.INVISIBLE);
			}

			holder.cb_sysmsg
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								if (!deleteMsgList.contains(info)) {
									deleteMsgList.add(info);
								}
							} else {
								if (deleteMsgList.contains(info)) {
									deleteMsgList.remove(info);
								}
							}
						}
					});

			return convertView;
		}
	}

	static class ViewHolder {
		private CheckBox cb_sysmsg;
		private TextView tv_title;
		private TextView tv_date;
	}
}
