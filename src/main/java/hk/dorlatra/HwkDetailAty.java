/*
 * Shows one homework item's fields and its attachment link. The item id comes from the launching
 * intent's "id" extra on first creation and from the saved "msgId" on recreation. setView then
 * loads the item from the homework manager and fills each text view. An attachment becomes
 * tappable when its file exists under the app directory, or when it is absent but a download URL
 * is given, in which case a download is also started.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.parent.wss.R;

import java.io.File;
import java.util.HashMap;

public class HwkDetailAty extends ModuleAty {
	private String msgId;
	private HwkMgr hwkMgr;
	private HashMap<String,String> hwk;
	private TextView tv_attachment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hwk_detail);
		hwkMgr = cfg.getHwkMgr();

		// A null bundle means a fresh launch, so the id comes from the intent; otherwise it comes
		// from the value saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			msgId = extras.getString("id");
		}
		else {
			msgId = savedInstanceState.getString("msgId");
		}

		setView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Saving msgId lets a recreated screen reload the same item.
	  savedInstanceState.putString("msgId", msgId);
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * The file is opened with ACTION_VIEW and a MIME type looked up from its extension, for
	 * example "pdf" giving "application/pdf"; an unknown extension gives a null type.
	 */
	private View.OnClickListener attachmentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// The path puts "/" between folder and name, as the existence check in setView does.
			String path = Config.appDir + hwk.get("attachmentPath") + "/" + hwk.get("attachment");
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			File file = new File(path);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			newIntent.setDataAndType(Uri.fromFile(file),mimetype);
			startActivity(newIntent);
		}
	};
	
	private void setView() {
		hwk = hwkMgr.getHomework(msgId);
		// The color is applied only when present; Color.parseColor takes strings such as
		// "#RRGGBB".
		if (hwk.containsKey("bgColor") && hwk.get("bgColor") != null)
		{
			TextView tv_bgColor = (TextView)findViewById(R.id.bgColor);
			tv_bgColor.setBackgroundColor(Color.parseColor(hwk.get("bgColor")));
		}

		TextView tv_code = (TextView)findViewById(R.id.code);
		tv_code.setText(hwk.get("code"));
		
		TextView tv_title = (TextView)findViewById(R.id.hwkTitle);
		tv_title.setText(hwk.get("title"));
		
		TextView tv_publishDate = (TextView)findViewById(R.id.publishDate);
		tv_publishDate.setText(hwk.get("publishDate"));
		
		TextView tv_handinDate = (TextView)findViewById(R.id.handinDate);
		tv_handinDate.setText(hwk.get("handinDate"));

		TextView tv_subjectName = (TextView)findViewById(R.id.subjectName);
		tv_subjectName.setText(hwk.get("subjectName"));

		TextView tv_marks = (TextView)findViewById(R.id.marks);
		tv_marks.setText(hwk.get("marks"));
		
		TextView tv_remark = (TextView)findViewById(R.id.remark);
		tv_remark.setText(hwk.get("remark"));
		
		// Only a "missing" value of "1" changes the view, to "Yes"; any other value leaves the
		// layout's text.
		if (hwk.get("missing") != null)
		{
			if (hwk.get("missing").equals("1"))
			{
				 TextView tv_missing = (TextView)findViewById(R.id.missing);
			     tv_missing.setText("Yes");
			}
		}
		
		tv_attachment = (TextView)findViewById(R.id.attachment);
		// An empty attachment name leaves the attachment view as laid out, with no click listener.
		if (!hwk.get("attachment").equals(""))
		{
			File file = new File(Config.appDir + hwk.get("attachmentPath") + "/" + hwk.get("attachment"));
			if (file.exists())
			{
				tv_attachment.setText(hwk.get("fileName"));
				tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
				tv_attachment.setOnClickListener(attachmentListener);
			}
			else if (hwk.get("attachmentUrl") != null)
			{
				tv_attachment.setText(hwk.get("fileName"));
				tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
				tv_attachment.setOnClickListener(attachmentListener);
				Config.download(hwk.get("attachmentUrl"), hwk.get("attachmentPath"));
			}
		}
		
	}
}
