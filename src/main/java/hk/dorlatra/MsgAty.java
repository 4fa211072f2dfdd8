package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.parent.wss.R;

/**
 * The messages screen: hosts MsgFragment, which lists the stored messages and fetches new ones.
 */
public class MsgAty extends ModuleAty {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_activity);
		currentAty = "MsgAty";

		if (savedInstanceState == null) {
			MsgFragment msgFragment = new MsgFragment();
			msgFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.msg_container, msgFragment).commit();
		}

		if (cfg.getPushMsgBundle() != null) {
			cfg.unsetPushMsgBundle();
		}
	}
}
