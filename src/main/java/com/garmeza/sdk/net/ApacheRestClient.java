/*
 * Sends JSON-oriented POST, GET and DELETE requests through one static Apache HttpClient to a base
 * URL stored by setApiIntegrationUrl, appending each caller's path to it. All state is static and
 * shared by every thread and call: the base URL, the attempt count, the header map and the client
 * itself. Each request sets the stored headers, calls execute in a loop up to mMaxRetries times
 * while transport failures occur, and reads the body as UTF-8 lines joined without separators.
 * Failures and error statuses become ResponseException, with code -1 when no response arrived at
 * all.
 */
package com.garmeza.sdk.net;

import android.os.Build;
import android.util.Log;

import com.garmeza.sdk.utils.GarmezaGlobals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apache-based REST client.
 */
public class ApacheRestClient {

    /**
     * Stays empty until setApiIntegrationUrl stores a non-empty value, so requests made earlier
     * use the bare path. Every request URL is this string plus the caller's path with nothing
     * added between them, so a base without a trailing slash and a path without a leading slash
     * run together.
     */
    private static String apiIntegrationUrl="";
    
    /**
     * Port registered for the https scheme in getNewHttpClient; the http scheme uses 80.
     */
    public static final int SERVER_PORT=443;
    
    /**
     * Counts attempts, not extra retries: the default of 5 allows at most five execute calls per
     * request. Changed only through setMaxRetries, which does no range check.
     */
    private static int mMaxRetries = 5;
    /**
     * Headers are keyed by name, so each name holds only one value. They are static and are sent
     * with every request on all threads, so the map is a concurrent one.
     */
    private static Map<String, Header> headers = new ConcurrentHashMap<String, Header>(2);
    /**
     * Built once at class load and shared by all requests. If building it throws, getNewHttpClient
     * returns a plain default client without the settings it would otherwise apply.
     */
    private static DefaultHttpClient mHttpClient = getNewHttpClient();
    private static String TAG = ApacheRestClient.class.getName();
    
