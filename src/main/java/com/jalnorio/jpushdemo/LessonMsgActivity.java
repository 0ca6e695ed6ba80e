/*
 * Shows the lesson messages of the signed-in user, lets them be selected and deleted, and fills in
 * entries whose content is the placeholder "notify" by fetching their details. The list comes from
 * the "lessonList" extra or, failing that, from MessageDao's type "2" messages, and opening the
 * screen marks stored entries read. Each placeholder entry is sent as what 5 to MyHandler, which
 * starts getMessageDetail on a worker thread. Its result comes back either as what 11, which is
 * saved through the DAO before the list is reloaded, or as what 12, which is shown as a toast.
 * Edit mode collects checked rows in deleteMsgList, and the delete button removes them from both
 * the list and the DAO.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.MessageInfo;
import com.jalnorio.fragment.MessageListFragment;
import com.jalnorio.jpushdemo.db.MessageDao;
import com.jalnorio.jpushdemo.domain.MessageDetail;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.GetMessageDetail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LessonMsgActivity extends Activity implements View.OnClickListener {
	private ImageButton edit;
	private ImageButton delete;
	private ListView lv_lessonmsg;
	private LessonMsgAdapter adapter;
	private MessageDao dao;
	/**
	 * Public and static, so code outside this activity can post to it; what 0 with a MessageInfo
	 * adds that item to the list if it is not already there. Each onCreate reassigns it.
	 */
	public static Handler handler;
	private boolean isEdit = false;
	/**
	 * Set from the "fromLogin" extra; back uses it to decide whether leaving goes to
	 * MainFragmentActivity.
	 */
	private boolean fromLogin = false;
	private ArrayList<MessageInfo> lessonMsg;
	private ProgressBar bar;
	private static final String TAG="LessonMsgActivity";
	
	/**
	 * Rows checked in edit mode. Contains checks keep it free of duplicates, and it is cleared
	 * after each delete.
	 */
	private ArrayList<MessageInfo> deleteMsgList = new ArrayList<MessageInfo>();

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_list);
		handler = new MyHandler(this);
		if(StringUtils.isNotBlank(GloableParameters.usrName)){
			// dao stays null when no user name is set. The list then comes from the extra or is
			// empty, and no read status is stored.
			if(dao==null||!GloableParameters.usrName.equals(dao.getName())){
				dao = new MessageDao(this,GloableParameters.usrName);
			}
		}
		if(getIntent()!=null&&getIntent().getExtras()!=null){
			// A list passed as the "lessonList" extra takes precedence over the stored messages of
			// type "2".
			lessonMsg = (ArrayList<MessageInfo>) getIntent().getExtras().getSerializable("lessonList");
			fromLogin = (boolean) getIntent().getExtras().getBoolean("fromLogin");
		}
		if(lessonMsg==null){
			lessonMsg = dao!=null ? dao.getAllMessageByType("2") : new ArrayList<MessageInfo>();
		}
		// Each stored entry is marked read, and each entry whose content is "notify" is queued as
		// what 5 for a detail fetch. Both steps only happen when dao exists.
		if(lessonMsg.size()>0){
			for (MessageInfo info : lessonMsg) {
				if(dao!=null){
					if(dao.isMessageExist(info.id)){
						dao.updateReadStatus(info.id, true);
					}
					if(info.content.equals("notify")){
						Message msg = Message.obtain();
						msg.what = 5;
						msg.obj = info;
						handler.sendMessage(msg);
					}
				}
			}
		}
		
		ImageButton back = (ImageButton)findViewById(R.id.back);
		back.setOnClickListener(this);
		edit = (ImageButton)findViewById(R.id.ib_edit);
		edit.setOnClickListener(this);
		delete = (ImageButton)findViewById(R.id.ib_delete);
		delete.setOnClickListener(this);
		bar = (ProgressBar)findViewById(R.id.bar);
		lv_lessonmsg = (ListView) findViewById(R.id.lv_lessonmsg);
		adapter = new LessonMsgAdapter(LessonMsgActivity.this);
		lv_lessonmsg.setAdapter(adapter);
		// Item clicks only act in edit mode, so the list stays disabled until the edit button is
		// pressed.
		lv_lessonmsg.setEnabled(isEdit);
		lv_lessonmsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isEdit) {
					// Clicking a row toggles its checkbox and keeps deleteMsgList in step.
					// setChecked also fires the adapter's checkbox listener, which makes the same
					// change first, so the contains checks here become no-ops.
					MessageInfo item = lessonMsg.get(position);
					CheckBox cbSys = (CheckBox) view
							.findViewById(R.id.cb_sysmsg);
					if (cbSys.isChecked()) {
						cbSys.setChecked(false);
						if (deleteMsgList.contains(item)) {
							deleteMsgList.remove(item);
						}
					
					} else {
						cbSys.setChecked(true);
						if (!deleteMsgList.contains(item)) {
							deleteMsgList.add(item);
						}
					
					}
				}
			}
		});
		
		if(MessageListFragment.handler!=null){
			MessageListFragment.handler.sendEmptyMessage(18);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;

		case R.id.ib_edit:
			isEdit = true;
			lv_lessonmsg.setEnabled(isEdit);
			edit.setVisibility(View.GONE);
			delete.setVisibility(View.VISIBLE);
			adapter.updateLv(true);
			break;
			
		// Leaving edit mode hides the checkboxes. The selected items are then removed from the
		// list and, when dao exists, from storage by id.
		case R.id.ib_delete:
			isEdit = false;
			lv_lessonmsg.setEnabled(isEdit);
			delete.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
			adapter.updateLv(false);
			if(deleteMsgList.size()>0){
				for (MessageInfo item : deleteMsgList) {
					lessonMsg.remove(item);
					if(dao!=null){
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
	 * Requires GloableParameters.login; without it, or when the fetch returns null, what 12
	 * reports the failure. A detail without a date gets today's date in DateUtil.FORMAT_EASY, and
	 * the item's typeId is passed back as arg1 so that it can be stored.
	 */
	private void getMessageDetail(final MessageInfo info){
		new Thread(){
			public void run() {
				if(GloableParameters.login!=null){
					MessageDetail detailNotifyMessage = GetMessageDetail.getMessageDetail(info.id,GloableParameters.login.type,info.typeId,GlobalUrl.NOTIFY_CLICK_URL, LessonMsgActivity.this, handler);
					if(detailNotifyMessage!=null){
						if(StringUtils.isBlank(detailNotifyMessage.getMsgDate())){
							String todayString = DateUtil.format(new Date() , DateUtil.FORMAT_EASY);
							detailNotifyMessage.setMsgDate(todayString);
						}
						Message msg = Message.obtain();
						msg.what = 11;
						msg.obj = detailNotifyMessage;
						// typeId must parse as an int; Integer.parseInt throws on any other text.
						msg.arg1 = Integer.parseInt(info.typeId);
						handler.sendMessage(msg);
					}else{
						Message msg = Message.obtain();
						msg.what = 12;
						msg.obj = "获取公告详情失败...";
						handler.sendMessage(msg);
					}
				}else{
					Message msg = Message.obtain();
					msg.what = 12;
					msg.obj = "获取公告详情失败...";
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	private class LessonMsgAdapter extends BaseAdapter {
		/**
		 * Separate from the activity's flag; it only controls whether the row checkboxes are
		 * visible.
		 */
		private boolean isEdit = false;
		private Context context;

		public void updateLv(boolean isEdit) {
			this.isEdit = isEdit;
			notifyDataSetChanged();
		}

		public LessonMsgAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return lessonMsg.size();
		}

		@Override
		public Object getItem(int position) {
			return lessonMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_sysmsg_list,
						null);
				holder = new ViewHolder();
				holder.cb_sysmsg = (CheckBox) convertView
						.findViewById(R.id.cb_sysmsg);
				holder.tv_date = (TextView) convertView.findViewById(R.id.date);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final MessageInfo info = lessonMsg.get(position);
			holder.tv_date.setText(info.date);
			holder.tv_title.setText(info.content);
			// Placeholder rows show a failure title and queue another what 5 detail fetch each
			// time they are bound.
			if(info.content.equals("notify")){
				holder.tv_title.setText("获取公告详情失败");
				Message msg = Message.obtain();
				msg.what = 5;
				msg.obj = info;
				handler.sendMessage(msg);
			}
			// The listener is cleared before setChecked so that restoring the state of a recycled
			// row does not fire the previous row's listener and change deleteMsgList for the wrong
			// item.
			holder.cb_sysmsg.setOnCheckedChangeListener(null);
			holder.cb_sysmsg.setChecked(deleteMsgList.contains(info));
			// INVISIBLE rather than GONE keeps the checkbox's space, so the row layout stays the
			// same in both modes.
			if (isEdit) {
				holder.cb_sysmsg.setVisibility(View.VISIBLE);
			} else {
				holder.cb_sysmsg.setVisibility(View.INVISIBLE);
			}
			holder.cb_sysmsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!deleteMsgList.contains(info)) {
							deleteMsgList.add(info);
						}
					}else{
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
		private TextView tv_date;
		private TextView tv_title;
	}

	/**
	 * Holds the activity weakly; messages that arrive after the activity is collected are dropped.
	 */
	private class MyHandler extends Handler {
		private final WeakReference<LessonMsgActivity> mActivity;

		MyHandler(LessonMsgActivity activity) {
			mActivity = new WeakReference<LessonMsgActivity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg) {
			final LessonMsgActivity activity = mActivity.get();
			if (activity != null) {
			super.handleMessage(msg);
			try {
				
				switch (msg.what) {
				case 5:
					MessageInfo info = (MessageInfo) msg.obj;
					// The bar stays visible until the fetch answers with what 11 or what 12.
					activity.bar.setVisibility(View.VISIBLE);
					activity.getMessageDetail(info);
					break;
				
				case 12:
					Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					activity.bar.setVisibility(View.GONE);
					break;
				case 0:
					MessageInfo item = (MessageInfo) msg.obj;
					if(activity.lessonMsg!=null&&!activity.lessonMsg.contains(item)){
						//添加到课程消息列表
						activity.lessonMsg.add(item);
						activity.adapter.notifyDataSetChanged();
					}
					break;


				case  11:
					activity.bar.setVisibility(View.GONE);
					MessageDetail detail = (MessageDetail) msg.obj;
					String typeId = String.valueOf(msg.arg1);
					if(detail!=null){
						// The detail updates the stored message when its id already exists.
						// Otherwise a new entry marked read is inserted, using the typeId carried
						// in arg1.
						if(activity.dao!=null){
							boolean isMsgExist = dao.isMessageExist(detail.getMsgId());
							if(isMsgExist){
								activity.dao.updateMessageInfo(detail,false);
							}else{
								MessageInfo msgInfo = new MessageInfo();
								msgInfo.id = detail.getMsgId();
								String date = detail.getMsgDate();
								msgInfo.date = date;
								msgInfo.author = detail.getMsgAuthor();
								msgInfo.content = detail.getMsgContent();
								msgInfo.isRead = true;
								msgInfo.title = detail.getMsgTitle();
								msgInfo.typeId = typeId;
								activity.dao.insert(msgInfo);
							}
						}
						if(activity.adapter==null){
							activity.adapter = new LessonMsgAdapter(activity);
							activity.lv_lessonmsg.setAdapter(adapter);
						}else{
							//更新课程列表
							activity.lessonMsg = activity.dao.getAllMessageByType("2");
							activity.adapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	/**
	 * When the screen was reached from the login flow, Back opens MainFragmentActivity with the
	 * login's type, id, password and token and then finishes; if login is null it does nothing.
	 * Otherwise the activity simply finishes.
	 */
	private void back(){
		if(fromLogin){
			if(GloableParameters.login!=null){
				Intent intent = new Intent(this, MainFragmentActivity.class);
				intent.putExtra("type", GloableParameters.login.type);
				intent.putExtra("id", GloableParameters.login.id);
				intent.putExtra("pass", GloableParameters.pass);
				intent.putExtra("token", GloableParameters.login.token);
				startActivity(intent);
				finish();
			}
		}else{
			finish();
			super.onBackPressed();
		}
	}
}
