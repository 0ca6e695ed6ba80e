/*
 * Clickable text span in its own fixed color, without underline; subclasses supply the click
 * action.
 */
package com.jalnorio.jpushdemo.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class NoLineClickSpanBlue extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(-13673047);
        // 设置文本的颜色
        ds.setUnderlineText(false);
        // 设置下划线
    }
}