    /**
     * Make a POST request.
     * @param endUri Partial URI to post to (appended to integration URL)
     * @param params the parameters, expressed as a key-value map
     * @return The string response
     * @throws ResponseException in case of errors
     */
    public static Object doPost( String endUri, Map<String,Object> params ) throws ResponseException {
        // Stays empty when the server answers 204, which is returned without reading a body.
        String responseString = "";
        
        HttpPost httpPost = new HttpPost( apiIntegrationUrl + endUri );
        if (GarmezaGlobals.debugLevel > 0) {
        	Log.v(TAG, "RestClient: doPost: " + apiIntegrationUrl + endUri );
        }
        
        // Declared outside both try blocks so the outer finally can close it on every exit path,
        // including thrown exceptions.
        BufferedReader rd = null;
        
        try {
        try {
        	// With null params the POST goes out with no body but still carries the JSON
        	// Content-type header.
        	if( params != null ) {
                JSONObject holder = getJsonObjectFromMap(params);

                // The explicit UTF-8 charset makes non-ASCII values encode the same on every
                // device; the UnsupportedEncodingException it declares is caught below.
                StringEntity se = new StringEntity(holder.toString(), "UTF-8");
                
                if (GarmezaGlobals.debugLevel > 0) {
                	Log.v(TAG, "RestClient: doPost: params: " + holder.toString() );
                }
                
                httpPost.setEntity(se);
            }
        	
        
            // setHeader replaces any header of the same name, and the loop over stored headers
            // runs after these three, so a stored header named Accept, Content-type or User-Agent
            // overrides these defaults.
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json"); 
            // Five space-separated values: four device build fields, then a fixed product token.
            httpPost.setHeader("User-Agent", String.format( "%s %s %s %s %s",
            		Build.MANUFACTURER,
            		Build.MODEL,
            		Build.PRODUCT,
            		Build.CPU_ABI,
            		"Garmeza"));
            
            // Only doPost sets the three defaults above; doGet and doDelete send just the stored
            // headers.
            for (Header h : headers.values()) {
                httpPost.setHeader(h);
                if (GarmezaGlobals.debugLevel > 0) {
                	Log.v(TAG, "RestClient: doPost: header: " + h.getName() );
                }
            }
            
            HttpResponse response = null;
            int trial=0;
            Exception responseException = null;
            	// A server error status does not cause a retry, because execute still returns a
            	// response. Only transport failures caught below are retried, but not a read timeout:
            	// the server may already have taken the POST. If mMaxRetries is zero or less, no
            	// attempt is made and the null-response branch throws with a null cause.
            	while (trial < mMaxRetries && response == null) {
	                try {
	                	if (GarmezaGlobals.debugLevel > 0) {
	                		Log.v(TAG,"HTTP request #" + (trial+1) + " : " + apiIntegrationUrl );
	                	}
	                    response = mHttpClient.execute(httpPost);
	                } catch (HttpResponseException httpe) {
	                	responseException = httpe;
	                	response = null;
	                } catch (SocketTimeoutException ste) {
	                	responseException = ste;
	                	break;
	                } catch (IOException ioe) {
	                	responseException = ioe;
	                	response = null;
	                } finally {
	                	++trial;
	                }
	            }
            	
            	// The cause is the exception from the last failed attempt, and earlier ones are
            	// dropped. Code -1 tells callers that no HTTP status was received.
            	if (response == null) {
	            	ResponseException re = new ResponseException(responseException);
					re.code = -1;
					throw re;
	            }
            	
                int statusCode = response.getStatusLine().getStatusCode();
                if (GarmezaGlobals.debugLevel > 0) {
                	Log.v(TAG,"HTTP response status code:" + statusCode );
                }
                
                // Returns the empty string before touching the entity, since a 204 carries no
                // body.
                if (statusCode==HttpStatus.SC_NO_CONTENT) {
					return responseString;
				}
				
                InputStream ips  = response.getEntity().getContent();

                // Assigned to the outer variable so the finally block closes the stream even if
                // reading or the status check throws.
                rd = new BufferedReader(new InputStreamReader(ips, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined with no separator, so a body of "a\nb\n\nc" yields "abc".
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                responseString = sb.toString();
                
                if (GarmezaGlobals.debugLevel > 1) {
                	Log.v(TAG,"HTTP response:" + responseString );
                }
                
				// Any status other than 200 is an error here, including 201 and 3xx. Because the
				// body is read first, a 201 answer with body B becomes ResponseException(201, B).
				if (statusCode!=HttpStatus.SC_OK) {          
					throw new ResponseException(statusCode, responseString);
				}

            } catch (JSONException e) {
            	if (GarmezaGlobals.debugLevel > 1) {
            		Log.v(TAG,"JSONException:" + e.toString() );
            	}
            	Log.e(TAG,e.toString());
				throw new ResponseException(e);
			} catch (UnsupportedEncodingException e) {
				if (GarmezaGlobals.debugLevel > 1) {
            		Log.v(TAG,"UnsupportedEncodingException:" + e.toString() );
            	}
				Log.e(TAG,e.toString());
				throw new ResponseException(e);
			} catch (IOException e) {
				if (GarmezaGlobals.debugLevel > 1) {
            		Log.v(TAG,"IOException:" + e.toString() );
            	}
				Log.e(TAG,e.toString());
				throw new ResponseException(e);
			}
        } finally {
        	// Errors from close are ignored so they cannot replace the result or the exception
        	// already on its way out.
        	if( rd != null ) try { rd.close(); } catch(Exception e) { }
        }
        
        // Reached only when the status was 200.
        return responseString;   
    }

	/**
	 * Builds a new JSONObject from a shallow walk over the map, converting only top-level
	 * Collection and Map values explicitly. Nested values are converted by the JSONArray and
	 * JSONObject constructors.
	 */
	private static JSONObject getJsonObjectFromMap(Map<String, Object> params)
			throws JSONException {
		// Keys are added in the map's own iteration order.
		Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
		
		//iterate over the hashmap then convert it to Json object
		JSONObject holder = new JSONObject();
		
		while(iter.hasNext()){
		    Map.Entry<String, Object> pairs = iter.next();
		    
		    // Collections become JSON arrays and maps JSON objects. All other values are passed to
		    // JSONObject.put unchanged.
		    if(pairs.getValue() instanceof Collection){ //collections become JSON arrays
		    	holder.put(pairs.getKey(), new JSONArray((Collection)pairs.getValue()));
		    }else if(pairs.getValue() instanceof Map){ //maps become JSON objects
		    	holder.put(pairs.getKey(), new JSONObject((Map)pairs.getValue()));
		    }else{
		    	// JSONObject.put removes the key when the value is null, so such entries are left
		    	// out of the body.
		    	holder.put(pairs.getKey(), pairs.getValue());
		    }
		}
		return holder;
	}

    /**
     * Execute a GET request.
     * @param uri Partial URI (appended to integration URL)
     * @return The string response
     * @throws ResponseException in case of errors
     */
    public static String doGet( String uri ) throws ResponseException {
        BufferedReader rd = null;
        
        try {
            // Unlike doPost, the request is built inside the try, so the finally block also runs
            // if building it throws.
            HttpGet httpGet = new HttpGet(apiIntegrationUrl + uri);
            if (GarmezaGlobals.debugLevel > 0) {
            	Log.v(TAG, "RestClient: doGet: " + apiIntegrationUrl + uri );
            }
            for (Header h : headers.values()) {
            	if (GarmezaGlobals.debugLevel > 0) {
            		Log.v(TAG, "RestClient: doGet: header: " + h.getName());
            	}
                
                httpGet.setHeader(h);              
            }
            HttpResponse response = null;
            int trial=0;
            Exception responseException = null;
            try {
            	// SocketTimeoutException is an IOException, so here a read timeout is retried like
            	// any other transport failure, unlike in doPost.
            	while (trial < mMaxRetries && response == null) {
            		try {
	                	if (GarmezaGlobals.debugLevel > 0) {
	                		Log.v(TAG,"HTTP request #" + (trial+1) + " : " + apiIntegrationUrl );
	                	}
	                    response = mHttpClient.execute(httpGet);
	                } catch (HttpResponseException httpe) {
	                	responseException = httpe;
	                	response = null;
	                } catch (IOException ioe) {
	                	responseException = ioe;
	                	response = null;
	                } finally {
	                	++trial;
	                }
            	}
            	
            	// Same outcome as in doPost: the last caught exception becomes the cause, and code
            	// -1 marks that no status arrived.
            	if (response == null) {
		            ResponseException re = new ResponseException(responseException);
					re.code = -1;
					throw re;
		        }
	            
	            // An error status (400 and up) is thrown together with the body.
	            int statusCode = response.getStatusLine().getStatusCode();
	            InputStream ips  =  response.getEntity().getContent();

	            rd = new BufferedReader(new InputStreamReader(ips, "UTF-8"));
	            
	            StringBuilder sb = new StringBuilder();
	            String line;
	            // Lines are joined with no separator.
	            while ((line = rd.readLine()) != null) 
	            	sb.append(line);
	            
	            String responseString = sb.toString();
	            // Any status below 400 is treated as success, so a 201 or 304 returns its body,
	            // whereas doPost accepts only 200.
	            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
	            	throw new ResponseException(statusCode, responseString);
	            }
	            
	            return responseString;
	
	        } catch (UnsupportedEncodingException cpe) {
	        	Log.e(TAG,cpe.toString());
				throw new ResponseException(cpe);
			} catch (ClientProtocolException cpe) {
				Log.e(TAG,cpe.toString());
				throw new ResponseException(cpe);
			} catch (IOException e) {
				Log.e(TAG,e.toString());
				throw new ResponseException(e);
			}
        } finally {
        	// Closes the reader only if a body was opened; close errors are swallowed.
        	if( rd != null ) try { rd.close(); } catch(Exception e) { }
        }
    }
    
    /**
     * Execute a DELETE request.
     * @param uri Partial URI (appended to integration URL)
     * @return The string response
     * @throws ResponseException in case of errors
     */
    public static String doDelete( String uri ) throws ResponseException {
        BufferedReader rd = null;

        try {
        	HttpDelete httpDelete = new HttpDelete(apiIntegrationUrl + uri);
            if (GarmezaGlobals.debugLevel > 0) {
            	Log.v(TAG, "RestClient: doDelete: " + apiIntegrationUrl + uri );
            }
            for (Header h : headers.values()) {
            	if (GarmezaGlobals.debugLevel > 0) {
            		Log.v(TAG, "RestClient: doDelete: header: " + h.getName());
            	}
                
                httpDelete.setHeader(h);              
            }
            HttpResponse response = null;
            int trial=0;
            Exception responseException = null;
            try {
            	// As in doGet, read timeouts are retried, so the DELETE can be sent again after
            	// the server may already have received it.
            	while (trial < mMaxRetries && response == null) {
            		try {
	                	if (GarmezaGlobals.debugLevel > 0) {
	                		Log.v(TAG,"HTTP request #" + (trial+1) + " : " + apiIntegrationUrl );
	                	}
	                    response = mHttpClient.execute(httpDelete);
	                } catch (HttpResponseException httpe) {
	                	responseException = httpe;
	                	response = null;
	                } catch (IOException ioe) {
	                	responseException = ioe;
	                	response = null;
	                } finally {
	                	++trial;
	                }
            	}
            	
            	if (response == null) {
		            ResponseException re = new ResponseException(responseException);
					re.code = -1;
					throw re;
		        }
	            
	            int statusCode = response.getStatusLine().getStatusCode();
	            if (GarmezaGlobals.debugLevel > 0) {
	                Log.v(TAG,"HTTP response status code:" + statusCode );
	            }
	            
	            // No body is expected with 204, so the empty string is returned at once.
	            if (statusCode==HttpStatus.SC_NO_CONTENT) {
					return "";
				}
				
	            HttpEntity entity = response.getEntity();
	            // A missing entity returns the empty string whatever the status, so a 404 without
	            // a body ends as "" rather than an exception.
	            if (entity == null) {
	                Log.v(TAG,"HTTP response invalid entity in response");
	                return "";
	            }
	            
	            InputStream ips  =  entity.getContent();
	            // Same rule for an entity without a stream: the call returns "" without checking
	            // the status.
	            if (ips == null) {
	                Log.v(TAG,"HTTP response invalid content in response entity");
	                return "";
	            }
	            rd = new BufferedReader(new InputStreamReader(ips, "UTF-8"));
	            
	            StringBuilder sb = new StringBuilder();
	            String line;
	            // Lines are joined with no separator. An error status (400 and up) is thrown
	            // together with the body.
	            while ((line = rd.readLine()) != null) 
	            	sb.append(line);
	            
	            String responseString = sb.toString();
	            // The body is read before this check so the exception carries it; statuses below
	            // 400 return the body as success.
	            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
	            	throw new ResponseException(statusCode, responseString);
	            }
	            
	            return responseString;
	
	        } catch (UnsupportedEncodingException cpe) {
	        	Log.e(TAG,cpe.toString());
				throw new ResponseException(cpe);
			} catch (ClientProtocolException cpe) {
				Log.e(TAG,cpe.toString());
				throw new ResponseException(cpe);
			} catch (IOException e) {
				Log.e(TAG,e.toString());
				throw new ResponseException(e);
			}
        } finally {
        	if( rd != null ) try { rd.close(); } catch(Exception e) { }
        }
    }
    
