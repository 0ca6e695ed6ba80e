/*
 * TextView that, as soon as setOnLongClickListener is called, tints the target view grey and opens
 * a small "复制" (copy) bubble above it. The target view tv is shared by the tint, the bubble's
 * screen position and the copy source. Tapping the bubble closes it and puts the target's text on
 * the clipboard, with the part up to the first colon removed. Closing the bubble in any way
 * restores the target's comment_box_bg2 background.
 */
package com.jalnorio.ims.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.util.DensityUtil;

public class JalnorioPopTextView extends TextView {
    private PopupWindow popWindow;
    /**
     * Target of the tint, the anchor for the popup and the source of copied text. It is this view
     * for the two XML constructors and the passed view for the third.
     */
    private View tv;
    private String TAG = "JalnorioPopTextView";


    public JalnorioPopTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.tv = this;
    }

    public JalnorioPopTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.tv = this;
    }

    private Context context;
    /**
     * The passed view must be a TextView, because the copy handler casts tv to TextView.
     */
    public JalnorioPopTextView(Context context, View view) {
        super(context);
        this.context = context;
        this.tv = view;
    }

    // 1.  长按显示，背景颜色加深蒙层处理
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Everything after the super call runs on each call of this setter. The tint and the
        // bubble therefore appear when a listener is set, not when a long press happens.
        super.setOnLongClickListener(l);
         OnIsLongClickListener onIsLongClickListener = new OnIsLongClickListener() {
            public boolean onIsLongClick(View v) {
                Log.d(TAG, "改变为深颜色背景色");
                return false;
            }
        };
        // 以下背景颜色是 alpha 值为 80% 的灰色
        this.tv.setBackgroundColor(Color.parseColor("#cc898989"));
           // 2. 以下自定义气泡view
            View contentView = View.inflate(context, R.layout.item_pop1, null);
            // The cast requires item_pop1's root element to be a TextView.
            TextView cp = (TextView) contentView;
            cp.setText("复制");
            // The bubble is 67 x 47 dp converted to pixels. With centered gravity, the 9 dp bottom
            // padding lifts the label above the bubble's middle.
            cp.setPadding(0, 0, 0, DensityUtil.dip2px(context, 9));// 需要设置padding
            int h = DensityUtil.dip2px(context, 47);
            int w = DensityUtil.dip2px(context, 67);
            cp.setGravity(Gravity.CENTER);
            cp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopupWindow();
                	// dismissPopupWindow runs first, so onDismiss restores the background before
                	// the copy. Passing true strips the text up to the first colon.
                	copy(((TextView)tv).getText().toString(), context, true);
                }
            });
            // Focusable and outside-touchable together, with a non-null (transparent) background,
            // let a touch outside the bubble close it.
            popWindow = new PopupWindow(cp, w, h, true);
            popWindow.setBackgroundDrawable(new ColorDrawable(0));
            popWindow.setFocusable(true);
            popWindow.setOutsideTouchable(true);
            popWindow.update();
        // Fires for both ways of closing, a tap on copy or a touch outside, so the target always
        // gets comment_box_bg2 back.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tv.setBackgroundResource(R.drawable.comment_box_bg2);

                OnNoLongEnterClickListener onNoLongEnterClickListener = new OnNoLongEnterClickListener() {
                    public boolean onNoLongClick(View v) {
                        Log.d(TAG, "背景色默认");
                        return false;
                    }

                };
            }
        });

           // 3. 以下是添加动画
            AlphaAnimation aa = new AlphaAnimation(0.4f, 1.0f);
            aa.setDuration(150);
        // Grows from 50% to full size, pivoting on the left edge at mid-height, while fading in
        // from 40% alpha. Both last 150 ms and run together, and false keeps each one's own
        // interpolator.
        ScaleAnimation sa = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,
                0.5f);
            sa.setDuration(150);

            AnimationSet set = new AnimationSet(false);
            set.addAnimation(aa);
            set.addAnimation(sa);
            cp.startAnimation(set);
        // x is 1.5 times the target's left edge; for example, a left of 40 px gives 60. y is the
        // target's top minus the popup height, so the bubble's bottom sits on the target's top
        // edge.
        int loc []=new int[2];
        tv.getLocationOnScreen(loc);
            // 显示在tv上方
        popWindow.showAtLocation(tv,Gravity.NO_GRAVITY, loc[0]+loc[0]/2, loc[1]-popWindow.getHeight());
    }

     //释放掉PopupWindow对象
    private void dismissPopupWindow() {
        // After a dismiss the field is null, so a second call does nothing, and the next
        // setOnLongClickListener builds a new window.
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
            popWindow = null;
        }
    }
    public interface OnNoLongEnterClickListener{
        public  boolean onNoLongClick(View v);
    }
    public interface OnIsLongClickListener{
        public  boolean onIsLongClick(View v);
    }
    /**
     * The text is trimmed before it is cut, so a space after the colon stays; for example, " Tom:
     * hi " copies " hi". With no colon, indexOf gives -1, the cut starts at 0 and the whole
     * trimmed text is copied. With flag false the whole trimmed text is copied.
     */
    public void copy(String content, Context context, boolean flag) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // flag 为 true 时去掉第一个冒号及其之前的文字
        String con = content.trim();
        if(flag){
            con = con.subSequence(con.indexOf(":")+1, con.length()).toString();
            cmb.setText(con);
        }else{
            con = con.subSequence(0, con.length()).toString();
            cmb.setText(con);
        }
    }
}
