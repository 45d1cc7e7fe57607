/*
 * Shows a searchable, paged list fetched from a server and returns the chosen row to the caller.
 * onCreate reads url, showName, resultCode and title from the intent extras, and initData(0)
 * fetches the first page on a worker thread. Typing in the search box clears the lists and fetches
 * page 0 again, and LoadMoreListView calls loadMore to fetch the next page. Each fetch adds its
 * rows to names and objects on the UI thread, then sends MyHandler an operation message, which
 * closes the progress dialog and refreshes the adapter. Tapping a row finishes with RESULT_OK,
 * carrying its code, name and title.
 */
package com.talvoria.cordova.invoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import com.talvoria.cordova.qrcode.NGFakeR;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends Activity implements
		LoadMoreListView.OnLoadMore {
	private LoadMoreListView listView;
	private ProgressDialog progressDialog;
	private String url;
	/**
	 * Index of the last page requested; reset to 0 by a new search.
	 */
	private int page = 0;
	private ArrayAdapter<String> adapter;
	/**
	 * names and objects are parallel: names.get(i) is the text shown for objects.get(i), and both
	 * grow only together on the UI thread.
	 */
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
	/**
	 * Current search text; a fetch keeps its rows only if this still equals the text it started
	 * with.
	 */
	private String filter = "";
	private MyHandler myHandler;
    private SearchView srv1;
    /**
     * JSON key whose value is shown per row; the value "time" switches to three fixed fields of
     * the response instead of a rows array.
     */
    private String showName;
    /**
     * Key read from the chosen row and returned as "code"; the value "pc" also returns the row's
     * bill_num as project_bill.
     */
    private String resultCode;
    private String title = "";
    /**
     * Static and replaced on each onCreate; it maps a type and name pair, such as layout and
     * invoice_select_view, to a resource id.
     */
    private static NGFakeR fakeR;
    
    @SuppressLint("ClickableViewAccessibility")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		fakeR = new NGFakeR(SelectActivity.this);
		// Must come before setContentView, or Android rejects the window feature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(fakeR.getId("layout","invoice_select_view"));

        myHandler = new MyHandler();

        Intent intent = getIntent();
        // The activity must be started with extras; without them this bundle is null and the next
        // line throws.
        Bundle bundle = intent.getExtras();
        url = bundle.getString("url");
        showName = bundle.getString("showName");
        resultCode = bundle.getString("resultCode");
        title = bundle.getString("title");

        // titlebar
        ImageButton backBtn = (ImageButton) findViewById(fakeR.getId("id","select_back"));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectActivity.this.finish();
            }
        });

        TextView titleView = (TextView) findViewById(fakeR.getId("id","select_title"));
        titleView.setText(title);

        listView = (LoadMoreListView) findViewById(fakeR.getId("id","lv1"));
        listView.setLoadMoreListen(this);
        // The adapter wraps the names list itself, so rows added to names show once
        // notifyDataSetChanged runs.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        srv1 = (SearchView) findViewById(fakeR.getId("id","srv1"));

        listView.setTextFilterEnabled(true);
        listView.setAdapter(adapter);
        srv1.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s.length() != 0)
                    filter = s;
                else filter = "";
				// Every change to the text starts over at page 0; rows from a fetch still running
				// for the old text are dropped by the filter check in initData.
				page = 0;
				names.clear();
				objects.clear();
				initData(page);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                String code = "", billnum = "";
                try {
                    // If the row lacks the key, the exception leaves code as "" and the empty code
                    // is still returned.
                    code = objects.get(position).getString(resultCode);
                    if (resultCode.equals("pc"))
                        billnum = objects.get(position).getString("bill_num");
				} catch (JSONException e) {
					e.printStackTrace();
				}
                i.putExtra("code", code);
                i.putExtra("name", names.get(position));
                if (resultCode.equals("pc"))
                    i.putExtra("project_bill", billnum);
                i.putExtra("title", title);
                SelectActivity.this.setResult(Activity.RESULT_OK, i);
				SelectActivity.this.finish();
			}
		});

		initData(0);
	}
	
	@Override
	public void loadMore() {
		// a full page of 15 rows means more may follow
		if(names.size() != (page + 1) * 15){	
			listView.onLoadComplete();
		}else{
			page++;
			initData(page);
		}
	}

	private void initData(final int page) {
		// Only the first page shows the dialog, and the handler dismisses it, so loading a later
		// page relies on the dialog from the first page. A dialog still showing is kept, not stacked.
		if (page == 0 && (progressDialog == null || !progressDialog.isShowing())) progressDialog = ProgressDialog.show(SelectActivity.this, null, "正在加载", true, false);
		// Snapshot of the filter at call time, used both in the request and in the check that
		// decides whether these rows are kept.
		final String query = filter;
		final ArrayList<String> newNames = new ArrayList<String>();
		final ArrayList<JSONObject> newObjects = new ArrayList<JSONObject>();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The filter is URL-encoded; the page number is appended as it is.
					HttpGet get = new HttpGet(url + page + "&filter=" + URLEncoder.encode(query, "UTF-8"));
		    		
		    		get.getParams().setParameter("http.useragent",System.getProperty("http.agent"));
		            HttpClient client = new DefaultHttpClient();

                    // Takes the WebView's cookies for this address, so the request carries the
                    // same session as the app's web pages.
                    String cookie = CookieManager.getInstance().getCookie(url + page);
                    get.setHeader("Cookie", cookie);

		            // An exception leaves this at "refresh", so the catch shows its own toast
		            // while the handler still closes the dialog and refreshes the list.
		            String operation = "refresh";
		            InputStream inputStream = null;
	            	try {
		                HttpResponse response = client.execute(get);
		                HttpEntity entity = response.getEntity();
		                inputStream = entity.getContent();
		                // The body is always decoded as GB2312, whatever the response headers say.
		                BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream,"gb2312"));
		                String insertData = "";
		                String line = "";
		                // readLine drops line breaks; joining the lines is harmless for JSON.
		                while ((line = reader.readLine()) != null) {
		                    insertData = insertData + line;
		                }
		                JSONObject jsonobject = new JSONObject(insertData);
                        // A missing success key, or any value but "true", gives "error", which
                        // leaves the list unrefreshed and shows a toast.
                        if (jsonobject.has("success")) {
                            String success = jsonobject.getString("success");
                            if (success.equals("true")) {
                                if (showName.equals("time")) {
                                    // Each value is wrapped under the resultCode key so the click
                                    // handler reads it back as the code, just like a normal row.
                                    newObjects.add(new JSONObject().put(resultCode, jsonobject.getString("firstTime")));
                                    newObjects.add(new JSONObject().put(resultCode, jsonobject.getString("time")));
                                    newObjects.add(new JSONObject().put(resultCode, jsonobject.getString("lastTime")));
                                    newNames.add(jsonobject.getString("firstTime"));
                                    newNames.add(jsonobject.getString("time"));
                                    newNames.add(jsonobject.getString("lastTime"));
                                } else {
                                    JSONArray jsonArray = jsonobject.getJSONArray("rows");
                                    for ( int i = 0; i < jsonArray.length(); ++i ) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        // The rows are gathered here and handed to the lists on
                                        // the UI thread, where the adapter is notified.
                                        newObjects.add(jsonObject);
                                        newNames.add(jsonObject.getString(showName));
                                    }
                                }
                            } else {
                                operation = "error";
                            }
                        } else {
                            operation = "error";
                        }
		            }catch(Exception e){
		                e.printStackTrace();
		                runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        Toast.makeText(SelectActivity.this, "取数失败", Toast.LENGTH_SHORT).show();
		                    }
		                });
		            }finally{
		            	try{
		        			// Posted before the handler message, and both run in order on the main
		        			// thread's queue, so the lists are filled before handleMessage calls
		        			// notifyDataSetChanged.
		        			runOnUiThread(new Runnable() {
		        				@Override
		        				public void run() {
		        					// Only rows of the filter still typed join the lists.
		        					if (query.equals(filter)) {
		        						objects.addAll(newObjects);
		        						names.addAll(newNames);
		        					}
		        				}
		        			});
		        			Message msg = myHandler.obtainMessage();

			                Bundle bundle = new Bundle();
			                bundle.putString("operation", operation);
			                msg.setData(bundle);
			                myHandler.sendMessage(msg);
		                
		                    // Closed last: if the request failed before any content, inputStream
		                    // is null and the exception comes only after the message has been
		                    // sent.
		                    inputStream.close();
		            	}catch(Exception e){
		            		e.printStackTrace(); 
		            	}
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}	

	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String state = bundle.getString("operation");
			if(state.equals("refresh")){
				progressDialog.dismiss();
				listView.onLoadComplete();
				adapter.notifyDataSetChanged();
			}else if(state.equals("error")){
				progressDialog.dismiss();
				Toast.makeText(SelectActivity.this, "取数失败", Toast.LENGTH_LONG).show();
			}else if(state.equals("finish")){
				
			}else if(state.equals("recognise")){
				
			}
		}
	}
}
