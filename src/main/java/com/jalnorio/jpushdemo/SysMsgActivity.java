/*
 * Shows the logged-in user's system messages of type "1" and lets the user tick and delete them.
 * The list comes from the launching intent's "sysList" extra, or else from MessageDao. Entries
 * whose content is "notify" post code 5 to the static handler, which shows the progress bar and
 * starts a background fetch of the message detail. That fetch answers with code 11 (detail) or
 * code 12 (error text). On code 11 the detail is stored through the dao and the list is reloaded
 * from the database. sysMsg and deleteMsgList are shared by the adapter, the click listeners and
 * the handler.
 */
package com.jalnorio.jpushdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class SysMsgActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = "SysMsgActivity";
	private ArrayList<MessageInfo> sysMsg;
	/**
	 * Items ticked for deletion; both the row click listener and the checkbox listener check
	 * contains before adding or removing, so an item is held at most once as judged by
	 * MessageInfo.equals.
	 */
	private ArrayList<MessageInfo> deleteMsgList=new ArrayList<MessageInfo>();
	private SysMsgAdapter adapter;
	private ListView lv_sysmsg;
	private ProgressBar bar;
	private ImageButton edit;
	private ImageButton delete;
	/**
	 * Activity-side edit flag; the adapter keeps its own copy, and onClick sets both together
	 * through updateLv.
	 */
	private boolean isEdit=false;
	
	private MessageDao dao;
	/**
	 * Public and static so other classes can post to it; each onCreate replaces it, so posts reach
	 * the most recently created instance.
	 */
	public static Handler handler;
	/**
	 * Read from the "fromLogin" extra; back() uses it to choose between reopening the main screen
	 * and simply finishing.
	 */
	private boolean fromLogin=false;
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SysMsgActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SysMsgActivity");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysmsg_list);
		// Must exist before the loop below, which posts code 5 messages to it.
		handler=new MyHandler(this);
		if(StringUtils.isNotBlank(GloableParameters.usrName)&&((dao==null)||!GloableParameters.usrName.equals(dao.getName()))){
			dao=new MessageDao(this, GloableParameters.usrName);
		}
		if(getIntent()!=null&&getIntent().getExtras()!=null){
			sysMsg=(ArrayList<MessageInfo>) getIntent().getExtras().getSerializable("sysList");
			fromLogin=getIntent().getExtras().getBoolean("fromLogin");
		}
		// With no list in the extras, the list comes from the database when dao is set (it only is
		// for a non-blank user name), and starts empty otherwise.
		if(sysMsg==null){
			sysMsg=dao!=null?dao.getAllMessageByType("1"):new ArrayList<MessageInfo>();
		}
		edit=(ImageButton)this.findViewById(R.id.ib_edit);
		// For each listed message the stored copy is marked read, and "notify" entries queue a
		// detail fetch; both happen only when dao exists. The queued messages run after onCreate
		// returns, because the handler is on the main thread's queue.
		if(sysMsg.size() > 0){
			for (MessageInfo info : sysMsg) {
				if(dao != null){
					boolean isExist=dao.isMessageExist(info.id);
					if(isExist)
						dao.updateReadStatus(info.id,true);
					if(info.content.equals("notify")){
						Message msg=Message.obtain();
						msg.what=5;
						msg.obj=info;
						handler.sendMessage(msg);
					}
				}
			}
		}else{
			// With no messages there is nothing to edit, so the edit button is hidden.
			edit.setVisibility(View.GONE);
		}
		ImageButton back=(ImageButton)this.findViewById(R.id.back);
		back.setOnClickListener(this);
		edit.setOnClickListener(this);
		delete=(ImageButton)this.findViewById(R.id.ib_delete);
		delete.setOnClickListener(this);
		bar=(ProgressBar)this.findViewById(R.id.bar);
		lv_sysmsg=(ListView)this.findViewById(R.id.lv_sysmsg);
		adapter=new SysMsgAdapter(this);
		lv_sysmsg.setAdapter(adapter);
		// The list starts disabled outside edit mode; the click listener also checks isEdit before
		// touching the selection.
		lv_sysmsg.setEnabled(isEdit);
		lv_sysmsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isEdit){
					MessageInfo item=sysMsg.get(position);
					Log.i(TAG, item.toString());
					// Toggling the box also fires its own listener set in getView, which edits
					// deleteMsgList too; the contains checks here keep the item from being added
					// twice.
					CheckBox cbSys=(CheckBox) view.findViewById(R.id.cb_sysmsg);
					if(cbSys.isChecked()){
						cbSys.setChecked(false);
						if(deleteMsgList.contains(item))
							deleteMsgList.remove(item);
					}else{
						cbSys.setChecked(true);
						if(!deleteMsgList.contains(item))
							deleteMsgList.add(item);
					}
				}
			}
		});
		// Posts code 19 to MessageListFragment's handler when that handler exists.
		if(MessageListFragment.handler!=null)
			MessageListFragment.handler.sendEmptyMessage(19);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;
		// Enters edit mode: enables the list, swaps the edit button for the delete button, and
		// redraws rows with checkboxes showing.
		case R.id.ib_edit:
			isEdit=true;
			lv_sysmsg.setEnabled(isEdit);
			edit.setVisibility(View.GONE);
			delete.setVisibility(View.VISIBLE);
			adapter.updateLv(true);
			break;
		// Leaves edit mode and removes every ticked item from sysMsg and, by id, from the
		// database, then clears the selection. With nothing ticked it only leaves edit mode.
		case R.id.ib_delete:
			isEdit=false;
			lv_sysmsg.setEnabled(isEdit);
			delete.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
			adapter.updateLv(false);
			if(deleteMsgList.size()>0){
				for (MessageInfo item : deleteMsgList) {
					sysMsg.remove(item);
					if(dao!=null)
						dao.deleteMsg(item.id);
				}
				deleteMsgList.clear();
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}
	static class ViewHolder {
		private CheckBox cb_sysmsg;
		private TextView tv_date;
		private TextView tv_title;
	}

	/**
	 * Reads the activity's sysMsg on every call, so after handler code 11 replaces that list,
	 * notifyDataSetChanged shows the new rows.
	 */
	private class SysMsgAdapter extends BaseAdapter{
		private Context context;
		private boolean isEdit=false;
		public SysMsgAdapter(Context context) {
			this.context = context;
		}
		public void updateLv(boolean isEdit){
			this.isEdit=isEdit;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return sysMsg.size();
		}
		@Override
		public Object getItem(int position) {
			return sysMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view, caching its child views in a
			// ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_sysmsg_list, null);
				holder = new ViewHolder();
				holder.cb_sysmsg = (CheckBox) convertView.findViewById(R.id.cb_sysmsg);
				holder.tv_date = (TextView) convertView.findViewById(R.id.date);
				holder.tv_title = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final MessageInfo info = sysMsg.get(position);
			holder.tv_date.setText(info.date);
			holder.tv_title.setText(info.content);
		
			// A "notify" row shows a failure title and posts another code 5 each time it is bound,
			// so every redraw of such a row queues a new fetch.
			if(info.content.equals("notify")){
				holder.tv_title.setText("获取公告详情失败");
				Message msg=Message.obtain();
				msg.what=5;
				msg.obj=info;
				handler.sendMessage(msg);
			}
			if(isEdit){
				holder.cb_sysmsg.setVisibility(View.VISIBLE);
			}else{
				holder.cb_sysmsg.setVisibility(View.INVISIBLE);
			}
			// The old listener is removed first, because a recycled view still carries the
			// listener of a different item, and setChecked would otherwise fire it.
			holder.cb_sysmsg.setOnCheckedChangeListener(null);
			// The tick state is restored from deleteMsgList, since recycled views keep the state
			// of whatever row they showed last.
			holder.cb_sysmsg.setChecked(deleteMsgList.contains(info));
			holder.cb_sysmsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						if(!deleteMsgList.contains(info)){
							deleteMsgList.add(info);
						}
					}else{
						if(deleteMsgList.contains(info))
							deleteMsgList.remove(info);
					}
				}
			});
			return convertView;
		}
	}
	/**
	 * Ignores messages once the activity is collected. Code 0 appends a new item, 12 shows an
	 * error toast, 11 stores a fetched detail, and 5 starts a fetch. Any exception, such as a bad
	 * cast of msg.obj, is printed instead of thrown.
	 */
	private class MyHandler extends Handler{
		private final WeakReference<SysMsgActivity> mActivity;
		MyHandler(SysMsgActivity mActivity){
			this.mActivity=new WeakReference<SysMsgActivity>(mActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			final SysMsgActivity activity=mActivity.get();
			if(activity==null)return;
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				case 0:
					MessageInfo item=(MessageInfo) msg.obj;
					if(sysMsg!=null&&!sysMsg.contains(item)){
						sysMsg.add(item);
						activity.adapter.notifyDataSetChanged();
					}
					break;
				case 12:
					
					Toast.makeText(activity,msg.obj.toString(), Toast.LENGTH_SHORT).show();
					activity.bar.setVisibility(View.GONE);
					break;
				case 11:
					activity.bar.setVisibility(View.GONE);
					final MessageDetail detail=(MessageDetail)msg.obj;
					// arg1 carries typeId after getMessageDetail parsed it to an int, so for
					// example "1" becomes 1 and then "1" again, while "01" would come back as "1".
					String typeId=String.valueOf(msg.arg1);
					if(detail!=null){
						if(activity.dao!=null){
							// A known message is updated in place; an unknown one becomes a new
							// record built from the detail, marked read.
							boolean isMsgExist=dao.isMessageExist(detail.getMsgId());
							if(isMsgExist){
								activity.dao.updateMessageInfo(detail, false);
							}else{
								MessageInfo msgInfo=new MessageInfo();
								msgInfo.id=detail.getMsgId();
								msgInfo.date=detail.getMsgDate();
								msgInfo.author=detail.getMsgAuthor();
								msgInfo.content=detail.getMsgContent();
								msgInfo.isRead=true;
								msgInfo.title=detail.getMsgTitle();
								msgInfo.typeId=typeId;
								activity.dao.insert(msgInfo);
							}
						}
						if(activity.adapter==null){
							activity.adapter=new SysMsgAdapter(activity);
							activity.lv_sysmsg.setAdapter(adapter);
						}else{
							// Replaces sysMsg with the database rows of type "1", so entries that
							// came only from the intent extras and are not stored drop out.
							activity.sysMsg=dao.getAllMessageByType("1");
							activity.adapter.notifyDataSetChanged();
						}
					}
					break;
				case 5://重新获取服务器上的信息
					final MessageInfo info=(MessageInfo)msg.obj;
					activity.bar.setVisibility(View.VISIBLE);
					getMessageDetail(info);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Fetches the detail on a new thread and needs GloableParameters.login. A blank date is filled
	 * with the current time in DateUtil.FORMAT_EASY. The result reaches the handler as code 11, or
	 * code 12 with an error text when login is missing or no detail comes back.
	 */
	private void getMessageDetail(final MessageInfo info){
		new Thread(){
			public void run() {
				if(GloableParameters.login!=null){
					MessageDetail detail=GetMessageDetail.getMessageDetail(info.id, GloableParameters.login.type,info.typeId,GlobalUrl.NOTIFY_CLICK_URL, SysMsgActivity.this, handler);
					if(detail!=null){
						if(StringUtils.isBlank(detail.getMsgDate())){
							String date = DateUtil.format(new Date(), DateUtil.FORMAT_EASY);
							detail.setMsgDate(date);
						}
						Message msg=Message.obtain();
						msg.what=11;
						msg.obj=detail;
						msg.arg1=Integer.parseInt(info.typeId);
						handler.sendMessage(msg);
					}else{
						Message msg=Message.obtain();
						msg.what=12;
						msg.obj="获取公告详情失败...";
						handler.sendMessage(msg);
					}

				}else{
					Message msg=Message.obtain();
					msg.what=12;
					msg.obj="获取公告详情失败...";
					handler.sendMessage(msg);
				}
			};
		}.start();
	}

	@Override
	public void onBackPressed() {
		back();
	}
	
	/**
	 * When opened from login, reopens MainFragmentActivity with the stored login type, id,
	 * password and token; if login is null in that case, nothing happens and the screen stays.
	 * Otherwise the activity finishes.
	 */
	private void back(){
		if(fromLogin){
			if(GloableParameters.login!=null){
				Intent intent=new Intent(this, MainFragmentActivity.class);
				intent.putExtra("type", GloableParameters.login.type);
				intent.putExtra("id", GloableParameters.login.id);
				intent.putExtra("pass", GloableParameters.pass);
				intent.putExtra("token", GloableParameters.login.token);
				SysMsgActivity.this.startActivity(intent);
				finish();
			}
		}else{
			finish();
			super.onBackPressed();
		}
	}
}
