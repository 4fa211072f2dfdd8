/*
 * A password-change screen. A click on submit reads both fields and checks them on the UI thread.
 * If they pass, it starts a worker thread that posts them to the server and hands the parsed reply
 * back through msgHandler. The click listener writes the currentPw and newPw fields, and the
 * worker thread later reads them. The checkbox switches both fields between masked and plain text
 * together.
 */
package hk.dorlatra;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.parent.wss.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ResetPwFragment extends Fragment {

	private View rootView;
	private Button view_submit;
	Config cfg;
	private CheckBox chkShowPassword;
	private EditText etCurrentPw, etNewPw;
	private String currentPw, newPw;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		cfg = Config.getConfig();
		rootView = inflater.inflate(R.layout.reset_pw, container, false);

		// findViewsById must run first, because setListener attaches the click listener to
		// view_submit, which is only assigned there.
		findViewsById();
		setListener();

		return rootView;
	}

	private void findViewsById() {
		etCurrentPw = (EditText) rootView.findViewById(R.id.currentPw);
		etNewPw = (EditText) rootView.findViewById(R.id.newPw);
		view_submit = (Button) rootView.findViewById(R.id.submit);
	}

	private void setListener() {
		view_submit.setOnClickListener(submitListener);
		
	    // The checkbox is looked up here rather than in findViewsById, so it exists only after
	    // setListener runs.
	    chkShowPassword = (CheckBox) rootView.findViewById(R.id.showPassword);

	    chkShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            if (isChecked) {
    				// HideReturnsTransformationMethod shows the typed characters plainly;
    				// PasswordTransformationMethod in the else branch masks them again.
    				etCurrentPw.setTransformationMethod(new HideReturnsTransformationMethod());
    				etNewPw.setTransformationMethod(new HideReturnsTransformationMethod());
	            }
	            else {
    				etCurrentPw.setTransformationMethod(new PasswordTransformationMethod());
    				etNewPw.setTransformationMethod(new PasswordTransformationMethod());
	            }
	        }
	    });
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The values are copied into fields because ResetPwRunnable reads currentPw and newPw
			// from the fragment, not from the views.
			currentPw = etCurrentPw.getText().toString();
			newPw = etNewPw.getText().toString();
			
			// Only empty text is rejected, so a field holding just spaces passes. The length rule
			// below covers only the new password: "abc" (3) is refused, while "abcdef" (6) is
			// sent.
			if (currentPw.equals("") || newPw.equals("")) {
				Toast.makeText(getActivity(),
						getString(R.string.password) + " " + getString(R.string.isRequired),
						Toast.LENGTH_LONG).show();				
			}
			else if (newPw.length() < 6) {
				Toast.makeText(getActivity(),
						getString(R.string.passwordTooShort),
						Toast.LENGTH_LONG).show();				
			}
			else {
				// The request runs off the main thread, since Android does not allow network calls
				// on the UI thread.
				Thread resetPwThread = new Thread(new ResetPwRunnable());
				resetPwThread.start();

			}
		}
	};
	
	/**
	 * Shows the server's "msg" text and, when the change succeeded (code 1), closes the host
	 * activity. A fragment that has left its screen shows nothing.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// After the fragment is detached, getActivity() returns null, so without this check
			// the toast and finish would fail.
			if (!isAdded())
				return;
			Toast.makeText(getActivity(), msg.getData().getString("reason"), Toast.LENGTH_LONG).show();
			if (msg.getData().getInt("code") == 1)
				getActivity().finish();
		}
	};

	/**
	 * An inner class, so it shares the fragment's currentPw, newPw and msgHandler.
	 */
	class ResetPwRunnable implements Runnable {
		@Override
		public void run() {
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("currentPw", currentPw));
			// The keys "currentPw" and "NewPw" are the parameter names sent to "user/resetPasswd".
			nvps.add(new BasicNameValuePair("NewPw", newPw));
			String ret = httpClient.doPost("user/resetPasswd", nvps);
			Message message = new Message();
			Bundle bundle = new Bundle();

			try {
				JSONObject json = new JSONObject(ret);
				// getInt throws unless the reply has a numeric "code". Such a reply, or no reply,
				// goes to the catch, which shows the no-network text and keeps the screen open.
				bundle.putInt("code", json.getInt("code"));
				// The server text is stored under "reason", which is the key msgHandler reads.
				String msg = json.getString("msg");
				bundle.putString("reason", msg);

			} catch (Exception e) {
	            e.printStackTrace();
				Log.i("schoolapp", "resetPasswd Exception " + e.getMessage());
				// If "code" parsed but "msg" was missing, the bundle already holds that code. For
				// example, {"code":1} stores 1, then getString throws, and the no-network text is
				// shown while the handler still finishes the activity.
				bundle.putString("reason", Config.getString(R.string.noNetwork));
			}
			message.setData(bundle);
			// A Handler built with no Looper binds to the thread that created the fragment, so
			// handleMessage runs there rather than on this worker.
			msgHandler.sendMessage(message);
		}
	}
}
