/*
 * A WebView subclass for showing the login page: on touch it takes focus and it reports itself as
 * a text editor so the page's input fields can receive keyboard input. A static helper wipes
 * stored cookies so the next login starts without a saved session.
 */
package kw.utils.twitch;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public class TwitchWebView extends WebView
{
	///////////////////////////////////////////////////////////////////////////
	// Internal vars */
	private static final String LOG_TAG = "TwitchWebView";
	
	///////////////////////////////////////////////////////////////////////////
	// Public functions */
	public TwitchWebView(Context context)
	{
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    switch (event.getAction()) 
	    {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_UP:
	            // Taking focus on both press and release lets a tapped page field receive typed
	            // input.
	            if (!hasFocus()) 
	            {
	                requestFocus();
	            }
	            break;
	    }

	    return super.onTouchEvent(event);
	}
	
	public static void clearCookies(final Context context)
    {
        // The sync manager is started before the removal and synced after it, so the cleared
        // cookie store is written out; run this before getAccessToken to force a fresh login.
        final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
        cookieSyncMngr.startSync();
        
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();
    }
	
	@Override
	public boolean onCheckIsTextEditor() 
	{
	    return true;
	}
}
