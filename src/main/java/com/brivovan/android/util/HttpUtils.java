package com.brivovan.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpUtils {
	
	private static final String TAG = "UTILS_HTTP";
	
	/**
	 * constant for POST method
	 */
	public static final String POST = "POST";
	
	/**
	 * constant for GET method
	 */
	public static final String GET = "GET";
	
	/**
	 * constant for PUT method
	 */
	public static final String PUT = "PUT";
	
	/**
	 * constant for cookie
	 */
	public static final String COOKIE = "COOKIE";
	
	/**
	 * system property with the base (scheme, host and port) that every https server URL is sent
	 * to; unset, URLs stay as written
	 */
	public static final String SERVER_PROPERTY = "brivovan.server";
	
	
	/**
	 * the HttpURLConnection object for this http request
	 */
	private HttpURLConnection connection;
	
	/**
	 * the charset of the request
	 */
	private String charset;
	
	/**
	 * the params for the request
	 * has key for the method and the method value is a map of params for that method, e.g.
	 * GET:{}, POST:{}, COOKIE:{}
	 */
	private HashMap<String, HashMap<String, String>> params;
	
	
	/**
	 * valid http request methods
	 */
	public final static String[] validMethods = { GET, POST, PUT };

	
	/**
	 * constructor for a new HttpRequest object
	 */
	protected HttpUtils() {
		// Used for both the Accept-Charset header and URL-encoding the params.
		charset = "UTF-8";
		
		params = new HashMap<String, HashMap<String,String>>();
		params.put(GET, new HashMap<String, String>());
		params.put(POST, new HashMap<String, String>());
		params.put(COOKIE, new HashMap<String, String>());
		
	}
	
	/**
	 * Replaces the param maps with empty ones, which clears all params set so far.
	 */
	public void setDefaultParams(){
		params.put(GET, new HashMap<String, String>());
		params.put(POST, new HashMap<String, String>());
		params.put(COOKIE, new HashMap<String, String>());
	}
	
	
	/**
	 * adds a post parameters
	 * @param key the key of the param
	 * @param value the value of the param
	 */
	public void addPostParam(String key, String value) {
		addParam(POST, key, value);
	}
	
	/**
	 * adds a get parameters
	 * @param key the key of the param
	 * @param value the value of the param
	 */
	public void addGetParam(String key, String value) {
		addParam(GET, key, value);
	}
	
	/**
	 * adds a cookie parameter
	 * @param key the key of the param
	 * @param value the value of the param
	 */
	public void addCookieParam(String key, String value) {
		addParam(COOKIE, key, value);
	}
	
	/**
	 * adds a parameter to the request
	 * @param method the method (GET, POST or COOKIE)
	 * @param key the key of the param
	 * @param value the value of the param
	 */
	public void addParam(String method, String key, String value) {
		// Only GET, POST and COOKIE have maps; any other method, PUT included, throws
		// NullPointerException here.
		params.get(method).put(key, value);
	}
	
	/**
	 * maps the scheme and host of an https url to the base that SERVER_PROPERTY names
	 * @param url a server url as the code names it
	 * @return the url on the configured server, or url itself when no server is configured or
	 *         the url is not https
	 */
	public static String toServer(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		return Utils.isEmpty(server) ? url : url.replaceFirst("^https://[^/]+", server);
	}
	
	/**
	 * executes a get request for the specified url
	 * @param url the url to request
	 * @return the request response as string
	 * @throws IOException exception thrown if something is wrong with the request
	 */
	public String doGet(String url) throws IOException {
		return doRequest(url, GET);
	}
	
	/**
	 * executes a post request for the specified url
	 * @param url the url to request
	 * @return the request response as string
	 * @throws IOException exception thrown if something is wrong with the request
	 */
	public String doPost(String url) throws IOException {
		return doRequest(url, POST);
	}
	
	/**
	 * executes a get request for the specified url
	 * @param url the url to request
	 * @return the request response as string
	 * @throws IOException exception thrown if something is wrong with the request
	 */
	public String doRequest(String url) throws IOException {
		return doRequest(url, GET);
	}
	
	public void init(String url, String method) throws IOException{
		try {
			zLog.i(TAG, "<" + method + "> " + url);
			// GET params are always added after "?", even for POST, and even when there are none,
			// which leaves "url?".
			connection = (HttpURLConnection) new URL(toServer(url) + "?" +  buildParams(GET)).openConnection();
			connection.setRequestMethod(method);
			connection.addRequestProperty("Accept-Charset", this.charset);
			
			// Cookies are joined with "; " rather than "&", as the Cookie header expects.
			if(!params.get(COOKIE).isEmpty()) {
				connection.setRequestProperty("Cookie", buildParams(COOKIE));
			}
			
			if(method.compareTo(POST) == 0) {
				connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=" + this.charset);
				connection.setDoOutput(true);
				String post = buildParams(POST);
				
				// The body must be written before the response code is read, since reading the
				// response sends the request.
				OutputStreamWriter sender = new OutputStreamWriter(this.connection.getOutputStream());
				sender.write(post);
				sender.flush();
				sender.close();
			}	
			zLog.d(TAG, "init complete");
		}
		
		catch(MalformedURLException e) {
			// Rethrown, so doRequest never reads a connection that this url did not open.
			zLog.e(TAG, "Malformed url: " + url);
			throw e;
		}
		
	}
	/**
	 * executes a request for the specified url
	 * @param url the url to request
	 * @param method the http method (see static GET/POST/PUT)
	 * @return the request response
	 * @throws IOException exception thrown if something is wrong with the request
	 */
	public String doRequest(String url, String method) throws IOException {
		zLog.d(TAG, "REQUEST: " + url + " <" + method + ">");
		String response = "";
		
		init(url, method);
	
		try {
			// on successful code response
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) { //all is fine, proceed to read response
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while((line = reader.readLine()) != null) {
					// readLine removes line breaks, so a response with several lines comes back as
					// one line.
					response += line;
				}
				reader.close();
				zLog.d(TAG, "RESPONSE: " + response);
			} else {
				zLog.e(TAG, "RESPONSE CODE: " + Integer.toString(connection.getResponseCode()));
				throw new IOException("Request failed with error code " + connection.getResponseCode());
			}
		} finally {
			connection.disconnect();
		}
	
		
		return response;
	}


	/**
	 * composes the request params string from the object's params var
	 * the params are url-encoded
	 * @param method the http method we are building for
	 * @return the param string formatted as key=value&key=value and so on
	 */
	private String buildParams(String method) {
		ArrayList<String> kv_pairs = new ArrayList<String>();
		if(!params.get(method).isEmpty()) {
			HashMap<String, String> _params = params.get(method);
			Iterator<?> i = _params.entrySet().iterator();
			while(i.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String,String> pairs = (Map.Entry<String, String>)i.next();
				try {
					// Keys and values are URL-encoded with the charset; a pair that fails to
					// encode is left out.
					kv_pairs.add(URLEncoder.encode(pairs.getKey().toString(), this.charset) + "=" + URLEncoder.encode(pairs.getValue().toString(), this.charset));
				} catch (UnsupportedEncodingException e) {
					zLog.e(TAG, "Could not build params. Invalid encoding: " + this.charset);
				}

			}
		}
		// With no params this returns an empty string.
		String ret = ArrayUtils.implode(kv_pairs, (method.equals(HttpUtils.COOKIE)) ? "; " : "&");
		zLog.i(TAG, method + ": " + ret);
		return ret;
	}

	/**
	 * checks if a given http method is allowed in this implementation
	 * @param method the http method to check
	 * @return true if the method is allowed, false if not
	 */
	public static boolean methodExists(String method) {
		// PUT is listed as valid and init sends it as the method, but addParam has no PUT map.
		return (Arrays.asList(validMethods).contains(method));
	}
	
	/**
	 * gets a bitmap object from the specified url
	 * @param bitmapUrl the url to get the image from
	 * @return the loaded bitmap image, null if any problems occured
	 */
	public static Bitmap getImage(String bitmapUrl) {
		 URL url;
		try {

			url = new URL(bitmapUrl);
			try {
				// Any failure, including a non-image response, gives null; decodeStream also
				// returns null for data it cannot decode.
				InputStream in = url.openConnection().getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	  	return null;
	}

}
