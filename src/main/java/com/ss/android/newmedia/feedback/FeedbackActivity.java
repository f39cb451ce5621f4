/*
 * Shows a chat-style list of feedback messages for one app key, which comes from the launching
 * intent. The list is fetched again each time the screen resumes and after each send finishes.
 * FeedbackThread does the network work off the UI thread and answers through a Handler built here.
 * That handler either installs a new FeedbackListAdapter or reacts to a post's result code. The
 * newest pubdate seen is kept in a private preferences file. needNotify compares a fresh fetch
 * against that stored value, so a caller can learn of new replies without opening this screen.
 */
package com.ss.android.newmedia.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.UIUtils;
import com.ss.android.newmedia.R;

import java.util.List;

public class FeedbackActivity extends Activity {
    
    /**
     * Holds the most recently started request; each refresh or send replaces it, and nothing here
     * reads it back.
     */
    private FeedbackThread mThread;

    /**
     * Preferences file and key for the newest pubdate: the handler in requestComments writes it
     * and needNotify reads it.
     */
    private static final String KEY_FEEDBACK_LAST_TIME = "feedback_last_time";
    private static final String KEY_LAST_TIME = "key_last_time";
    
    /**
     * Callback for needNotify, called from the handler only when a fetch holds a pubdate newer
     * than a non-zero stored one.
     */
    public interface FeedbackListener{
        public void needUpdate();
    }
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.feedback_activity);
        // Read before any request is built, so every FeedbackThread created by this activity
        // carries the same key.
        mAppKey = getIntent().getStringExtra(KEY_APPKEY);
        initUI();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Fetching here rather than only in onCreate means replies that arrived while the screen
        // was away appear on return.
        requestComments();
    }

    
    private void initUI(){
        
        final ListView listView = (ListView)findViewById(R.id.normal_item_list);
        final TextView listViewEmpty = (TextView)findViewById(R.id.normal_item_list_empty);
        listView.setEmptyView(listViewEmpty);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
                if(FeedbackListAdapter.class.isInstance(listView.getAdapter())){
                    FeedbackListAdapter adapter = (FeedbackListAdapter)listView.getAdapter();
                    FeedbackItem item = (FeedbackItem)adapter.getItem(postion);
                    if(isLink(item.content)){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.content));
                        startActivity(intent);        
                    }
                }
            }
            
        });
        
        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
            
        });
        
        
        TextView centerLabel = (TextView)findViewById(R.id.title);
        centerLabel.setText(R.string.title_feedback);


        Button sendButton = (Button)findViewById(R.id.feedback_send_button);
        sendButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                postMessage();
            }
            
        });
    }
    
    private void requestComments(){
        
        // The Handler is built on the UI thread, since requestComments runs from onResume or from
        // another UI handler, so handleMessage may touch views directly.
        mThread = new FeedbackThread(new Handler(){

            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                List<FeedbackItem> items = msg.getData().getParcelableArrayList(FeedbackThread.KEY_FEEDBACK_ITEMS);
                // A failed or unsuccessful fetch sends an empty message with no bundle, so items
                // is null and the list already on screen is kept.
                if(items != null){
                    ListView listView = (ListView)findViewById(R.id.normal_item_list);
                    FeedbackListAdapter adapter = new FeedbackListAdapter(FeedbackActivity.this , items);
                    listView.setAdapter(adapter);
                    // Selects the last item so the list opens scrolled to its end.
                    listView.setSelection(items.size() - 1);
                    SharedPreferences prefs = FeedbackActivity.this.getSharedPreferences(
                            KEY_FEEDBACK_LAST_TIME, MODE_PRIVATE);
                    // Takes the largest pubdate as a number, e.g. "100", "250", "180" gives 250;
                    // an empty list leaves 0.
                    long lastest = 0;
                    for(FeedbackItem item : items){
                        if(lastest < Long.parseLong(item.pubdate)){
                            lastest = Long.parseLong(item.pubdate);
                        }
                    }
                    // Stored on every successful fetch, even 0, and this becomes the baseline that
                    // needNotify measures against.
                    prefs.edit().putLong(KEY_LAST_TIME, lastest).commit();
                }
            }
            
        }, mAppKey, this);
        mThread.start();
    }
    
    private void postMessage(){
        final EditText editView = (EditText)findViewById(R.id.feedback_input_text);
        String content = editView.getText().toString().trim();
        // The field is cleared before sending; the handler below puts the text back only when the
        // post fails.
        editView.setText("");
    
        // Whitespace-only input trims to empty and is dropped here, which also matters because
        // FeedbackThread treats an empty message as a list fetch.
        if(StringUtils.isEmpty(content)){
            return ;
        }
        
        mThread = new FeedbackThread(new Handler(){

            @Override
            public void handleMessage(Message msg) {
                // A failed post gives the message back to the field, to be sent again.
                editView.setText(msg.what == 0 ? "" : content);
                if (msg.what != 0) {
                    UIUtils.displayToast(FeedbackActivity.this, R.string.ss_send_fail_unknown);
                }
                editView.clearFocus();
                // The list is fetched again after every post result, whether the post failed or
                // succeeded.
                requestComments();
            }
            
        }, content, mAppKey, this);
        mThread.start();
    }
    
    public static final String KEY_APPKEY = "key_appkey"; 
    private String mAppKey = null;
    
    
    public static boolean isLink(String content){
        if(StringUtils.isEmpty(content)){
            return false;
        }
        if(content.toLowerCase().startsWith("http://")
                || content.toLowerCase().startsWith("https://")){
            return true;
        }
        return false;
    }
    

   public static void needNotify(final Context context, String appKey, final FeedbackListener listener){
      // new Handler() binds to the calling thread's Looper, so this must be called from a thread
      // that has one, such as the main thread.
      FeedbackThread thread = new FeedbackThread(new Handler(){
         @Override
         public void handleMessage(Message msg) {
            List<FeedbackItem> items = msg.getData().getParcelableArrayList(FeedbackThread.KEY_FEEDBACK_ITEMS);
            SharedPreferences prefs = context.getSharedPreferences(KEY_FEEDBACK_LAST_TIME, MODE_PRIVATE);
            long lastTime = prefs.getLong(KEY_LAST_TIME, 0);
            long latest = 0;
            if(items != null){
               for(FeedbackItem item : items){
                  if(latest < Long.parseLong(item.pubdate)){
                     latest = Long.parseLong(item.pubdate);
                     }
                  }
               }
            // Traced cases: stored 0 saves latest and fires nothing; stored 200 with latest 250
            // fires needUpdate but leaves 200 stored, so it fires again until the activity's own
            // fetch moves the baseline; stored 250 with latest 250 does nothing.
            if(lastTime > 0 && latest > lastTime){
               listener.needUpdate();
            }   
            if(lastTime == 0){
               prefs.edit().putLong(KEY_LAST_TIME, latest).commit();
            }   
         }
      }, appKey, context);
      thread.start();
    
   }
}
