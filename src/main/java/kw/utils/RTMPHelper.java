/*
 * Fetches streaming details over HTTP: a list of channel names parsed from an XML response, and an
 * RTMP server URL plus channel token parsed from a JSON response. Each method opens its own
 * HttpURLConnection, reads the response stream and closes that stream in a finally block, so no
 * state is shared between calls. Failures are logged through LogManager rather than thrown.
 * Callers detect them from a short or empty list, or from a null array.
 */
package kw.utils;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RTMPHelper
{
	private static final String LOG_TAG = "RTMPHelper";
	
	/**
	 * Returns the text of every urlTitleName element in the listAllChannels XML response, in
	 * document order. It never returns null: a network or parse error is logged and the channels
	 * gathered before it are returned, so an empty list can mean either no channels or a failure.
	 */
	public static List<String> getUStreamChannels(String username, String developerKey)
	{
		// Both values are percent-encoded with Uri.encode, so characters such as spaces or '&'
		// become escapes and cannot split the path or the query.
		String requestUrl = "http://api.ustream.tv/xml/user/" + Uri.encode(username) + "/listAllChannels?key=" + Uri.encode(developerKey);
		
		BufferedInputStream bisr = null;
		List<String> channels = new ArrayList<String>();
		
		try
		{
			URL url = new URL(requestUrl);
			HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
			
			// Get InputStream from HTTP.
			bisr = new BufferedInputStream(urlCon.getInputStream());
			
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserFactory.newPullParser();
			// With namespace processing off, getName returns the tag name as written, including
			// any prefix.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(bisr, null);
			
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG)
				{
					String tag = parser.getName();
					if(tag.equals("urlTitleName"))
					{
						// nextText leaves the parser on this element's END_TAG, so the next()
						// below resumes after the element.
						channels.add(parser.nextText());
					}
				}
				
				eventType = parser.next();
			}
		}
		catch(Exception e)
		{
			LogManager.DumpException(e);
		}
		finally
		{
			if(bisr != null)
			{
				try
				{
					bisr.close();
				}
				catch(IOException e)
				{
				}
			}
		}
		
		return channels;
	}
	
	/**
	 * Get the Url and key from this api.
	 * @param username
	 * @param password
	 * @param show_channel_url
	 * @return
	 */
    public static String[] getUStreamUrlKey(String username, String password, String show_channel_url)
    {
        // This stays null unless the response parses and holds both keys, so null is the only
        // failure signal a caller sees.
        String[] outstr = null;
        
        // Follow up the API document: 'Ustream.getStreamingServerByLogin'
        
        String code = CommonUtils.GetSHA1_ISO_8859_1(password);
        // A null hash from CommonUtils ends the call before any request is made.
        if(code == null)
        {
        	return null;
        }
        
        // The call's arguments travel as a JSON object in the URL path: channel URL, user name and
        // the hashed password.
        String requestUrl = "https://rgw.ustream.tv/json.php/Ustream.getStreamingServerByLogin/{\"channelUrl\":\"" + show_channel_url + "\",\"userName\":\"" + username + "\",\"sha1Password\":\"" + code + "\"}";

        BufferedInputStream bisr = null;
        try
        {
            // Get InputStream from HTTP.
            URL url = new URL(requestUrl);
            HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
            bisr = new BufferedInputStream(urlCon.getInputStream());

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte [] buffer = new byte[5120];
            int readcount;
            // read returns -1 at the end of the stream. The whole body is gathered first because
            // JSONObject needs the complete text.
            while((readcount = bisr.read(buffer)) > 0)
            {
            	result.write(buffer, 0, readcount);
            }
            
            JSONObject json = new JSONObject(result.toString("UTF-8"));
            // getString throws JSONException when a key is missing, and the catch below turns that
            // into a null result.
            String ustreamurl = json.getString("serverRtmpUrl");
            String ustreamKey = json.getString("channelToken");
            
            outstr = new String[]{ustreamurl, ustreamKey};
        }
        catch(Exception e)
        {
        	LogManager.DumpException(e);
    	}
    	finally
    	{
            if(bisr != null)
            {
            	try
            	{
            		bisr.close();
            	}
            	catch(IOException e)
            	{            		
            	}
            }
    	}
        
        return outstr;
    }
}
