/*
 * Sends HTTP POST requests to one URL and returns the response body as text. The no-argument
 * sendRequest posts the pairs added with addParam as a UTF-8 url-encoded form. The two-argument
 * sendRequest uploads one file as a multipart request instead. Each call builds a new client,
 * stores the last body in contentString and returns it, or returns null after a logged failure.
 */
package com.privelin.cartes.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpPostRequest {

	/**
	 * Pairs stored as {name, value} in the order added. Only the form variant of sendRequest sends
	 * them, and they stay in place for later calls.
	 */
	private final ArrayList<String[]> 	params;
	private final String 				url;
	private DefaultHttpClient 			httpClient;
	private HttpPost 					httpPost;
	private ArrayList<NameValuePair> 	pairs;
	private InputStream 				content;
	private String 						contentString;
	
	
	public HttpPostRequest(String url) {
		this.params = new ArrayList<String[]>();
		this.url = url;
	}
	
	
	public String getUrl() {
		return url;
	}
	
	
	public void addParam(final String paramName, final String paramValue) {
		final String[] param = {paramName, paramValue};
		params.add(param);
	}
	
	
	/**
	 * Reads the stream as UTF-8, ends every line with "\n" and closes the stream. Failures are
	 * logged, and whatever was read so far is returned.
	 */
	private String convertStreamToString(InputStream is) {
	    final StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	    	Log.e("CONVERT STREAM TO STRING", "convertStreamToString", e);
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	        	Log.e("CONVERT STREAM TO STRING", "convertStreamToString2", e);
	        }
	    }
	    
	    return sb.toString();
	}
	
	
	public String sendRequest() {
		
		// The client gets empty default parameters, so no timeout is set for this variant.
		final HttpParams myParams = new BasicHttpParams();
		httpClient = new DefaultHttpClient(myParams);
		httpPost = new HttpPost(url);        
		contentString = null;
		// Declares the body as a url-encoded form to match the UrlEncodedFormEntity set below.
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		pairs = new ArrayList<NameValuePair>();
		Iterator<String[]> i = params.iterator();
		while (i.hasNext()) {
			String[] param = i.next();			
			try {
				// Decoding the UTF-8 bytes again gives back the same text for well-formed strings.
				// A pair whose conversion throws is logged and left out.
				pairs.add(new BasicNameValuePair(param[0], new String(param[1].getBytes("UTF-8"), "UTF-8")));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
        
        try {
			// UrlEncodedFormEntity percent-encodes the pairs as UTF-8, for example name=a b giving
			// "name=a+b".
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
	        HttpEntity entity = response.getEntity();
	        content = entity.getContent();
	        contentString = this.convertStreamToString(content);
		} catch (UnsupportedEncodingException uee) {
			Log.e("SERVER REQUEST", "sendRequest1", uee);
			
		} catch (IOException ioe) {
			Log.e("SERVER REQUEST", "sendRequest2", ioe);
			
		} catch (IllegalStateException ise) {
			Log.e("SERVER REQUEST", "sendRequest3", ise);
			
		}
       	
        // Null if this call read no body. Failures are only logged, so callers must check for
        // null.
        return contentString;
	}
	
	
	/**
	 * Uploads the file at imgPath as the only multipart part, named paramName. Parameters added
	 * with addParam are not included in this request.
	 */
	public String sendRequest(String paramName, String imgPath) {
        File file = null;
        
        httpClient = new DefaultHttpClient();
        HttpParams myParams = httpClient.getParams();
        HttpResponse resp = null;
        httpPost = new HttpPost(url);
        contentString = null;
        // Gives up on a response read that waits more than 60000 ms, which is 60 seconds.
        HttpConnectionParams.setSoTimeout(myParams, 60000);
        HttpEntity resEntity = null;
        file = new File(imgPath);
        
        // BROWSER_COMPATIBLE mode with a fixed boundary and a UTF-8 charset for the part headers.
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, 
        	"---boundary---", Charset.forName("UTF-8"));
        // The part is always labelled image/jpeg, whatever the file's real type.
        reqEntity.addPart(paramName, new FileBody(file, "image/jpeg"));

        try {
        	httpPost.setEntity(reqEntity);
        	resp = httpClient.execute(httpPost);
        	resEntity = resp.getEntity();
            
            
            // A response without an entity leaves contentString null.
            if (resEntity != null) {
                content = resEntity.getContent();
    	        contentString = this.convertStreamToString(content);
            }
            
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	
        } catch (IllegalStateException e) {
			e.printStackTrace();
        	
        } catch (IOException e) {
        	e.printStackTrace();
        	
        }
        return contentString;
	}

}
