/*
 * Shows one notice in full, with its sender, dates, attachments and HTML body, and builds a reply
 * form whose kind depends on the notice's status, its reply flag and its expiry date. The notice
 * is a string map read from NtcMgr; if it is not stored yet, a background thread fetches new
 * notices and setViewHandler builds the screen on the UI thread. Opening an attachment marks the
 * notice read, both locally and through a background post. On submit, the values of the generated
 * input views are gathered into hm, and ReplyRunnable posts them with the password, then finishes
 * the screen when the server returns code 1.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.parent.wss.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NtcDetailAty extends ModuleAty {
    private NtcMgr ntcMgr;
    /**
     * Field map of the shown notice, from NtcMgr; every screen step reads its keys, and it is null
     * until a lookup finds the notice.
     */
    private HashMap<String, String> ntc;
    /**
     * Reply container; setView adds one view per answer control, and the submit loop reads only
     * its direct children.
     */
    private LinearLayout layout;
    private EditText et_password;
    private TextView tv_attachment;
    private Button view_submit;
    /**
     * Id of a CheckBox that the submit loop skips, so it is never read as an answer. No id that
     * genCbId makes is negative.
     */
    private static final int checkboxId = -8000;
    private static final int btnId = 9000;
    /**
     * Notice id from the launching intent, saved in onSaveInstanceState so that a recreated screen
     * can look the notice up again.
     */
    private String msgId;

    /**
     * Answer text keyed by notice field id; setView seeds each editable field with "", submit
     * clears it and refills it, and ReplyRunnable reads it on its own thread.
     */
    private HashMap<Integer,String> hm = new HashMap<Integer,String>();
    private String passwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ntc_detail);
        ntcMgr = cfg.getNtcMgr();
        // A null bundle means a first start, so the id comes from the intent; otherwise it comes
        // from the saved state.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            msgId = extras.getString("id");
            if (msgId == null) {
                Log.i("schoolapp","NtcDetailAty id is null, finish");
                finish();
            } else {
                // Uses the stored copy when there is one; otherwise it shows a progress dialog and
                // fetches in the background, and setViewHandler finishes the work.
                ntc = ntcMgr.getNotice(msgId);
                if (ntc == null) {
                    Log.i("schoolapp","NtcDetailAty id=" + extras.getString("id")+" does not exist, fetch start");
                    showProgressDialog();
                    Thread popThread = new Thread(new MsgRunnable());
                    popThread.start();
                } else {
                    setView();
                }
            }
        } else {
            // A recreated screen does no fetch: it looks up the saved id again, and setView closes
            // the screen if the notice is gone.
            msgId = savedInstanceState.getString("msgId");
            ntc = ntcMgr.getNotice(msgId);
            setView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("msgId",msgId);
        super.onSaveInstanceState(savedInstanceState);
    }
  
    /**
     * Runs after an attachment is opened; statuses "4" and "6" are left alone, so a notice that is
     * already read or signed keeps its status.
     */
    private void updateIsRead() {
        String n2sStatus = ntc.get("n2sStatus");
        if (n2sStatus.equals("4") || n2sStatus.equals("6") ) {
            // do nothing
        } else {
            // 4 is isRead
            Log.i("schoolapp", "NtcDetailAty id=" + ntc.get("id") + " n2sStatus=" + ntc.get("n2sStatus"));
            // The local store and the in-memory map are both updated before the server call, so a
            // second opening in this session sends no second post, even if that post fails.
            ntcMgr.updateN2sStatus(ntc.get("id"), 4);
            ntc.put("n2sStatus", "4");
            Thread readThread = new Thread(new ReadRunnable());
            readThread.start();
        }
    }

    /**
     * True when findme is one of the "+"-separated choices in the stored answer of the field. If
     * the JSON does not parse, the result is false and no box starts checked.
     */
    private boolean existInAnswer(int noticeFieldId, String findme) {
        boolean exist = false;
        try {
            String ans =  ntc.get("noticeFieldAnswer");
            JSONArray jsonAry = new JSONArray(ans);
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                int fieldId = Integer.valueOf(jsonAnswer.getString("id"));
                if (fieldId == noticeFieldId) {
                    String answer = jsonAnswer.getString("answer");
                    // The "+" is escaped because split takes a regex, and the match is on whole
                    // pieces: with answer "Red+Blue", findme "Blue" is true but "Blu" is false.
                    if (Arrays.asList(answer.split("\\+")).contains(findme)) {
                        exist = true;
                    } else {
                        exist = false;
                    }
                    // find me then output
                    if (exist) {
                        Log.i("schoolapp","findme: "+findme+" in " + answer);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exist;
    }

    // 013  j=13  cbId=30613
    private int genCbId(int noticeFieldId, int j) {
        // The submit loop undoes this with id % 100 and id / 100, so the pair only comes back
        // intact while j stays below 100.
        return noticeFieldId*100+j;
    }

    /**
     * Returns the text of choice number choiceIdx from the field's "+"-separated fieldValue; it
     * stays "" when the field is not found or the JSON or the index fails.
     */
    private String getChoice(int noticeFieldId, int choiceIdx) {
        String choice = "";

        try {
            String ans =  ntc.get("noticeFieldAnswer");
            JSONArray jsonAry = new JSONArray(ans);
            for (int i = 0; i < jsonAry.length(); i++) {
                JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                int fieldId = Integer.valueOf(jsonAnswer.getString("id"));
                String fieldValue = jsonAnswer.getString("fieldValue");
                if (fieldId == noticeFieldId) {
                    String[] pieces = fieldValue.split("\\+");
                    // The index comes from a RadioButton id or a CheckBox id's last two digits,
                    // both of which were set to the position of the piece in this same split.
                    choice = pieces[choiceIdx];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return choice;

    }

    private void hideLayoutBtn() {
        LinearLayout layoutBtn = (LinearLayout) findViewById(R.id.layoutBtn);
        // INVISIBLE hides the buttons but keeps their space in the layout.
        layoutBtn.setVisibility(View.INVISIBLE);
    }

    // the user can get the detail of the notice
    private void setView() {
        // Reached after a restore whose notice is no longer stored; the screen closes at once.
        if (ntc == null) {
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        et_password = (EditText) findViewById(R.id.passwd);
        view_submit = (Button) findViewById(R.id.submit);
        view_submit.setOnClickListener(submitListener);

        // set Data
        TextView tv_sender = (TextView) findViewById(R.id.sender);
        tv_sender.setText(ntc.get("sender"));
        TextView tv_toGroup = (TextView) findViewById(R.id.groupName);
        tv_toGroup.setText(ntc.get("groupName"));
        TextView tv_title = (TextView) findViewById(R.id.title);
        tv_title.setText(ntc.get("title"));
        TextView tv_created = (TextView) findViewById(R.id.publishDate);
        // Only the first ten characters are shown, which matches the yyyy-MM-dd length used for
        // the expiry check.
        tv_created.setText(ntc.get("publishDate").substring(0,10));

        TextView tv_noticeCode = (TextView) findViewById(R.id.noticeCode);
        tv_noticeCode.setText(ntc.get("code"));
        TextView tv_needReply = (TextView) findViewById(R.id.needReply);
        if (ntc.get("needReply").equals("1")) {
            tv_needReply.setText("Yes");
        } else {
            tv_needReply.setText("No");
        }

        TextView expiryDate = (TextView) findViewById(R.id.expiryDate);
        expiryDate.setText(ntc.get("expiryDate"));

        tv_attachment = (TextView) findViewById(R.id.attachment);
        LinearLayout lin = (LinearLayout) findViewById(R.id.attachments);  // Layout
        //Create a LinearLayout.LayoutParams for the TextView
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        llp3.setMargins(50, 0, 0, 50);     //Define the margin for the TextView

        // A non-empty "attachments" array takes priority; the single-attachment keys are read only
        // when that array is empty.
        if (!ntc.get("attachments").equals("") && !ntc.get("attachments").equals("[]")) {
            // multiple attachments now
            int i = 0; // declare out of the try/catch to know the number of record
            try {
                JSONArray jsonAttachments = new JSONArray(ntc.get("attachments"));
                // For each attachment the download is started and a clickable row is added, and
                // its own listener keeps that row's JSON.
                for (i = 0; i < jsonAttachments.length(); i++) {
                    JSONObject jsonObj = jsonAttachments.getJSONObject(i);
                    TextView tv = new TextView(this);
                    Config.download(jsonObj.getString("attachmentUrl"), jsonObj.getString("attachmentPath"));
                    tv.setText(jsonObj.getString("fileName"));
                    tv.setLayoutParams(llp3);
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
                    final AttachmentClickListener lis = new AttachmentClickListener(jsonObj);
                    tv.setOnClickListener(lis);
                    lin.addView(tv);     //Add the TextView to the original layout.
                }
            }  catch (Exception e) {
                e.printStackTrace();
                Log.d("schoolapp", e.getMessage() + "  Exception on attachments");
            }
            // i counts the rows that were built: if row three throws, i is 2 and the label reads
            // 2, and if no row fails it equals the array length.
            tv_attachment.setText(i + " " + cfg.getStr(R.string.numAttachments));
        } else {
            // to be backward compabible with single attachment
            if (!ntc.get("attachment").equals("")) {
                // Joined with "/" as in the click handler, so both paths point to the same file.
                if (new File(Config.appDir + ntc.get("attachmentPath") + "/" + ntc.get("attachment")).exists()) {
                    tv_attachment.setText(ntc.get("fileName"));
                    tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
                    tv_attachment.setOnClickListener(attachmentListener);
                } else {
                    // When the file is not on disk, the row is made clickable and the download
                    // starts, as long as a URL is present.
                    if (ntc.get("attachmentUrl")!= null) {
                        tv_attachment.setText(ntc.get("fileName"));
                        tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
                        tv_attachment.setOnClickListener(attachmentListener);
                        Config.download(ntc.get("attachmentUrl"), ntc.get("attachmentPath"));
                    }
                }
            }
        }
        WebView wv_content = (WebView) findViewById(R.id.noticeContent);
        wv_content.setBackgroundColor(0x00000000);  // make background transparent
        WebSettings webSettings = wv_content.getSettings();
        webSettings.setBuiltInZoomControls(false);
        // A null base URL loads the body HTML with no origin for relative links.
        wv_content.loadDataWithBaseURL(null,ntc.get("content"),"text/html", "utf-8",null);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 5, 0, 5); // llp.setMargins(left, top, right, bottom);

        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp2.setMargins(0, 0, 0, 20);

        layout = (LinearLayout) findViewById(R.id.LayoutNoticeReply);
        layout.setVerticalScrollBarEnabled(true);
        String ans =  ntc.get("noticeFieldAnswer");

        // get today date to see whether it is expired
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        String todayStr = sdf.format(c.getTime());
        Boolean isExpire = false;
        try {
            Date endDate = sdf.parse(ntc.get("expiryDate"));
            Date today = sdf.parse(todayStr);
            isExpire = today.after(endDate);
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        String fieldType = null;
        try {
            JSONArray jsonAry = new JSONArray(ans);
            TextView lb = new TextView(this);
            lb.setPadding(10,10,10,20);
            lb.setTextColor(getResources().getColor(R.color.red));

            lb.setTextSize(18);

            String fieldValue;

            // The branches are tested in order: signed, then no reply needed, then expired, and
            // only the last one builds editable controls.
            if (ntc.get("n2sStatus").equals("6")) {
                // if signed, disable reply button
                // set txt help msg
                hideLayoutBtn();

                lb.setText(R.string.noticeSigned);
                lb.setLayoutParams(llp2);
                layout.addView(lb);


                // A signed notice lists each question with its stored answer as plain text, with
                // no inputs, so the submit loop has nothing to read.
                for (int i = 0; i < jsonAry.length(); i++) {
                    View sep = new View(this);  // separator
                    sep.setBackgroundColor(getResources().getColor(R.color.themeColor));
                    sep.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                    layout.addView(sep);
                    JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                    String answer = jsonAnswer.getString("answer");
                    // The JSON may hold the text "null", and it is shown as an empty answer.
                    if (answer.equals("null")) {
                        answer = "";
                    }
                    TextView tvLabel = new TextView(this);
                    tvLabel.setText(getString(R.string.question) + ": " +  jsonAnswer.getString("label"));
                    tvLabel.setTextColor(Color.parseColor("#6a89de"));
                    tvLabel.setTextSize(18);
                    layout.addView(tvLabel);

                    TextView tvLabel1 = new TextView(this);
                    tvLabel1.setText(answer);
                    tvLabel1.setTextSize(18);

                    tvLabel1.setLayoutParams(llp2);
                    layout.addView(tvLabel1);

                }
            } else {
                if (ntc.get("needReply").equals("0")) {
                    // needReply=0, hide sign and reply button
                    // set txt help msg
                    hideLayoutBtn();

                    lb.setText(R.string.noticeNoReply);
                    layout.addView(lb);
                } else {
                    if (isExpire) {
                        // hide sign and reply button if expired
                        // set txt help msg
                        hideLayoutBtn();

                        lb.setText(R.string.noticeExpired);
                        layout.addView(lb);
                    } else {
                        lb.setText(R.string.noticeNotSigned);
                        layout.addView(lb);

                        // Each field gets a separator, a label, and then one control chosen by
                        // fieldType; other fieldType values get only the label.
                        for (int i = 0; i < jsonAry.length(); i++) {
                            View sep = new View(this);  // separator
                            sep.setBackgroundColor(getResources().getColor(R.color.themeColor));
                            sep.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                            layout.addView(sep);
                            JSONObject jsonAnswer = jsonAry.getJSONObject(i);
                            int noticeFieldId = Integer.valueOf(jsonAnswer.getString("id"));
                            fieldType = jsonAnswer.getString("fieldType");
                            String answer = jsonAnswer.getString("answer");
                            if (answer.equals("null")) {
                                answer = "";
                            }
                            fieldValue = jsonAnswer.getString("fieldValue");
                            // Seeds the map so that every field has a key, although the submit
                            // step clears it before gathering.
                            hm.put(noticeFieldId, "");
                            TextView tv = new TextView(this);
                            tv.setText(jsonAnswer.getString("label"));
                            // The label takes the field id as well, but it is a plain TextView, so
                            // none of the submit loop's type checks picks it up.
                            tv.setId(jsonAnswer.getInt("id"));
                            tv.setTextSize(18);
                            tv.setLayoutParams(llp);
                            layout.addView(tv);
                            if (fieldType.equals("number") || fieldType.equals("text")) {
                                EditText et = new EditText(this);
                                // The EditText id is the field id, which lets the submit loop use
                                // getId() directly as the answer key.
                                et.setId(noticeFieldId);
                                et.setLayoutParams(llp);
                                et.setText(answer);
                                layout.addView(et);
                            } else if (fieldType.equals("checkbox")) {
                                // One CheckBox per "+"-separated choice, and a box starts checked
                                // when its text is one of the stored answers.
                                String[] pieces = fieldValue.split("\\+");
                                for (int j = 0; j < pieces.length; j++) {
                                    CheckBox cb = new CheckBox(this);
                                    cb.setText(" " + pieces[j]);
                                    cb.setTextColor(Color.DKGRAY);

                                    if (existInAnswer(noticeFieldId, pieces[j])) {
                                        cb.setChecked(true);
                                    }
                                    // The id packs the field id and the choice index, for example
                                    // field 306 and choice 13 give 30613.
                                    cb.setId(genCbId(noticeFieldId, j));
                                    layout.addView(cb);
                                }
                            } else if (fieldType.equals("radio")) {
                                String[] pieces = fieldValue.split("\\+");
                                RadioButton rb[] = new RadioButton[pieces.length];
                                RadioGroup rg = new RadioGroup(this);
                                // The RadioGroup carries the field id, and each button inside it
                                // carries its choice index.
                                rg.setId(noticeFieldId);
                                rg.setOrientation(RadioGroup.VERTICAL);
                                for (int j = 0; j < pieces.length; j++) {
                                    rb[j] = new RadioButton(this);
                                    rb[j].setText(" " + pieces[j] + "  ");
                                    rb[j].setTextColor(Color.DKGRAY);
                                    // The button id is its choice index, so
                                    // getCheckedRadioButtonId gives the index for getChoice, or -1
                                    // when nothing is checked.
                                    rb[j].setId(j);
                                    if (existInAnswer(noticeFieldId, pieces[j])) {
                                        rb[j].setChecked(true);
                                    }
                                    rg.addView(rb[j]);
                                }
                                layout.addView(rg);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the keyboard closed when the screen opens, even though the form contains
        // EditTexts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Runs off the UI thread: it refreshes the stored notices, then signals the handler whatever
     * the result, and the handler checks whether the notice arrived.
     */
    class MsgRunnable implements Runnable {
        public void run() {
            Message msg = new Message();
            cfg.getNtcMgr().getNew();
            setViewHandler.sendMessage(msg);
        }
    }

    /**
     * Created on the UI thread, so handleMessage runs there and can build the views after the
     * background fetch.
     */
    Handler setViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            closeProgressDialog();
            // Only the fetch path reaches this handler, and that path always sets extras from the
            // intent.
            ntc = ntcMgr.getNotice(extras.getString("id"));
            if (ntc == null) {
                Log.i("schoolapp","NtcDetailAty fetch failed");
                Toast.makeText(NtcDetailAty.this, "failed to show notice", Toast.LENGTH_LONG).show();
                finish();
            } else {
                setView();
            }
        }
    };

    /**
     * Opens the single legacy attachment by its file URI, with a MIME type taken from the file
     * extension, and then marks the notice read.
     */
    private View.OnClickListener attachmentListener = new View.OnClickListener() {
        public void onClick(View v) {
            String path = Config.appDir + ntc.get("attachmentPath") + "/" + ntc.get("attachment");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);

            // Determine the mime type from the file extension so a matching app can open it
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(Uri.fromFile(file), mimetype);
            startActivity(intent);
            updateIsRead();
        }
    };

    /**
     * An empty password stops the submit with a toast; otherwise it gathers the answers on the UI
     * thread and posts them on a worker thread.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
            passwd = et_password.getText().toString();
            if (passwd.equals("")) {
                Toast.makeText(NtcDetailAty.this, R.string.passwordConfirm, Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog();

                // clear previous
                hm.clear();
                // Only direct children of layout are read, and RadioButtons are reached through
                // their RadioGroup.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    if (child instanceof RadioGroup) {
                        RadioGroup radio = (RadioGroup)child;
                        if (radio.getCheckedRadioButtonId() >= 0) {
                            // The group id is the field id and the checked id is the choice index,
                            // so the pair selects the choice text.
                            String value = getChoice(radio.getId(), radio.getCheckedRadioButtonId());
                            hm.put(radio.getId(), value);
                        }
                    } else if (child instanceof CheckBox) {
                        CheckBox cb = (CheckBox) child;
                        // Skips a CheckBox with the reserved id, so it is never taken as an
                        // answer.
                        if (cb.getId() != checkboxId) {
                            if (cb.isChecked()) {
                                // Splits the packed id: 30613 % 100 = 13 is the choice and 30613 /
                                // 100 = 306 is the field.
                                int answer = cb.getId() % 100;
                                int fieldId = (int) Math.floor(cb.getId() / 100);
                                String value = getChoice(fieldId, answer);
                                // Boxes of one field are joined in layout order, so checking
                                // choices 0 and 2 of "A+B+C" gives "A+C".
                                if (hm.containsKey(fieldId) && !hm.get(fieldId).equals("")) {
                                    value = hm.get(fieldId) + "+" + value;
                                }
                                hm.put(fieldId, value);
                                Log.i("schoolapp", "CheckBox id=" + cb.getId() +" fieldId="+fieldId+" answer="+answer);
                            }
                        }
                    } else if (child instanceof EditText) {
                        EditText et = (EditText) child;
                        // Leaves out the password box in case it is one of layout's children, so
                        // that it is not sent as an answer.
                        if (et.getId() != R.id.passwd)  {
                            hm.put(et.getId(), et.getText().toString());
                        }
                    }
                }

                Thread replyThread = new Thread(new ReplyRunnable());
                replyThread.start();
            }
        }
    };

    /**
     * Sends each entry of hm as answer[fieldId], plus the password and the notice id; the reply's
     * msg is always shown, and the stored answer is replaced only on code 1.
     */
    class ReplyRunnable implements Runnable {
        public void run() {
            Bundle bundle = new Bundle();
            Log.i("schoolapp","Reply start");
            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            Set set = hm.entrySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                Log.i("schoolapp",me.getKey() + " : " + me.getValue());
                nvps.add(new BasicNameValuePair("answer[" + me.getKey() + "]", me.getValue().toString()));
            }

            nvps.add(new BasicNameValuePair("password", passwd));
            nvps.add(new BasicNameValuePair("noticeId", ntc.get("id")));

            // This call blocks, so it runs on this worker thread and never on the UI thread.
            String ret = httpClient.doPost("notice/updateAnswer3", nvps);

            try {
                JSONObject json_data = new JSONObject(ret);
                int code = json_data.getInt("code");

                Message message = new Message();
                bundle.putString("msg", json_data.getString("msg"));
                message.setData(bundle);
                // The message goes to msgHandler on the UI thread, which closes the progress
                // dialog and shows the text.
                msgHandler.sendMessage(message);   // update status msg to UI

                // Only code 1 stores the returned notice and closes the screen; any other code
                // leaves the form open so the user can try again.
                if (code == 1) {
                    // update N2s and show
                    ntcMgr.updateAnswer(ntc.get("id"),json_data.getString("notice"));

                    finish();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("schoolapp",e.getMessage()+"  Exception found");
                // No reply or an unreadable one: the user is told and can submit again.
                Message message = new Message();
                message.getData().putString("msg", getString(R.string.noNetwork));
                msgHandler.sendMessage(message);
            }

        }
    }

    /**
     * Bound to the UI thread when it is created; each message closes the progress dialog and shows
     * its "msg" text.
     */
    Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i("schoolapp","msgHandler  msg="+msg.getData().getString("msg"));
            closeProgressDialog();
            Toast.makeText(NtcDetailAty.this, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Fire-and-forget post of the read mark; its reply is ignored, and the local status was
     * already changed in updateIsRead.
     */
    class ReadRunnable implements Runnable {
        public void run() {
            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            nvps.add(new BasicNameValuePair("noticeId", ntc.get("id")));

            httpClient.doPost("notice/updateIsRead", nvps);
        }
    }

    /**
     * Click handler for one row of the attachments array; it keeps the JSON of its own row.
     */
    public class AttachmentClickListener implements View.OnClickListener {

        JSONObject jsonObj;

        public AttachmentClickListener(JSONObject jsonObj) {
            this.jsonObj = jsonObj;
        }

        @Override
        public void onClick(View v) {
            try {
                // The path comes from filePath, not from the attachmentPath given to
                // Config.download, and a file that is not found gives a toast instead of a viewer.
                String path = Config.appDir + jsonObj.getString("filePath");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(path);
                if (file.exists()) {
                    Log.i("schoolapp","onClick file exists = "+path);
                    // A content URI from this app's FileProvider authority lets another app open
                    // the file, and the flag set below grants it read access.
                    Uri contentUri = FileProvider.getUriForFile(NtcDetailAty.this, getPackageName() + ".provider", file);

                    // Determine the mime type from the file extension so a matching app can open it
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    intent.setDataAndType(contentUri, mimetype);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    updateIsRead();
                } else {
                    Toast.makeText(NtcDetailAty.this, "path does not exist: " + path, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("schoolapp",e.getMessage()+" AttachmentClickListener Exception on attachments");
            }
        }
    }
}
