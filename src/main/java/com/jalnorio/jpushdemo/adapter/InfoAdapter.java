/*
 * Drives a tree menu of InfoItem nodes and tracks two selections: id, the highlighted node, and
 * group, the open top-level node. The constructor picks the first selection, updateView paints
 * highlight, arrow and indent from those two fields, and handleItemClick changes them, passing a
 * node with children on to the base class or opening a leaf as a fragment in LeftAndRightActivity.
 */
package com.jalnorio.jpushdemo.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.fragment.NewTrendsFragment;
import com.jalnorio.fragment.WebFragment;
import com.jalnorio.jpushdemo.LeftAndRightActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.tree.treeview.AbstractTreeViewAdapter;
import com.jalnorio.tree.treeview.TreeNodeInfo;
import com.jalnorio.tree.treeview.TreeStateManager;

public class InfoAdapter extends AbstractTreeViewAdapter<InfoItem>{
	private static final String TAG = "InfoAdapter";
	private InfoItem id;
	private InfoItem group;
	public InfoAdapter(Activity activity,
			TreeStateManager<InfoItem> treeStateManager, int numberOfLevels) {
		super(activity, treeStateManager, numberOfLevels);
		try{
			// If row 0 has children it becomes group and row 1 is highlighted; otherwise row 0 is
			// highlighted. Any exception leaves both fields null.
			TreeNodeInfo<InfoItem> node = getTreeNodeInfo(0);
			if(node.isWithChildren()){
				group = getTreeId(0);
				id = getTreeId(1);
			}else{
				id = getTreeId(0);
			}
		}catch(Exception e){
			
		}
		
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getNewChildView(TreeNodeInfo<InfoItem> treeNodeInfo) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.tree_item, null);
		return updateView(view, treeNodeInfo);
	}

	@Override
	public View updateView(View view, TreeNodeInfo<InfoItem> treeNodeInfo) {
		TextView tv = (TextView) view.findViewById(R.id.text);
		ImageView iv_arr = (ImageView) view.findViewById(R.id.iv_arr);
		LinearLayout ll_menu_item = (LinearLayout) view.findViewById(R.id.ll_menu_item);
		InfoItem item = treeNodeInfo.getId();
		// The highlighted node gets white text and the current-item background; every other node
		// gets grey text and the normal background.
		if(item.equals(id)){
			tv.setTextColor(0xffffffff);
			ll_menu_item.setBackgroundResource(R.drawable.menucurr_530_10);
		}else{
			tv.setTextColor(0xff4f4f4f);
			ll_menu_item.setBackgroundResource(R.drawable.setting_click);
		}
		tv.setText(item.getTitle());
		if(item.getImgArrow() != 0){
			iv_arr.setVisibility(View.VISIBLE);
			if(treeNodeInfo.isExpanded()){
				// For the expanded group the clicked arrow is set, then replaced by the dark down
				// arrow unless the group itself is highlighted.
				if(item.equals(group)){
					iv_arr.setImageResource(item.getImgArrowClick());
					if(!item.equals(id)){
						iv_arr.setImageResource(R.drawable.darkarr_down_88_88);
					}
				}else if(treeNodeInfo.getLevel() == 0){
					// Any other expanded top-level node is collapsed while it is drawn, so at most
					// the current group stays open at level 0.
					getManager().collapseChildren(item);
					iv_arr.setImageResource(item.getImgArrow());
				}else{
					iv_arr.setImageResource(item.getImgArrow());
				}
			}else{
				iv_arr.setImageResource(item.getImgArrow());
			}
		}else{
			iv_arr.setVisibility(View.GONE);
		}
		// A margin of 0 falls back to a 48-pixel left indent.
		if(item.margin != 0){
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
			params.setMargins(item.margin, 0, 0, 0);
			tv.setLayoutParams(params);
		}else{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
			params.setMargins(48, 0, 0, 0);
			tv.setLayoutParams(params);
		}
		return view;
	}
	/**
	 * @param view 要显示的View
	 * @param id 要显示的节点id*/
	@Override
	public void handleItemClick(View view, Object id) {
		InfoItem item = (InfoItem) id;
		TreeNodeInfo<InfoItem> i = getManager().getNodeInfo(item);
		// A node with children becomes the highlight, and also group when it is top level, before
		// the base class handles the click; a leaf becomes the highlight, opens its content, and
		// refresh redraws rows with the new highlight.
		if(i.isWithChildren()){
			if(i.getLevel() == 0){
				group = item;
			}
			this.id = item;
			super.handleItemClick(view, id);
			
		}else{
			this.id = item;
			handleOpenItem(item);
			getManager().refresh();
		}
	}
	private void handleOpenItem(InfoItem item) {
		int chnlId = item.getChnlId();
		String type = item.getType();
		String title = item.getTitle();
		String imgUrl = item.imgUrl;
		// Type "single" opens the item's url in a WebFragment; any other type, null included,
		// opens an article list for the channel id.
		if(type != null&&type.equals("single")){
			WebFragment frag = WebFragment.newInstance(item.title, item.url);
			switchFragment(frag);
		}else{
			NewTrendsFragment newTrend = NewTrendsFragment.newInstance(title, GlobalUrl.ARTICLE_LIST_URL, String.valueOf(chnlId),imgUrl);
			switchFragment(newTrend);
		}
	}
	private void switchFragment(Fragment fragment){
		if (getActivity() == null)
			return;
		// Nothing is shown unless the host is a LeftAndRightActivity.
		if (getActivity() instanceof LeftAndRightActivity) {
			LeftAndRightActivity activity = (LeftAndRightActivity) getActivity();
			activity.switchContent(fragment);
		} 
	}

}
