package kw.utils.uihider;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system UI (status and navigation bars) through an anchor view. Flag 0x2
 * makes the window fullscreen and hides the status bar, flag 0x4 also hides the navigation bar.
 * The listener is told on every hide and show, and when the system brings the bars back itself
 * (a touch while the navigation bar is hidden).
 */
public class SystemUiHider
{
	private static final int FLAG_FULLSCREEN = 0x2;
	private static final int FLAG_HIDE_NAVIGATION = 0x4;
	
	private Activity mActivity = null;
	private View mAnchorView = null;
	private int mFlags = 0;
	private int mShowFlags = 0;
	private int mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	private int mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	private boolean mVisible = true;
	private OnVisibilityChangeListener mOnVisibilityChangeListener = null;
	
	public interface OnVisibilityChangeListener
	{
		void onVisibilityChange(boolean visible);
	}
	
	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags)
	{
		return new SystemUiHider(activity, anchorView, flags);
	}
	
	private SystemUiHider(Activity activity, View anchorView, int flags)
	{
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
		
		if ((mFlags & FLAG_FULLSCREEN) != 0)
		{
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
			mTestFlags = View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		
		if ((mFlags & FLAG_HIDE_NAVIGATION) != 0)
		{
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			mTestFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}
	
	public void setup()
	{
		if ((mFlags & FLAG_FULLSCREEN) != 0)
		{
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// hide() and show() have already told the listener about their own change, so only
				// a change made by the system is passed on here.
				boolean visible = ((visibility & mTestFlags) == 0);
				if (visible != mVisible)
				{
					setVisible(visible);
				}
			}
		});
	}
	
	public boolean isVisible()
	{
		return mVisible;
	}
	
	public void hide()
	{
		mAnchorView.setSystemUiVisibility(mHideFlags);
		setVisible(false);
	}
	
	public void show()
	{
		mAnchorView.setSystemUiVisibility(mShowFlags);
		setVisible(true);
	}
	
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener)
	{
		mOnVisibilityChangeListener = listener;
	}
	
	private void setVisible(boolean visible)
	{
		mVisible = visible;
		
		if (mOnVisibilityChangeListener != null)
		{
			mOnVisibilityChangeListener.onVisibilityChange(visible);
		}
	}
}
