/*
 * Centered message dialog built from dialog_base, with a title, a message and up to two buttons
 * that stay hidden until a setter gives them text. The chained setters store one listener per
 * button. The click handlers wired in initView run the matching listener and then always dismiss.
 * The context must be an Activity, because the width is read from its window manager.
 */
package com.jalnorio.jpushdemo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnorio.jpushdemo.R;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    public BaseDialog(Context context) {
        super(context);
        initView(context);
    }

    private TextView tvTitle;
    private TextView tvMessage;
    private TextView tv_bt1;
    private TextView tv_bt2;
    /**
     * Shared by every constructor and run before any setter, so the views are already found when
     * the setters use them.
     */
    private void initView(Context context){
        View view = View.inflate(context, R.layout.dialog_base, null);
        setContentView(view);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvMessage = (TextView) view.findViewById(R.id.tv_message);
        tv_bt1 = (TextView) view.findViewById(R.id.tv_bt1);
        tv_bt2 = (TextView) view.findViewById(R.id.tv_bt2);
        // tv_bt2 is the positive button and tv_bt1 the negative one; each click runs its listener
        // if one is set, then closes the dialog.
        tv_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(positiveListener != null){
                    positiveListener.onClick();
                }
                dismiss();
            }
        });
        tv_bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(negativeListener != null){
                    negativeListener.onClick();
                }
                dismiss();
            }
        });
        tv_bt1.setVisibility(View.GONE);
        tv_bt2.setVisibility(View.GONE);
        
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is 90% of the screen, e.g. 972 px on a 1080 px display.
        p.width = (int)(dm.widthPixels * 0.9);
        p.alpha = 1.0f;
        dialogWindow.setAttributes(p);
        setCanceledOnTouchOutside(true);
    }
    /**
     * Only a count of 1 changes anything, hiding the negative button; setNegativeButton makes it
     * visible again, so call this after it.
     */
    public BaseDialog setBtCount(int count){
        if(count == 1){
            tv_bt1.setVisibility(View.GONE);
        }
     
        return this;
    }

    private OnBtClickListner positiveListener;
    private OnBtClickListner negativeListener;
    public BaseDialog setTitle(String title){
        if(tvTitle != null){
            tvTitle.setText(title);
        }
        return this;
    }
    public BaseDialog setMessage(String message){
        // Shows the message view in case the layout starts it hidden.
        if(tvMessage.getVisibility() == View.GONE){
            tvMessage.setVisibility(View.VISIBLE);
        }
        if(tvMessage != null){
            tvMessage.setText(message);
        }
        return this;
    }
    /**
     * Makes the positive button visible; with a null listener a click still closes the dialog.
     */
    public BaseDialog setPositiveButton(String text,OnBtClickListner listener){
        if(tv_bt2 != null){
            tv_bt2.setVisibility(View.VISIBLE);
            tv_bt2.setText(text);
	    }
        this.positiveListener = listener;
        return this;
    }
    public BaseDialog setNegativeButton(String text,OnBtClickListner listener){
        if(tv_bt1 != null){
            tv_bt1.setText(text);
            tv_bt1.setVisibility(View.VISIBLE);
        }
        this.negativeListener = listener;
        return this;
    }
    public interface OnBtClickListner{
        public void onClick();
    }
}
