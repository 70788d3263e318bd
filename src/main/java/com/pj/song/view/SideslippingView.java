/*
 * A translucent full-screen overlay that slides one menu in from the top or bottom edge while
 * fading its dark backdrop. addMenuView measures the menu, attaches the overlay to the hosting
 * Activity's window on first use and parks it off-screen. After that, show and hide start Scroller
 * animations that computeScroll turns into scroll offsets and backdrop alpha. Tapping the backdrop
 * hides the menu, and the listener hears true as showing starts and false as hiding starts.
 */
package com.pj.song.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 滑动显示/隐藏菜单并带有半透明背景层的控件.
 *
 */
public class SideslippingView extends RelativeLayout {

	public static final int BOTTOM_MENU = 1;
	public static final int TOP_MENU = 2;

	int menuType = TOP_MENU;
	Scroller scroller;
	LinearLayout ll;
	private Activity context;
	Display display;
	LinearLayout contentView;
	int contentH;

	/**
	 * The context must be an Activity, because addMenuView adds the overlay to its window; any
	 * other Context makes the cast throw.
	 */
	public SideslippingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init((Activity) context);
	}

	public SideslippingView(Context context) {
		super(context);
		init((Activity) context);
	}

	public void init(Activity context) {
		this.context = context;
		scroller = new Scroller(context);
		setBackgroundColor(0xC0000000);
		contentView = new LinearLayout(getContext());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// menuType is still TOP_MENU here, so bottom alignment only comes from setMenuType.
		if (menuType == BOTTOM_MENU) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		contentView.setLayoutParams(lp);
		addView(contentView);

		ll = new LinearLayout(getContext());
		// Keeps taps on the menu from reaching the overlay's hiding click listener.
		contentView.setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public void setMenuType(int menuType) {
		this.menuType = menuType;
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		// Passing 0 removes the rule, so switching back to TOP_MENU moves the menu to the top.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, menuType == BOTTOM_MENU ? RelativeLayout.TRUE : 0);
		contentView.setLayoutParams(lp);
	}

	/**
	 * Returns the outer wrapper that holds this overlay once addMenuView has attached it.
	 */
	public View getContentView() {
		return ll;
	}

	public void addMenuView(View menu) {
		contentView.removeAllViews();
		contentView.addView(menu, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Unspecified specs yield the menu's natural height, which becomes the slide distance.
		int w = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED);
		menu.measure(w, h);
		contentH = menu.getMeasuredHeight();
		// Only the first call attaches to the window; later calls just swap the menu.
		if (getParent() == null) {
			ll.addView(this, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			context.getWindow().addContentView(ll, new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// Zero duration hides the menu at once, so the overlay starts hidden.
		hide(0);
	}

	public void setOnDismissListener(OnDismissListener odl) {
		this.odl = odl;
	}

	public void addMenuView(int menuResId) {
		View menuView = View.inflate(getContext(), menuResId, null);
		addMenuView(menuView);
	}

	public void hide() {
		hide(-1);
	}

	public boolean isShowing() {
		return show;
	}

	private void hide(int time) {
		int duration = 450;
		// Ignored while any animation, including a show, is still running.
		if (contentView == null || !scroller.isFinished()) {
			return;
		}
		if (odl != null) {
			odl.showCall(false);
		}
		show = false;
		// A time of -1 selects the 450 ms default; currY runs from 0 to contentH for a bottom menu
		// or to -contentH for a top menu.
		if (menuType == BOTTOM_MENU) {
			scroller.startScroll(0, 0, 0, contentH, time != -1 ? time
					: duration);
		} else if (menuType == TOP_MENU) {
			scroller.startScroll(0, 0, 0, -contentH, time != -1 ? time
					: duration);
		}
		invalidate();
	}

	private boolean show;

	/**
	 * Unlike hide, this restarts the scroller even mid-animation, sliding from off-screen back to
	 * 0.
	 */
	public void show() {
		if (contentView == null)
			return;
		if (odl != null) {
			odl.showCall(true);
		}
		show = true;
		setVisibility(VISIBLE);
		setTag(true);
		if (menuType == BOTTOM_MENU) {
			scroller.startScroll(0, contentH, 0, -contentH, 450);
		} else if (menuType == TOP_MENU) {
			scroller.startScroll(0, -contentH, 0, contentH, 450);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (contentView == null)
			return;
		if (scroller.computeScrollOffset()) {
			// The offset is negated, so a bottom menu at currY contentH sits contentH below view.
			// Alpha falls linearly: contentH 200 and currY 100 give (1 - 0.5) * 255 = 127.
			scrollTo(0, -scroller.getCurrY());
			if (menuType == BOTTOM_MENU) {
				getBackground().setAlpha(
						(int) ((1 - scroller.getCurrY() * 1.0 / contentH) * 255));
			} else if (menuType == TOP_MENU) {
				getBackground()
						.setAlpha(
								(int) ((1 - -scroller.getCurrY() * 1.0 / contentH) * 255));
			}
			invalidate();
		}
		// After a hide, the overlay turns GONE once the menu is within 10 pixels of fully
		// off-screen.
		if (menuType == BOTTOM_MENU) {
			if (!show && contentView.getHeight() - scroller.getCurrY() < 10) {
				setVisibility(GONE);
			}
		} else if (menuType == TOP_MENU) {
			if (!show && -scroller.getCurrY() > contentH - 10) {
				setVisibility(GONE);
			}
		}
	}

	public interface OnDismissListener {
		void showCall(boolean display);
	}

	public OnDismissListener odl;
}
