/*
 * Fetches a URL body by HTTP GET on a background thread and passes it as a UTF-8 string to a
 * FetchCallback on the UI thread. onPreExecute can show a spinner dialog, doInBackground downloads
 * and sets resultCode, and onPostExecute dismisses the dialog and calls onError or onSuccess by
 * that code. onCancelled only dismisses the dialog, so neither callback runs after cancel.
 */
package tw.com.renberio.mebookv3;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tw.com.renberio.mebooksub.R;

public class UrlFetchTask extends AsyncTask<String, Integer,String> 
{
	/**
	 * 0 means success, 1 a malformed URL and 2 any other failure; onPostExecute only checks zero
	 * against nonzero.
	 */
	private int resultCode = 0;
	private ProgressDialog progressDialog;
	private FetchCallback callback;
	private Context context;
	private boolean showProgress = false;

	
	public interface FetchCallback
	{
		abstract void onError();
		abstract void onSuccess(String content);
	}
	
	public UrlFetchTask(Context context, boolean showProgress, FetchCallback callback)
	{
		this.context = context;
		this.callback = callback;
		this.showProgress = showProgress;
	}

	/**
	 * Reads 1024-char chunks until end of stream and decodes them as UTF-8 whatever the response
	 * headers say. The caller closes the stream.
	 */
	private String readStream(InputStream stream) throws IOException 
	{
		Reader reader = null;
		reader = new InputStreamReader(stream, "UTF-8");        
	    
	    char[] rawBuffer = new char[1024];
	    int readSize;
	    StringBuilder buffer = new StringBuilder();
	    
	    while ((readSize = reader.read(rawBuffer)) != -1) {
	        buffer.append(rawBuffer, 0, readSize);
	    }
	    
	    return buffer.toString();
	}	
	
	@Override
	protected String doInBackground(String... params) 
	{
		String urlString = params[0];
		InputStream is = null;
		String contentAsString = null;
		HttpURLConnection conn = null;

	    try {
	        URL url = new URL(urlString);
	        conn = (HttpURLConnection)url.openConnection();
	        // 10-second read and 15-second connect timeouts.
	        conn.setReadTimeout(10000 /* milliseconds */);
	        conn.setConnectTimeout(15000 /* milliseconds */);
	        conn.setRequestMethod("GET");
	        conn.setDoInput(true);

	        // Starts the query
	        conn.connect();
	        // The status code is not checked here; for an error status, getInputStream throws
	        // IOException, which lands in the catch below with code 2.
	        conn.getResponseCode();
	        is = conn.getInputStream();

	        // Convert the InputStream into a string
	        resultCode = 0;
	        contentAsString = readStream(is);	        

	    } catch (MalformedURLException e) {
	    	resultCode = 1;
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	resultCode = 2;
	    	e.printStackTrace();
	    } finally {
	    	if (conn != null)
	    		conn.disconnect();
	        
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	            	// A failed close also marks the fetch failed, even when content was already
	            	// read.
	            	resultCode = 2;
	            	e.printStackTrace();
	            }
	        }
	    }
		
		
		// null whenever the fetch failed.
		return contentAsString;
	}
	
	@Override
    protected void onCancelled(String result) 
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			
		}
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			
		}

		if (resultCode != 0) {
			if (callback != null)
				callback.onError();
		} else {
			if (callback != null)
				callback.onSuccess(result);
		}
	}

	@Override
	protected void onPreExecute() 
	{   
		if (showProgress == false) {
			progressDialog = null;
		} else {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.msg_please_wait));
			// Back dismisses only the dialog; the download keeps running and a callback still
			// fires.
			progressDialog.setCancelable(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setMax(100);
	        progressDialog.show();       
		}
    }
}
