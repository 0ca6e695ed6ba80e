// Stand-in for Android-PullToRefresh: a vertical LinearLayout holding a text header, the refreshable view and a text footer.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 刷新发生在两处：用户在视图顶端下拉(或底端上拉)超过约64dp后松手，或调用 setRefreshing()。
 * 两者都同步调用当前方向的监听(OnRefreshListener.onRefresh，或 OnRefreshListener2 的
 * onPullDownToRefresh/onPullUpToRefresh)，直到 onRefreshComplete() 前不再重复触发。没有滚动动画。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * Has no manual-refresh-only mode and no PULL_UP_TO_REFRESH alias, both of which the library's
	 * Mode has.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	public interface ILoadingLayout {
		void setLastUpdatedLabel(CharSequence label);
	}

	private final T mRefreshableView;
	private final TextView mHeader, mFooter;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;
	private CharSequence mLastUpdated;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private OnPullEventListener<T> mOnPullEventListener;
	private final int mTouchSlop, mReleaseDistance;
	private float mDownY;
	private boolean mPulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReleaseDistance = (int) (64 * getResources().getDisplayMetrics().density);
		mHeader = newLabel(context);
		mFooter = newLabel(context);
		mRefreshableView = createRefreshableView(context);
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooter, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		if (attrs != null) {
			// 同原库：布局里的 ptrMode(disabled/pullFromStart/pullFromEnd/both)定方向
			TypedArray a = context.obtainStyledAttributes(attrs,
					new int[] { getResources().getIdentifier("ptrMode", "attr", context.getPackageName()) });
			setMode(Mode.values()[a.getInt(0, Mode.PULL_FROM_START.ordinal())]);
			a.recycle();
		}
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/**
	 * Header and footer are bare centred text. The library's loading layouts add an image and put
	 * the last-updated label in a second text view rather than on a new line.
	 */
	private static TextView newLabel(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 20, 0, 20);
		tv.setVisibility(GONE);
		return tv;
	}

	/** 布局中写在它里面的子视图放进可刷新视图(ScrollView)里 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		mCurrentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
	}

	public final void setCurrentMode(Mode mode) {
		mCurrentMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			public void setLastUpdatedLabel(CharSequence label) {
				mLastUpdated = label;
				showState();
			}
		};
	}

	/** doScroll 只在原库里决定是否带滚动动画，这里没有动画 */
	public final void setRefreshing(boolean doScroll) {
		// A pull-event listener sees REFRESHING here, where the library reports MANUAL_REFRESHING
		// for this call.
		if (mState != State.REFRESHING)
			setState(State.REFRESHING);
	}

	public final void onRefreshComplete() {
		if (mState == State.REFRESHING)
			setState(State.RESET);
	}

	private void setState(State state) {
		mState = state;
		showState();
		if (mOnPullEventListener != null)
			mOnPullEventListener.onPullEvent(this, mState, mCurrentMode);
		if (state != State.REFRESHING)
			return;
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mCurrentMode == Mode.PULL_FROM_START)
				mOnRefreshListener2.onPullDownToRefresh(this);
			else if (mCurrentMode == Mode.PULL_FROM_END)
				mOnRefreshListener2.onPullUpToRefresh(this);
		}
	}

	private void showState() {
		TextView label = mCurrentMode == Mode.PULL_FROM_END ? mFooter : mHeader;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
		if (mState == State.RESET)
			return;
		String text = mState == State.REFRESHING ? "正在载入..."
				: mState == State.RELEASE_TO_REFRESH ? "放开以刷新"
				: mCurrentMode == Mode.PULL_FROM_END ? "上拉加载" : "下拉刷新";
		label.setText(mLastUpdated == null ? text : text + "\n" + mLastUpdated);
		label.setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pull(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN && mMode != Mode.DISABLED;
	}

	/** 返回是否正在拉动(此时由本视图接管触摸) */
	private boolean pull(MotionEvent ev) {
		if (mMode == Mode.DISABLED || mState == State.REFRESHING)
			return false;
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling) {
				if (dy > mTouchSlop && mMode.allowsStart() && isReadyForPullStart())
					mCurrentMode = Mode.PULL_FROM_START;
				else if (dy < -mTouchSlop && mMode.allowsEnd() && isReadyForPullEnd())
					mCurrentMode = Mode.PULL_FROM_END;
				else
					return false;
				mPulling = true;
			}
			// Release is judged by raw finger travel against a fixed 64dp. The library divides the
			// travel by its friction of 2 and compares the result with the header's height.
			State s = Math.abs(dy) > mReleaseDistance ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			if (s != mState)
				setState(s);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mPulling)
				return false;
			mPulling = false;
			setState(mState == State.RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP
					? State.REFRESHING : State.RESET);
			return true;
		}
		return mPulling;
	}
}
