/*
 * Builds and sends an HTTP GET whose query string is made of the name/value pairs added before the
 * call, then returns the response body as text. The caller adds parameters with addParam and then
 * calls sendRequest. The call creates a new client, encodes the parameters into the URL, runs the
 * request and reads the body into contentString, which it returns. Network errors are logged and
 * turned into a null result.
 */
package com.privelin.cartes.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpGetRequest {

	/**
	 * Pairs stored as {name, value} in the order added. Nothing clears them, so each later
	 * sendRequest sends them all again.
	 */
	private final ArrayList<String[]> 	params;
	private final String 				url;
	
	private DefaultHttpClient 			httpClient;
	private HttpGet 					httpGet;
	private ArrayList<BasicNameValuePair> pairs;
	private InputStream 				content;
	private String 						contentString;

	
	public HttpGetRequest(String url) {
		this.params = new ArrayList<String[]>();
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Duplicate names are kept, so adding "a" twice sends "a=..." twice.
	 */
	public void addParam(final String paramName, final String paramValue) {
		final String[] param = {paramName, paramValue};
		this.params.add(param);
	}
	
	/**
	 * Reads the stream as UTF-8 line by line, adds "\n" after each line and closes the stream. An
	 * IOException is swallowed, and the text read so far is returned.
	 */
	private String convertStreamToString(InputStream is) {
	    final StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        while ((line = reader.readLine()) != null) {
	            // readLine drops "\r\n" and "\n", so the result always uses "\n" and ends with one
	            // even if the body had no final newline.
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            
	        }
	    }
	    
	    return sb.toString();
	}
	
	public String sendRequest() {
		
		// A new client is made on each call, and contentString is reset so a failed call does not
		// return the previous body.
		httpClient = new DefaultHttpClient();
		contentString = null;
		
		// With params a=1 and b=2 this yields url + "?a=1&b=2&". The last character is then cut:
		// the trailing "&", or the lone "?" when there are no params. Each name and value is
		// encoded as UTF-8 form data.
		String tmpURL = url + "?";
		Iterator<String[]> i = params.iterator();
		while (i.hasNext()) {
			String[] param = i.next();
			tmpURL += URLEncodedUtils.format(Arrays.asList(new BasicNameValuePair(param[0], param[1])), "UTF-8") + "&";
		}
		tmpURL = tmpURL.substring(0, tmpURL.length() - 1);
		this.httpGet = new HttpGet(tmpURL);

        try {
			// Blocks the calling thread until the response arrives.
			HttpResponse response = httpClient.execute(httpGet);
	        HttpEntity entity = response.getEntity();
	        content = entity.getContent();
	        contentString = this.convertStreamToString(content);
		} catch (UnsupportedEncodingException uee) {
			Log.e("DEBUG", "sendRequest UnsupportedEncodingException", uee);
			
		} catch (IOException ioe) {
			Log.e("DEBUG", "sendRequest IOException", ioe);
			
		} catch (IllegalStateException ise) {
			Log.e("DEBUG", "sendRequest IllegalStateException", ise);
			
		}
       	
        // Null if this call read no body. Exceptions are only logged, so callers must check for
        // null.
        return contentString;
	}
	
}
