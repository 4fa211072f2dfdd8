/*
 * Hosts a StudentFragment in stu_container and passes it the intent extras; it is added only when
 * savedInstanceState is null, because after recreation the fragment manager restores it.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.parent.wss.R;

public class StudentActivity extends SchoolAppAty {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stu_activity);
		if (savedInstanceState == null) {
			StudentFragment stuFragment = new StudentFragment();
			stuFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.stu_container, stuFragment).commit();
		}
	}
}
