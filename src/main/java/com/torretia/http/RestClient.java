/*
 * Extends the async HTTP client so that each get and post overload shown here resolves its path
 * against a base URL and carries three app-identifying parameters. Each override passes its params
 * through addParameters, which creates a set when none is given, then calls the matching
 * superclass method with the absolute URL. A non-empty custom base URL wins over the default. The
 * default is static, so setting it through any one client changes it for all of them.
 */
package com.torretia.http;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;

public class RestClient extends AsyncHttpClient {

	private static String DEFAULT_BASE_URL = "";
	
	private String mCustomBaseUrl = "";
	/**
	 * Source of the version, package name and density added to every request.
	 */
	private ContextWrapper mContextWrapper;
	private ContentResolver mContentResolver;
	
	public RestClient(final ContextWrapper contextWrapper, final ContentResolver contentResolver) {
		mContextWrapper = contextWrapper;
		mContentResolver = contentResolver;		
	}
	
	public void setDefaultBaseUrl(final String defaultBaseUrl) {
		DEFAULT_BASE_URL = defaultBaseUrl;
	}

	public void setCustomBaseUrl(final String customBaseUrl) {
		mCustomBaseUrl = customBaseUrl;
	}

	/**
	 * Plain concatenation with no slash added: a base of 'B/' and a relative path of 'x' give
	 * 'B/x', so one of the two must supply the separator.
	 */
	private String getAbsoluteUrl(final String relativeUrl) {
	    return (mCustomBaseUrl.length() > 0 ? mCustomBaseUrl : DEFAULT_BASE_URL) + relativeUrl;
	}
	
	/**
	 * Adds the values to the caller's own RequestParams, not a copy, so a caller that reuses the
	 * set sees them too; a null set is replaced by a new one.
	 */
	private RequestParams addParameters(final RequestParams requestParams) {
		RequestParams params = requestParams;
		if (params == null) {
		    params = new RequestParams(); 
		}
		
		// Ajout des paramètres systèmes.
		params.put("f_application_version", Utils.getApplicationVersion(mContextWrapper));
		params.put("f_ecran_echelle", String.valueOf(Utils.getDensity(mContextWrapper)));
		// Package name with a '.android' suffix, so 'a.b' is sent as 'a.b.android'.
		params.put("f_application_identifiant", Utils.getApplicationPackageName(mContextWrapper) +  ".android");
		
		return params;
	}
	
	@Override
	public RequestHandle get(String url, ResponseHandlerInterface responseHandler) {
		RequestParams params = addParameters(null);
		return super.get(getAbsoluteUrl(url), params, responseHandler);
	}

    @Override
    public RequestHandle get(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        params = addParameters(params);
        return super.get(getAbsoluteUrl(url), params, responseHandler);
    }

	@Override
	public RequestHandle get(Context context, String url, Header[] headers, RequestParams params, ResponseHandlerInterface responseHandler) {
		params = addParameters(params);
		return super.get(context, getAbsoluteUrl(url), headers, params, responseHandler);
	}

	@Override
	public RequestHandle post(String url, ResponseHandlerInterface responseHandler) {
		RequestParams params = addParameters(null);
		// Passes a null context to the superclass, as the other single-path post overload does.
		return super.post(null, getAbsoluteUrl(url), params, responseHandler);
	}
	
    @Override
    public RequestHandle post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        params = addParameters(params);
        return super.post(null, getAbsoluteUrl(url), params, responseHandler);
    }
    
	@Override
	public RequestHandle post(Context context, String url, Header[] headers, RequestParams params, String contentType, ResponseHandlerInterface responseHandler) {
	    params = addParameters(params);
		return super.post(context, getAbsoluteUrl(url), headers, params, contentType, responseHandler);
	}
}