    /**
     * Adds a new header to the REST client. A header with an existing
     * name replaces the previous one.
     * 
     * @param headerName header name
     * @param headerValue header value
     */
    public static void addHeader( String headerName, String headerValue ) {
        // Applies to every request started afterwards on any thread. The map accepts no null keys,
        // so a null name fails instead of being stored.
        headers.put( headerName, new BasicHeader(headerName, headerValue));
    }
    
    public static void clearSessionToken() {
        // Removes the session token header by its fixed name so later requests go out without it;
        // nothing happens if it was never added.
        headers.remove("X-Garmeza-User-Session-Token");
    }
    
    /**
     * Returns a header.
     * 
     * @param headerName header name
     * @return header
     */
    public static Header getHeader( String headerName ) {
        // ConcurrentHashMap.get throws on a null key, so null is answered here instead.
        if( headerName == null )
            return null;
                
        return headers.get(headerName);
    }
    
    /**
     * Configures HTTP/1.1, a UTF-8 content charset, 5000 ms connect and read timeouts, and http
     * and https schemes, with browser-compatible hostname checking for https.
     */
    private static DefaultHttpClient getNewHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            
            
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
            int timeoutSocket = 5000;
            // The socket read timeout; reaching it raises the SocketTimeoutException that doPost
            // does not retry.
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, SERVER_PORT));

            // The thread-safe manager lets the one static client serve concurrent requests from
            // several threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any failure above yields a client with library defaults, so the timeouts and scheme
            // setup are lost without any log entry.
            return new DefaultHttpClient();
        }
    }
    
    public static void setTimeout(int connectionTimeout) {
    	if (GarmezaGlobals.debugLevel > 0) {
    		Log.v(TAG, "Set timeout: " + (connectionTimeout/1000) + "s" );
    	}
    	
    	// Changes the shared client's parameters in place, affecting later requests on all
    	// threads. Only the connect timeout changes; the read timeout set at startup stays. The
    	// log uses integer division, so 2500 ms is logged as "2s".
    	HttpParams httpParams = mHttpClient.getParams();
    	
    	HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);

    }
    
    public static void setMaxRetries(int maxRetries) {
 		// No range check: for example 3 allows at most three execute calls per request, while 0 or
 		// less makes every request fail at once with code -1 and a null cause.
 		mMaxRetries = maxRetries;
 	}
    
    public static void setApiIntegrationUrl(String apiIntegrationUrl) {
    	// A null or empty URL is rejected with an error log, and the previously stored URL stays
    	// in effect.
    	if (apiIntegrationUrl==null || apiIntegrationUrl.length() == 0) {
    		Log.e(TAG, "RestClient : setApiIntegrationUrl ERROR: apiIntegrationUrl is invalid!");
    	} else {
    		ApacheRestClient.apiIntegrationUrl = apiIntegrationUrl;
    	}
 	}
    
}
