package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.parent.wss.R;

/**
 * Hosts ResetPwFragment, which finishes this screen once the server has answered.
 */
public class ResetPwAty extends SchoolAppAty {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_activity);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.msg_container, new ResetPwFragment()).commit();
		}
	}
}
