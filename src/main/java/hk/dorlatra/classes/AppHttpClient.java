/*
 * Sends form-encoded POST requests to the web service and returns the reply body as one string,
 * through a single shared client. getThreadSafeClient builds that client once, with a thread-safe
 * connection manager. doPost puts the configured "wsUrl" property in front of a target path, adds
 * the user, student and language fields, and reads the reply. When the network is absent or any
 * step fails, doPost returns an empty string, so callers must treat "" as no data.
 */
package hk.dorlatra.classes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class AppHttpClient extends DefaultHttpClient {
	private static AppHttpClient httpClient;
	protected Config cfg;
	private Properties properties;

    /**
     * Leaves cfg and properties unset; getThreadSafeClient uses such an instance only to borrow
     * its default parameters and scheme registry.
     */
    public AppHttpClient() {
    }

    public AppHttpClient(ThreadSafeClientConnManager ccm, HttpParams params) {
        super(ccm, params);
        cfg = Config.getConfig();
        properties = cfg.getProperties();
    }

    public static AppHttpClient getThreadSafeClient() {
        if (httpClient == null){
            httpClient = new AppHttpClient();
            ClientConnectionManager mgr = httpClient.getConnectionManager();
            HttpParams params = httpClient.getParams();
            // The first instance is thrown away here. The stored client reuses its params and
            // schemes but pools connections with ThreadSafeClientConnManager, so several threads
            // can share it.
            httpClient = new AppHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
        }
        return httpClient;
    }

    public String doPost(String target, List<NameValuePair> nameValuePairs) {
    	String ret = "";
		if (!cfg.isNetworkAvailable()) {
	       	Log.i(toString(), "doPost check network ");
			return ret;
    	}
    	String postUrl = properties.getProperty("wsUrl") + target;
    	HttpPost httppost = new HttpPost(postUrl);
    	try {
    		Log.i(toString(), target+" start calling: "+postUrl);
    		// These fields are appended to the caller's own list, so the call changes that list
    		// and the list must be modifiable.
    		nameValuePairs.add(new BasicNameValuePair("userId", cfg.getUserMgr().getUserId()));
    		nameValuePairs.add(new BasicNameValuePair("studentId", cfg.getStudentMgr().getStudentId()));
    		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getDisplayLanguage()));
    		Log.i(toString(), "param "+nameValuePairs.toString());
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    		//Execute HTTP Post Request
    		HttpResponse response = this.execute(httppost);
    		HttpEntity resEntity = response.getEntity();
    		BufferedReader in = new BufferedReader(new InputStreamReader(resEntity.getContent()));
    		String sResult = "";
    		// readLine drops line breaks, so a reply of "a\nb" comes back as "ab". If reading
    		// fails midway, the lines read so far are still returned.
    		while ((sResult = in.readLine()) != null) {
    			ret += sResult;
    		}
    		in.close();
    		Log.i(toString(), target+" response: "+ret);
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.i(toString(), e.getMessage()+"  Exception found");
    	}
    	return ret;
    }
}
