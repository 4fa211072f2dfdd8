/*
 * A base activity for the app's screens. onCreate first initialises the shared Config with this
 * activity and copies its properties and settings. It then turns on the action bar's up arrow, and
 * a tap on it closes the screen. Subclasses get helpers for a progress dialog, a placeholder list
 * row, hiding the keyboard, checking the network, setting up a WebView and switching the UI
 * language. The dialog is shared with toastHandler, which dismisses it before showing a toast.
 */
package hk.dorlatra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class SchoolAppAty extends AppCompatActivity {
	protected SharedPreferences settings;
	protected ProgressDialog proDialog;
	protected ActionBar actionBar;
	protected Bundle extras;
	protected Properties properties;
	protected Config cfg;
	
	Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			closeProgressDialog();
			// The "msg" value is a string resource id, not text; it uses the makeText overload
			// that takes an int resource.
			Toast toast = Toast.makeText(SchoolAppAty.this, msg.getData().getInt("msg"), Toast.LENGTH_LONG);
			toast.show();
		}
	};

	// Initialize/loading in the Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Config is initialised with this activity before its properties and settings are read,
		// and before super.onCreate runs.
		cfg = Config.getConfig();
		cfg.init(this);
    	properties = cfg.getProperties();
    	settings = cfg.getSettings();
		
        super.onCreate(savedInstanceState);
        
        // This assumes the theme supplies an action bar; getSupportActionBar returns null
        // otherwise, and the next line would throw.
        actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Calling this is harmless when no dialog was ever shown, because proDialog is then null.
     */
    public void closeProgressDialog() {
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}

    /**
     * Returns a single placeholder row with "icon", "content", "ItemTitle", "ItemDate" and "id"
     * keys. Both text keys hold the noRecord string and the id is "0".
     */
    public ArrayList getDummyList() {
		ArrayList tmp = new ArrayList();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("icon", R.drawable.info);
		map.put("content", getResources().getString(R.string.noRecord));
		map.put("ItemTitle", getResources().getString(R.string.noRecord));
		map.put("ItemDate", "");
		map.put("id", "0");
		tmp.add(map);
		
		return tmp;
	}
	
    public void hideKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

	public boolean isNetworkAvailable() {
	    return cfg.isNetworkAvailable();
	}

	public void showProgressDialog() {
		// Only the first call creates a dialog; later calls reuse the existing one. The arguments
		// give no message, an indeterminate spinner and a dialog the user can cancel.
		if (proDialog == null) {
	        proDialog = ProgressDialog.show(this, getString(R.string.plsWait), "", true, true);
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // android.R.id.home is the up arrow enabled in onCreate; tapping it closes only this
        // activity.
        case android.R.id.home:
        	finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void loadPrefLanguage () {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String lang = prefs.getString("lang", "");
		// An unset or empty "lang" preference falls back to "zh", so updateLanguage always
		// receives a non-empty code.
		if (lang.equals("")) {
			lang = "zh";
		}
		updateLanguage(lang);
	}
    
    public void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Enable pinch to zoom without the zoom buttons
        settings.setBuiltInZoomControls(true);

        // The test is strictly greater than HONEYCOMB, so HONEYCOMB itself keeps the on-screen
        // zoom buttons.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Hide the zoom controls above HONEYCOMB
            settings.setDisplayZoomControls(false);
        }

        // Enable remote debugging via chrome://inspect, in debuggable builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // We set the WebViewClient to ensure links are consumed by the WebView rather
        // than passed to a browser if it can
        webView.setWebViewClient(new WebViewClient());

    }

    public void updateLanguage (String lang) {
		Log.i("schoolapp", "updateLanguage lang="+lang);
		// The fresh Configuration sets only the locale; resource strings looked up after this call
		// use that language.
		Configuration config = new Configuration();
		config.locale = new Locale(lang);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		getResources().updateConfiguration(config, dm);
    }
}
