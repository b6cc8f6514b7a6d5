/*
 * Wraps three Twitch Kraken calls used to set up streaming: listing ingest servers, getting an
 * OAuth access token through a login page shown in a WebView, and reading the channel's stream key
 * with that token. The token delivered by getAccessToken is the input getStreamKeyWithAccessToken
 * needs, so the login step has to finish first. Both HTTP methods run on a new background thread
 * and call their callback on that thread, so callers must switch to the UI thread themselves.
 * Nothing is shared between calls except the constants.
 */
package kw.utils.twitch;

import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import kw.utils.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchApi
{
	///////////////////////////////////////////////////////////////////////////
	// Types and definitions */

	private static final String URL_BASE = "https://api.twitch.tv/kraken";
	private static final String CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";
	/**
	 * getAccessToken detects the end of the login flow by finding this exact prefix in a navigated
	 * URL, so it must match the redirect the login request sends.
	 */
	private static final String REDIRECT_URI = "https://vendor.example/twitch/oauth_pass";

	private static final String SCOPE_CHANNEL_READ = "channel_read";
	private static final String SCOPE_CHANNEL_EDITOR = "channel_editor";
	private static final String SCOPE_CHANNEL_COMMERCIAL = "channel_commercial";
	private static final String SCOPE_CHANNEL_STREAM = "channel_stream";
	private static final String SCOPE_CHANNEL_SUBSCRIPTION = "channel_subscriptions";
	private static final String SCOPE_USER_SUBSCRIPTION = "user_subscriptions";
	private static final String SCOPE_CHANNEL_CHECK_SUBSCRIPTION = "channel_check_subscription";
	private static final String SCOPE_CHAT_LOGIN = "chat_login";
	private static final String SCOPE_BLOCK_READ = "user_blocks_read";
	private static final String SCOPE_BLOCK_EDIT = "user_blocks_edit";
	private static final String SCOPE_READ = "user_read";
	private static final String SCOPE_FOLLOW_EDIT = "user_follows_edit";

	private static final String RTMP_URL_DEFAULT = "rtmp://live.twitch.tv:1935/app/{0}";
	
	/**
	 * The token is taken as the text between these two markers, so it is only found when the scope
	 * parameter follows the token in the redirect URL.
	 */
	private static final String PATTERN_ACCESS_TOKEN = "#access_token=";
	private static final String PATTERN_SCOPE_TOKEN = "&scope=";

	///////////////////////////////////////////////////////////////////////////
	// Internal vars */

	private static final String LOG_TAG = "TwitchApi";

	
	
	///////////////////////////////////////////////////////////////////////////
	// Public functions */
	
	public static interface IChannelListCallback extends EventListener
	{
		void OnResult(boolean success, final List<String> channelNames, final List<String> channelUrls);
	}
	
	/**
	 * Downloads the ingest list, then parses it into two parallel lists where entry i of
	 * channelNames belongs to entry i of channelUrls; the callback is always invoked exactly once.
	 */
	public static void getChannelList(final IChannelListCallback callback)
	{
		new Thread() 
		{
			public void run()
			{
				final List<String> channelNames = new ArrayList<String>();
				final List<String> channelUrls = new ArrayList<String>();
				String data = "";
				BufferedInputStream stream = null;
				boolean success = false;
				
				try
				{
					final URL url = new URL(URL_BASE + "/ingests");
					final HttpURLConnection conn = (HttpURLConnection)url.openConnection();

					stream = new BufferedInputStream(conn.getInputStream());
					
					// Reads in 10 KB chunks until read returns -1, so responses of any length are
					// collected whole before decoding as UTF-8.
					final byte[] buffer = new byte[1024*10];
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					while (true)
					{
						int bytesRead = stream.read(buffer);
						if (bytesRead == -1)
							break;
						bytes.write(buffer, 0, bytesRead);
					}
					data = bytes.toString("UTF-8");
				}
				catch (Exception exc)
				{
					LogManager.DumpException(exc);
				}
				finally
				{
					try
					{
						if (stream != null)
							stream.close();
					}
					catch (IOException e) { }
				}
				
				// Data stays empty when the request failed, which skips parsing and reports false
				// with both lists empty.
				if (!TextUtils.isEmpty(data))
				{
					try
					{
						final JSONArray ingests = new JSONObject(data).getJSONArray("ingests");
						for (int i = 0; i < ingests.length(); ++i)
						{
							final String name = ((JSONObject)ingests.get(i)).getString("name");
							final String urlTemplate = ((JSONObject)ingests.get(i)).getString("url_template");
							// Removing the placeholder leaves the base URL the caller appends a
							// key to, e.g. "x/app/{stream_key}" becomes "x/app/".
							final String url = urlTemplate.replace("{stream_key}", "");
							channelNames.add(name);
							channelUrls.add(url);
						}
					}
					catch (Exception exc)
					{
						LogManager.DumpException(exc);
						// A parse error reports false, but the lists still hold any entries added
						// before the failing element.
						callback.OnResult(success, channelNames, channelUrls);
						return;
					}
					
					// Success needs at least one ingest; an empty "ingests" array reports false.
					success = channelNames.size() > 0 && channelUrls.size() > 0;
				}
				
				callback.OnResult(success, channelNames, channelUrls);
			}
		}.start();
	}
	

	public static interface IAccessTokenCallback extends EventListener
	{
		void OnResult(boolean success, String accessToken);
	}
	
	/**
	 * Returns at once without loading anything if either argument is null; the result arrives
	 * later from the WebView client when navigation reaches the redirect.
	 */
	public static void getAccessToken(final WebView view, final IAccessTokenCallback callback)
	{
		if (callback == null) return;
		if (view == null) return;
		
		final String url = URL_BASE + "/oauth2/authorize" +
				"?response_type=token" +
				"&client_id=" + CLIENT_ID +
				"&redirect_uri=" + REDIRECT_URI + 
				"&scope=" + 
				SCOPE_CHANNEL_STREAM + "+" +
				SCOPE_CHANNEL_READ + "+" +
				SCOPE_READ;
		
		view.setWebViewClient(new WebViewClient() {
		  @Override
		  public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		  {
			  int startPattern = url.indexOf(REDIRECT_URI);
			  if (startPattern >= 0)
			  {
				  String accessToken = null;
				  boolean success = false;
				  // For "...#access_token=abc&scope=..." the substring runs from just past
				  // "#access_token=" to the "&" of "&scope=", giving "abc".
				  int startAccess = url.indexOf(PATTERN_ACCESS_TOKEN);
				  if (startAccess >= 0)
				  {
					  int finishAccess = url.indexOf(PATTERN_SCOPE_TOKEN);
					  if (finishAccess >= 0)
					  {
						  accessToken = url.substring(startAccess + PATTERN_ACCESS_TOKEN.length(), finishAccess);
						  success = !TextUtils.isEmpty(accessToken);
					  }
				  }
				  
				  callback.OnResult(success, accessToken);
				  // Returning false lets the WebView load the redirect page itself after the
				  // callback has run.
				  return false;
			  }
			  
			  // Other navigations are loaded explicitly into this same view and reported as
			  // handled.
			  view.loadUrl(url);
			  return true;
		  }
		});		
		// Scripts are enabled before the first load so the login page runs with them from the
		// start.
		view.getSettings().setJavaScriptEnabled(true);
		view.loadUrl(url);
	}
	
	
	
	
	public static interface IStreamKeyCallback extends EventListener
	{
		void OnResult(boolean success, String streamKey);
	}
	
	public static void getStreamKeyWithAccessToken(final String accessToken, final IStreamKeyCallback callback)
	{
		new Thread() 
		{
			public void run()
			{
			    String data = "";
			    boolean success = false;
			    BufferedInputStream stream = null;
			    
				try
				{
					final URL url = new URL(URL_BASE + "/channel");
					final HttpURLConnection conn = (HttpURLConnection)url.openConnection();

					// The token goes in the Authorization header with the "OAuth " prefix that the
					// endpoint expects.
					conn.setRequestProperty("Authorization", "OAuth " + accessToken);
					
					stream = new BufferedInputStream(conn.getInputStream());

					final byte[] buffer = new byte[1024*10];
					final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					while (true)
					{
						int bytesRead = stream.read(buffer);
						if (bytesRead == -1)
							break;
						bytes.write(buffer, 0, bytesRead);
					}
					data = bytes.toString("UTF-8");
				}
				catch (Exception exc)
				{
					LogManager.DumpException(exc);
				}
				finally
				{
					try
					{
						if (stream != null)
							stream.close();
					}
					catch(IOException e) {}
				}
				
				String streamKey = null;
				if (!TextUtils.isEmpty(data))
				{
					try
					{
						// A response without "stream_key" throws here, leaving success false and
						// streamKey null.
						streamKey = new JSONObject(data).getString("stream_key");
						success = true;					
					}
					catch (Exception exc)
					{
						LogManager.DumpException(exc);
					}
				}
				
				callback.OnResult(success, streamKey);
			}
		}.start();
	}
}
