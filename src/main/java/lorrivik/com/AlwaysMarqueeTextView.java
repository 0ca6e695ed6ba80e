/*
 * Adds only the two standard view constructors, each passing straight to RollTextView, so all
 * scrolling behaviour comes from that class.
 */
package lorrivik.com;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnorio.jpushdemo.view.RollTextView;

/**
 * 始终处于跑马灯状态的单行文字
 */
public class AlwaysMarqueeTextView extends RollTextView {

	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
