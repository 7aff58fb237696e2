/*
 * Screen for sending a short message to one contact. onCreate reads the user's own number from
 * default preferences and the target number and name from the launching Intent. It then sizes
 * three preset buttons, a free-text button and a text box from quarters of the screen height. Each
 * send serializes a Msgdataset to JSON and posts it off the UI thread. onPostExecute then confirms
 * the send, switches the screen to an invite layout through setShareOption, or closes the
 * activity.
 */
package com.fennotix.messenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;

public class MessageSender extends ActionBarActivity {

    private String regId;
    private String tonumber;
    private String sendername;
    private String mymobile;
    /**
     * Button labels by index, which are also the texts sent. The empty fourth label belongs to the
     * free-text send button.
     */
    private CharSequence[] items={"HI","YO","BYE",""};
    Button btnmsg1;
    Button btnmsg2;
    Button btnmsg3;
    Button btnmsg4;
    private int height;
    String textMessage;
    EditText textMsgView;
    private ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages);
        // Fallback action bar height in pixels, used only when neither theme attribute resolves.
        int actionheight=40;
        SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(this);
        mymobile = p.getString("mymobile", "");
        regId = p.getString("registration_id", "");
        Intent i=getIntent();
        tonumber=i.getStringExtra("callnumber");
        sendername=i.getStringExtra("sendername");
        ActionBar actionBar=getSupportActionBar();
        actionBar.setIcon(R.drawable.contact);
        actionBar.setTitle(sendername);

        //action bar height
        TypedValue tv = new TypedValue();
        // The platform attribute is tried first, then the app's own actionBarSize attribute.
        // Either one converts the theme dimension to pixels.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionheight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }else if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
        {
            actionheight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        // Requires the callnumber extra. \W removes everything but letters, digits and underscore,
        // then only the last ten characters are kept, so "+1 555-010-2000" becomes "15550102000"
        // and then "5550102000".
        tonumber=tonumber.replaceAll("\\W", "");
        if(tonumber.length() > 10){
            tonumber=tonumber.substring(tonumber.length()-10,tonumber.length());
        }
        btnmsg1=(Button) findViewById(R.id.btnmsg1);
        btnmsg1.setText(items[0]);
        //change here to adjust the message button grid
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each row gets a quarter of the height left below the action bar. For a 1920 px screen
        // and a 168 px bar that is 438 px, which gives the preset labels a text size of 146 sp.
        height = (metrics.heightPixels-actionheight)/4;
        btnmsg1.setTextSize(height/3);
        btnmsg1.setHeight(height);
        btnmsg2=(Button) findViewById(R.id.btnmsg2);
        btnmsg2.setText(items[1]);
        btnmsg2.setTextSize(height/3);
        btnmsg2.setHeight(height);
        btnmsg2.setBackgroundColor(Color.TRANSPARENT);
        btnmsg3=(Button) findViewById(R.id.btnmsg3);
        btnmsg3.setText(items[2]);
        btnmsg3.setHeight(height);
        btnmsg3.setTextSize(height/3);
        btnmsg4=(Button) findViewById(R.id.btnmsg4);
        btnmsg4.setText(items[3]);
        // The fourth button and the text box are trimmed by 10 and 15 px and use smaller text than
        // the preset buttons.
        btnmsg4.setHeight(height-10);
        btnmsg4.setBackgroundColor(Color.TRANSPARENT);
        btnmsg4.setTextSize(height/5);
        textMsgView = (EditText) findViewById(R.id.textmsg);
        textMsgView.setHeight(height-15);
        textMsgView.setTextSize(height / 10);

    }
    public  void onClickmsg1(View view){
            sendMessage(items[0].toString());
    }
    public void onClickmsg2(View view){
        sendMessage(items[1].toString());
    }
    public void onClickmsg3(View view){
        // After setShareOption relabels this button "+Invite", a tap opens the share chooser
        // instead of sending "BYE".
        if(!btnmsg3.getText().toString().equals("+Invite")){
            sendMessage(items[2].toString());
        }else{
            onClickInvite();
        }

    }
    public void onClickmsg4(View view){
        textMessage=textMsgView.getText().toString();
        // Blank input is rejected with a toast, so an empty message is never posted from this
        // button.
        if(!textMessage.equals("")){
            sendMessage(textMessage);
        }else{
           Toast.makeText(this,"please enter message",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * sendMessage method is used to send the message to the user with the GCM.
     *
     * @param msgbody the message to be send
     */
    public void sendMessage(String msgbody){
        GsonClasses.Msgdataset message = new GsonClasses.Msgdataset();
        message.mynumber=mymobile;
        message.friendsno=tonumber;
        message.msg=msgbody;
        message.sendername=sendername;
        Gson gson = new Gson();
        // The dialog is kept in a field so that onPostExecute can dismiss it once the post
        // finishes.
        progressDialog = ProgressDialog.show(MessageSender.this, "Sending...", "Please wait.....", true);
        // The post runs asynchronously, so the keyboard is hidden right away, before the server
        // has answered.
        sendingMessage(gson.toJson(message, GsonClasses.Msgdataset.class));
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Uses the focused view's window token, so some view must have focus when this runs.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * setShareOption changes the screan layout as per the status
     *
     * @param result result ==1 or result ==3 then user has not installed the app
     *               result ==2 then something went wrong
     *
     */
    private void setShareOption(int result){
        // Disables the preset and free-text controls so nothing more is sent, and leaves the third
        // button as the only active one.
        btnmsg1.setText("");
        btnmsg1.setClickable(false);
        btnmsg2.setClickable(false);
        btnmsg2.setTextSize(height/10);

        // Statuses 1 and 3 both mean the recipient has not installed the app, and 2 means a server
        // error. Any other nonzero status leaves the second label unchanged, only in the smaller
        // text.
        if(result == 1 || result ==3){
            btnmsg2.setText(sendername+" has not installed this app.");
        }
        if(result == 2){
            btnmsg2.setText("something went wrong, try later...");
        }
        btnmsg3.setText("+Invite");
        btnmsg3.setTextSize(height/5);
        btnmsg4.setText("");
        btnmsg4.setClickable(false);
        btnmsg4.setVisibility(View.GONE);
        textMsgView.setVisibility(View.GONE);
        textMsgView.setClickable(false);
    }

    /**
     * onClickInvite open up the share dialog with the mesg
     *
     */
    public void onClickInvite(){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The store link is built from this app's own package name.
        String shareBody = "Your friends want to share messages wity you. Try now https://play.google.com/store/apps/details?id="+
                getPackageName();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Tiny Messenger");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     *  sendingMessage is a helper function to start the AsyncTask that posts
     * the message to the server
     *
     *
     * @param json the serialized message
     */
    private void sendingMessage(String json) {
        // The task takes its input from params[1], which matches execute(null, json, null), so
        // reordering those arguments would post null.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String response = null;
                try {
                    // An IOException leaves response null, which onPostExecute treats as a
                    // failure.
                    response=ServerUtilities.post("https://messaging-backend.example/msgsender", params[1] );
                } catch (IOException e) {
                    // a null response is reported in onPostExecute
                }
                return response;
            }

            @Override
            protected void onPostExecute(String resp) {
                // dismiss the progress dialog when we get the response
                if (progressDialog!=null) {
                    progressDialog.dismiss();
                }
                //checking the response if its empty or has some info if not close it
                if(resp!= null && !resp.equals("")){

                    //processing the json data for server respone
                    Gson gson= new Gson();
                    GsonClasses.InitiateCallRes responseMsg=gson.fromJson(resp, GsonClasses.InitiateCallRes.class);
                    // Status 0 means the message was sent, so the user gets a confirmation and the
                    // text box is cleared. Any other status switches the screen to the invite
                    // layout.
                    if(responseMsg.status!=0){
                        setShareOption(responseMsg.status);
                    }else {
                        Toast.makeText(MessageSender.this,"Message sent to "+sendername,Toast.LENGTH_SHORT).show();
                        textMsgView.setText("");
                    }
                }else{
                    Toast.makeText(MessageSender.this,"something went wrong, try later...",Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }.execute(null, json, null);
    }

}
