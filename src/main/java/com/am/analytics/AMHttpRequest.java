/*
 * Base for one-shot HTTP calls with delayed retries. A subclass implements request() to call
 * sendGet or sendPost; when the device reports no connection, request() is scheduled again on a
 * Timer, and otherwise the call runs on an AsyncTask. Requester reads the body of a 200 answer and
 * passes it to onSuccess, and any other status or exception goes to onError. Both callbacks run on
 * the AsyncTask's background thread. A subclass can call retry() from onError, and currentAttempt,
 * kept per instance, caps those retries before onRetryAttemptsFinished is called.
 */
package com.am.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.am.adlib.Connectivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AMHttpRequest {
	
	public final static int CON_TIMEOUT_IN_MILLISECONDS = 30000;
	public final static int SO_TIMEOUT_IN_MILLISECONDS = 30000;
	/**
	 * Used when no delay is given and in place of a delay of 0, both for the no-connection wait
	 * and for retries.
	 */
	public final static int DEFAULT_DELAY_IN_MILLISECONDS = 60000;
	public final static int MAX_RETRY_ATTEMPT_COUNT = 3;
	
	protected Context context;
	protected String url;
	
	/**
	 * Starts at 1, each retry raises it, and it is never reset. Example: errors on sends 1, 2 and
	 * 3 raise it to 4 and schedule again; the fourth error finds 4 > 3 and calls
	 * onRetryAttemptsFinished, so there are four sends in all.
	 */
	private int currentAttempt;
	
	public AMHttpRequest(Context context, String url) {
		this.context = context;
		this.url = url;
		currentAttempt = 1;
	}
	
	/**
	 * Called by the subclass to start, and again by the timer for each wait or retry, so each call
	 * must rebuild and resend the same request.
	 */
	protected abstract void request();
	
	protected void sendGet() {
		sendGet(DEFAULT_DELAY_IN_MILLISECONDS);
	}
	
	protected void sendGet(int delay) {
		if (delay == 0) {
			delay = DEFAULT_DELAY_IN_MILLISECONDS;
		}
		// The connectivity check is skipped when context is null. An offline wait calls request()
		// again without using up an attempt, so it repeats for as long as the device stays
		// offline.
		if (context != null && !Connectivity.isConnected(context)) {
			AMLog.w("NO INTERNET CONNECTION.");
			startTimer(delay);
		} else if (url == null) {
			AMLog.e("Couldn't send GET request. url null.");
		} else {
			HttpGet httpGet = new HttpGet(url);		
			new Requester().execute(httpGet);
		}
	}
	
	/**
	 * These overloads fill in an empty body, an empty header map or the default delay, and all end
	 * in the three-argument form.
	 */
	protected void sendPost() {
		Map<String, String> header = new HashMap<String, String>();
		sendPost("", header, DEFAULT_DELAY_IN_MILLISECONDS);
	}
	
	protected void sendPost(int delay) {
		Map<String, String> header = new HashMap<String, String>();
		sendPost("", header, delay);
	}
	
	protected void sendPost(Map<String, String> header) {
		sendPost("", header, DEFAULT_DELAY_IN_MILLISECONDS);
	}
	
	protected void sendPost(String data) {
		Map<String, String> header = new HashMap<String, String>();
		sendPost(data, header, DEFAULT_DELAY_IN_MILLISECONDS);
	}
	
	protected void sendPost(String data, int delay) {
		Map<String, String> header = new HashMap<String, String>();
		sendPost(data, header, delay);
	}
	
	protected void sendPost(String data, Map<String, String> header) {
		sendPost(data, header, DEFAULT_DELAY_IN_MILLISECONDS);
	}
	
	protected void sendPost(String data, Map<String, String> header, int delay) {
		if (delay == 0) {
			delay = DEFAULT_DELAY_IN_MILLISECONDS;
		}
		if (context != null && !Connectivity.isConnected(context)) {
			AMLog.w("NO INTERNET CONNECTION.");
			startTimer(delay);
		} else if (url == null) {
			AMLog.e("Couldn't send POST request. url null.");
		} else {
			HttpPost httpPost = new HttpPost(url);
			// Null data or headers stop the send with a log line and no callback.
			if (data == null) {
				AMLog.e("Couldn't send POST request. data null.");
			} else if (header == null) {
				AMLog.e("Couldn't send POST request. headers null.");
			} else {
				// If the body can't be wrapped, the error is logged and the POST still goes out
				// without a body.
				try {
					StringEntity stringEntity = new StringEntity (data);
					httpPost.setEntity(stringEntity);
				} catch (Exception e) {
					AMLog.e("Exception occurred while create StringEntity of POST request.", e);
				}
				
				Set<Entry<String, String>> entrySet = header.entrySet();
				for (Iterator<Entry<String, String>> i = entrySet.iterator(); i.hasNext();) {
					Entry<String, String> entry = i.next();
					httpPost.setHeader(entry.getKey(), entry.getValue());
				}
				new Requester().execute(httpPost);
			}
		}
	}
	
	protected abstract void onSuccess(String response);
	protected abstract void onError(Exception error);
	protected abstract void onRetryAttemptsFinished();
	
	protected void retry() {
		checkAttempts(DEFAULT_DELAY_IN_MILLISECONDS);
	}
	
	protected void retry(int delay) {
		checkAttempts(delay);
	}
	
	protected int getCurrentAttempt() {
		return currentAttempt;
	}
	
	/**
	 * Schedules request() after the delay while attempts remain; otherwise onRetryAttemptsFinished
	 * is called at once, on the caller's thread.
	 */
	private void checkAttempts(int delay) {
		if (currentAttempt <= MAX_RETRY_ATTEMPT_COUNT) {
			currentAttempt++;
			startTimer(delay);
		} else {
			onRetryAttemptsFinished();
		}
	}
	
	private void startTimer(int delay) {
		// Each call creates a new Timer with its own thread, and request() runs on that thread,
		// not the caller's; the timer runs this one attempt, and its thread then ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				request();
			}
		}, delay);
	}
	
	
	/**
	 * A new Requester is made for each send, since an AsyncTask can be executed only once.
	 */
	private class Requester extends AsyncTask<HttpUriRequest, Void, Void> {
		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(HttpUriRequest... httpMethod) {
			InputStream is = null;
			BufferedReader bReader = null;
			StringBuilder response = new StringBuilder();
			Exception exception = null;
			boolean error = false;
			DefaultHttpClient httpClient = null;
			
			try {
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, CON_TIMEOUT_IN_MILLISECONDS);
				HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT_IN_MILLISECONDS);
				httpClient = new DefaultHttpClient(httpParameters);

				HttpResponse httpResponse = httpClient.execute(httpMethod[0]);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any code but 200 becomes an exception, so it reaches onError the same way a
				// network failure does.
				if (statusCode == 200) {
					HttpEntity httpEntity = httpResponse.getEntity();
					is = httpEntity.getContent();
					bReader = new BufferedReader(new InputStreamReader(is));
					String line;
					// readLine drops line breaks, so a multi-line body reaches onSuccess joined
					// into one string.
					while ( (line = bReader.readLine()) != null ) {
						response.append(line);
					}
				} else {
					throw new Exception("Status code: "+statusCode);
				}
			} catch (Exception e) {
				error = true;
				exception = e;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						AMLog.e("Couldn't close InputStream", e);
					}					
				}
				if (bReader != null) {
					try {
						bReader.close();
					} catch (Exception e) {
						AMLog.e("Couldn't close BufferedReader", e);
					}
				}
				if (httpClient != null) {
					// Closes the connection, also when a non-200 answer left its body unread.
					httpClient.getConnectionManager().shutdown();
				}
			}
			// The callbacks are made only after the finally block has closed the streams and the
			// client.
			if (error) {
				onError(exception);
			} else {
				onSuccess(response.toString());
			}
			
			return null;
		}
	}
	
}
