package hk.dorlatra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.UserMgr;
import hk.dorlatra.parent.wss.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class LoginActivity extends SchoolAppAty implements View.OnClickListener {

	private EditText view_tel;
	private EditText view_password;
	private Button view_loginSubmit;
	private CheckBox chkShowPassword;
	private EditText view_areaCode;
	AlertDialog alert;
	
	private String tel;
	private String password;
	private String areaCode;
	private String ret;
	private UserMgr userManager;	
	private boolean isNetError;		
	private String msg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		userManager = cfg.getUserMgr();
		findViewsById();
		setListener();
		Window window = getWindow();
		window.setBackgroundDrawableResource(R.drawable.parent);		
	}

	private void findViewsById() {
		view_tel = (EditText) findViewById(R.id.tel);
		view_password = (EditText) findViewById(R.id.passwd);
		view_loginSubmit = (Button) findViewById(R.id.ok);	
		WebView forgotPassWords = (WebView) findViewById(R.id.forgotPassWords);
		String url = "<div STYLE='margin-left:5px;'><a STYLE='font-size:16px;' href='"
					+ cfg.getPty("forgotPassUrl") + "'>"
					+ getString(R.string.forgotPassWords) + "</a></div>";
		forgotPassWords.setBackgroundColor(0);
		forgotPassWords.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
	}
	
	private void setListener() {
		view_loginSubmit.setOnClickListener(submitListener);		
		chkShowPassword = (CheckBox) findViewById(R.id.showPassword);		
		chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					view_password.setTransformationMethod(new HideReturnsTransformationMethod());
				else
					view_password.setTransformationMethod(new PasswordTransformationMethod());
			}
			
		});
	}
	
	private View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// hide the input method
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view_password.getWindowToken(), 0);
			// The area code is fixed here, not read from view_areaCode.
			areaCode = "852"; // constant
			tel = view_tel.getText().toString();
			password = view_password.getText().toString();

			if (tel.equals("")) {		
				Toast.makeText(LoginActivity.this, getString(R.string.phone) + " " + getString(R.string.isRequired),
						Toast.LENGTH_LONG).show();
			} else if (password.equals("")) {
				Toast.makeText(LoginActivity.this, getString(R.string.password) + " " + getString(R.string.isRequired),
						Toast.LENGTH_LONG).show();				
			} else {
				// Passwords shorter than 6 characters are rejected locally and no request is sent.
				if (password.length() < 6){										
					Toast.makeText(LoginActivity.this, 
							getString(R.string.passwordTooShort), 
							Toast.LENGTH_LONG).show();
				} else {
					// The network call runs on a separate thread; the progress dialog is closed by
					// LoginRunnable when login returns.
					showProgressDialog();
					Thread loginThread = new Thread(new LoginRunnable());
					loginThread.start();
				}
			}
		}
	};		
	
	private void clearSharePassword(){
		// Blanks the stored password so a rejected one is not reused.
		settings.edit().putString("password", "").commit();		
	}
		
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you really want to exit?").setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LoginActivity.this.finish();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert = builder.create();
	}
	
    /* returns the code from the server response (1: success),
     * or 0 if the request failed, with isNetError set when no reply could be read
     */ 	
 	public int login(){
 		int code = 0;
 		isNetError = false;
		DefaultHttpClient httpClient = AppHttpClient.getThreadSafeClient();		
        HttpPost httpPost = new HttpPost(Config.properties.getProperty("wsUrl") + "user/login2");        
        Log.i("schoolapp",
        		"Login start: "
				+ Config.properties.getProperty("wsUrl") + "user/login2");
        
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("LoginForm[areaCode]", areaCode));
        nvps.add(new BasicNameValuePair("LoginForm[tel]", tel));
        nvps.add(new BasicNameValuePair("LoginForm[password]", password));
        nvps.add(new BasicNameValuePair("schoolId",cfg.getProperty("customSchoolId")));        
        try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	        HttpResponse response = httpClient.execute(httpPost);
	        HttpEntity entity = response.getEntity();           
	 
	        BufferedReader in = new BufferedReader(new InputStreamReader(
	                entity.getContent()));
	        // Only the first line of the response body is read and parsed as JSON.
	        ret = in.readLine();
	        Log.i("schoolapp","Login response: " + ret);
	        in.close();
	        JSONObject json = new JSONObject(ret);
	        code = json.getInt("code"); 	        
	        msg = json.getString("msg");
	        if (code == 1){
	        	// The profile is stored only on code 1, before the caller finishes the activity.
	        	userManager.setProfile(json.getString("user"));	        	
	        }
        } catch (Exception e) {
        	e.printStackTrace();
            Log.i(toString(), "validateLogin Exception " + e.getMessage());
            isNetError = true;
        }         
        return code;
 	}
 	
 	//for login
 	class LoginRunnable implements Runnable{

		@Override
		public void run() {
			int code = login();			
			closeProgressDialog();
			if (code == 1) {
				Log.i("schoolapp", "Login success");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("status", "Login success");
				intent.putExtras(bundle);
				LoginActivity.this.setResult(RESULT_OK, intent);
				LoginActivity.this.finish();
			} else if (code == 2){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("ret", ret);
				intent.putExtras(bundle);
				LoginActivity.this.setResult(2, intent);
				LoginActivity.this.finish();
			} else {
				Log.i("schoolapp", "Login failed");
				Message message = new Message();
				Bundle bundle = new Bundle();
				// login set isNetError when no reply could be read.
				bundle.putBoolean("isNetError", isNetError);
				bundle.putString("reason",msg);
				message.setData(bundle);
				loginHandler.sendMessage(message);
			}
		}
 		
 	}
 	
 	Handler loginHandler = new Handler() {
 		
		// Runs on the thread that created the handler; a server rejection shows the server's
		// reason and clears the saved password, a network error does neither.
		public void handleMessage(Message msg) {                
			isNetError = msg.getData().getBoolean("isNetError");
			if (isNetError) {								
    			Log.i("schoolapp", "isNetError");
    			Toast.makeText(LoginActivity.this, 
    						   "Network problem",    							   
    							Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(LoginActivity.this,
						msg.getData().getString("reason"), Toast.LENGTH_LONG)
						.show();
				clearSharePassword();
			}
		}
	};
	
}
