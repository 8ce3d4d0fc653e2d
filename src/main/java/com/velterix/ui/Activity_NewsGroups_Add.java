/*
 * Lets the user pick a news server from a dropdown, add a new one, or browse and subscribe to
 * newsgroups on the selected server. onCreate binds to NewsService, and once connected
 * ListServer_Refresh rebuilds the dropdown from the service's server list plus a trailing
 * add-server entry. It also switches the keyword field and the list between group-filter mode and
 * host-entry mode. The refresh button runs Update_List_AllGroup to fetch matching groups, or
 * Test_Server to probe a typed host before opening Activity_ServerInfo. Server list, selected
 * index and current server live in the service and are changed by the spinner and list handlers.
 */
package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.NNTPClient;

public class Activity_NewsGroups_Add extends Activity {
	/**
	 * Hint texts put into ET_KeyWord; the click, focus and refresh code compare against them so a
	 * hint is not taken as a real host or filter.
	 */
	private static final String DefaultHost = "news.YourUsenetHost";
	private static final String DefaultFilter = "For example:alt.books";
	//UI
	ImageButton   IB_Setup;
	ProgressBar   PB_ProgressBar;
	EditText      ET_KeyWord;
	Button        BT_Refresh;
	TextView      TV_TopInfo;
	TextView      TV_Answer;
	LinearLayout  LL_Filter;
	
	private ListView LV_classify;
	private Spinner SP_Select;
    private List<String> List_Spinner = new ArrayList<String>();
    private ArrayAdapter<String> Adapter_Spinner;
    
    TextView      TV_Title;
    Adapter_Object listItemAdapter;
	
    /**
     * Lower-cased group filter used by the background fetch; it is empty when the field still
     * holds the filter hint.
     */
    String strKeyWord="MyGroups";
	// Service
	private NewsService MyService=null;
	boolean isBackEnable=true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the custom title feature must be set before setContentView, because
        // Android rejects requestWindowFeature once content has been set.
        setTheme(Global.Theme_ID);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_newsgroup_select);        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);               
        
        //Title
        IB_Setup= (ImageButton) findViewById(R.id.IB_Function);
        IB_Setup.setBackgroundResource(R.drawable.bt_ok);
        IB_Setup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
        
        ImageButton IB_LogoImg= (ImageButton) findViewById(R.id.IB_LogoImg);
        IB_LogoImg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        //Fresh and Filter
        PB_ProgressBar = (ProgressBar) findViewById(R.id.PB_ProgressBar);
        ET_KeyWord= (EditText) findViewById(R.id.ET_KeyWord);
        BT_Refresh= (Button) findViewById(R.id.BT_Refresh);
     	BT_Refresh.setOnClickListener(OnClick_Refresh);
     	
     	TV_TopInfo =(TextView) findViewById(R.id.TV_TopInfo);
     	TV_Answer =(TextView) findViewById(R.id.TV_Answer);
     	LL_Filter = (LinearLayout) findViewById(R.id.LL_Filter);
    	
        //Server List
    	SP_Select= (Spinner) findViewById(R.id.SP_Select);
    	// The spinner stays invisible; BT_Drop opens its dropdown through performClick and
    	// TV_Title shows the current choice.
    	SP_Select.setVisibility(View.INVISIBLE);
    	Adapter_Spinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,List_Spinner); 
    	Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
        SP_Select.setAdapter(Adapter_Spinner);              
        SP_Select.setOnItemSelectedListener(SpinnerOnItemSelected);
        TV_Title  = (TextView) findViewById(R.id.TV_Title);
        Button BT_Drop = (Button) findViewById(R.id.BT_Drop);
        BT_Drop.setVisibility(View.VISIBLE);
        BT_Drop.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SP_Select.performClick();				
			}
		});
        //List
        LV_classify = (ListView) findViewById(R.id.LV_MyList);                
        LV_classify.setOnItemClickListener(Classify_OnClick);
        LV_classify.setOnItemLongClickListener(Classify_OnLongClick);
        // Rows show either ServerInfo or GroupInfo items, depending on which SetList_ method was
        // called last.
        listItemAdapter=new Adapter_Object(this, R.layout.mlist_item_news,
        																				R.id.TV_Name,
        																				R.id.TV_From,
        																				R.id.IV_State,        																				
        																				R.id.TV_Info,
        																				R.id.TV_Date,
        																				R.id.IV_Watch);
  	    LV_classify.setAdapter(listItemAdapter);
  	  	  	  	        
        // A fresh instance starts with MyService null, so onCreate binds; BIND_AUTO_CREATE starts
        // the service if needed and setPackage limits the action to this app.
        if(MyService==null){
    		Intent intent_s = new Intent();
    		intent_s.setAction("VelteRix.NewsReader");
    		intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Service.BIND_AUTO_CREATE);	  
		}	        
	}	
	@Override
	protected void onResume() {	
		super.onResume();
		// Picks up servers added or removed in other screens; on first start the bind is not done
		// yet, so conn triggers the refresh instead.
		if(MyService!= null)ListServer_Refresh();							
	}
	
	//Fresh Spinner and TopInfo
	private void ListServer_Refresh(){		
		// Detached while rebuilding because setSelection would fire onItemSelected, which calls
		// this method again; it is reattached at the end.
		SP_Select.setOnItemSelectedListener(null);
		List_Spinner.clear();
		for(ServerInfo s:MyService.List_Server){
			List_Spinner.add(s.Host);				
		}
		// The last entry is the add-server item, so an index equal to List_Server.size() means
		// host-entry mode. With 2 servers, positions 0 and 1 are hosts and 2 is add-server.
		List_Spinner.add(getResources().getString(R.string.str_AddServer));		
		Adapter_Spinner.notifyDataSetChanged();		
		
		// Clamps after a deletion: with index 3 and one of three servers removed, size is 2, so
		// the index becomes 2, the add-server entry.
		if(MyService.Index_ServerSelected > MyService.List_Server.size()){
			MyService.Index_ServerSelected = MyService.List_Server.size();
		}     		
		SP_Select.setSelection(MyService.Index_ServerSelected,true);
		
		if(MyService.Index_ServerSelected < MyService.List_Server.size()){ //以选择服务器			
			ServerInfo s=MyService.List_Server.get(MyService.Index_ServerSelected);
			TV_TopInfo.setText(R.string.str_Info_GroupFilter);
			ET_KeyWord.setText(DefaultFilter);
			// Click and focus both clear the hint so a filter can be typed at once; typed text is
			// left as is.
			ET_KeyWord.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					if(ET_KeyWord.getText().toString().equals(DefaultFilter))
				       ET_KeyWord.setText("");					   	
				}
			});
		  ET_KeyWord.setOnFocusChangeListener(new OnFocusChangeListener() {		
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus&&ET_KeyWord.getText().toString().equals(DefaultFilter))
					       ET_KeyWord.setText("");					
				}
			});
			// In group mode the list shows the server's subscribed groups until a fetch replaces
			// them.
			TV_Answer.setText(getString(R.string.str_Group_Exist,s.List_MyGroup.size()));		
			listItemAdapter.SetList_GroupInfo(s.List_MyGroup);						
		}else{
			TV_TopInfo.setText(R.string.str_ServerHost);	
			ET_KeyWord.setText(DefaultHost);			
			ET_KeyWord.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// In host mode the hint becomes "news." and the cursor goes after its 5
					// characters, so the user types only the rest of the host.
					if(ET_KeyWord.getText().toString().equals(DefaultHost))
				        {
						ET_KeyWord.setText("news.");
					    ET_KeyWord.setSelection(5);}					   	
				}
			});
		  ET_KeyWord.setOnFocusChangeListener(new OnFocusChangeListener() {		
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus&&ET_KeyWord.getText().toString().equals(DefaultHost))
				        {
						ET_KeyWord.setText("news.");
					    ET_KeyWord.setSelection(5);}					
				}
			});
			TV_Answer.setText(getString(R.string.str_Server_Exist,MyService.List_Server.size()));		
			listItemAdapter.SetList_ServerInfo(MyService.List_Server);
		}    	    	
		listItemAdapter.notifyDataSetChanged();
		SP_Select.setOnItemSelectedListener(SpinnerOnItemSelected);
		// Shows the host or the add-server label; the clamp above keeps the index inside
		// List_Spinner.
		TV_Title.setText(List_Spinner.get(MyService.Index_ServerSelected));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(conn);				
		super.onDestroy();
	}
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			MyService = ((NewsService.MyBinder) binder).getService();
			// The first refresh happens here, since onResume ran before the service was available.
			ListServer_Refresh();
		}

		public void onServiceDisconnected(ComponentName name) {
			MyService = null;						
		}
	};
	//Fresh Click
	private ArrayList<GroupInfo> tmpGroupList = null;
	private View.OnClickListener OnClick_Refresh = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			// Positions below the last adapter index are real servers; the last one is add-server.
			int pos= SP_Select.getSelectedItemPosition();
			int max=Adapter_Spinner.getCount()-1;
			if(pos<max){
				ServerInfo s=MyService.List_Server.get(pos);
				strKeyWord = ET_KeyWord.getText().toString().toLowerCase();
				// A field still holding the filter hint means no filter, sent as "".
				if(strKeyWord.equals(DefaultFilter.toLowerCase()))strKeyWord="";
				// Clears the list right away so old results are not shown while the fetch runs.
				tmpGroupList = null;				
				listItemAdapter.SetList_GroupInfo(tmpGroupList);
				listItemAdapter.notifyDataSetChanged();
		    new Update_List_AllGroup().execute(s.Host);
			}else{
				// The default port is always appended, so split yields at least two parts. For
				// "host:563" the parts are host, 563 and the default, and index 1 keeps the typed
				// port. Text of 5 characters or fewer, such as the bare "news." prefix, is
				// ignored.
				String strTmp=ET_KeyWord.getText().toString().trim();
				if(strTmp.length()>5)
				{
					strTmp=strTmp+":"+ServerInfo.DEFAULT_PORT;
					String []strInfo=strTmp.split(":");
					String Host = strInfo[0];
			    	String Port = strInfo[1];
			    	new Test_Server().execute(Host,Port);			
				}
			}
		}		
	};
	
	private AdapterView.OnItemSelectedListener SpinnerOnItemSelected = new AdapterView.OnItemSelectedListener() {
		  public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {			
			// Stores the choice in the service so other screens and later refreshes see it, then
			// redraws for the new mode.
			MyService.Index_ServerSelected = pos;			
			ListServer_Refresh();			
		  }

		public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	private OnItemLongClickListener Classify_OnLongClick = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
			// Only server rows act on a long press. Returning true consumes the event for group
			// rows too.
			Object obj = listItemAdapter.getItem(position);	
			if(obj.getClass()==ServerInfo.class){
				final ServerInfo s = (ServerInfo) obj;
				
				new  AlertDialog.Builder(Activity_NewsGroups_Add.this).setTitle(R.string.str_Warning).setMessage(getResources().getString(R.string.str_ReMove_Message,s.Host))
				.setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes from the database and then from the in-memory list; the refresh
						// then clamps the selected index.
						MyService.nntpUtils.mySQLData.Delete_Host(s);						
						MyService.List_Server.remove(s);
						ListServer_Refresh();					
						
					}
				}).setNegativeButton(R.string.str_Cancel, null).show();
			}
			return true;
		}
	};	
	
	private OnItemClickListener Classify_OnClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {				
			Object obj = listItemAdapter.getItem(pos);			
			
			if(obj.getClass()==ServerInfo.class){
				// Uses the row position as an index into List_Server, relying on server rows
				// following that list's order.
				MyService.Cur_ServerInfo= MyService.List_Server.get(pos);
				Intent intent = new Intent();
				// An existing server is opened with Cur_ServerInfo set and only the host as extra;
				// Test_Server opens a new one with Cur_ServerInfo null and the port added.
				intent.putExtra("strHost",MyService.Cur_ServerInfo.Host);
				intent.setClass(Activity_NewsGroups_Add.this, Activity_ServerInfo.class);					
				startActivity(intent);				
			}
			if(obj.getClass()==GroupInfo.class){
				GroupInfo g = (GroupInfo) obj;
				// Toggles the subscription in the service and mirrors the flag on the row object,
				// so the redraw shows the new state without a refetch.
				if(g.isMyGroup) {
					MyService.RemoveFor_MyGroups(g);
					g.isMyGroup=false;
				}
				else {
					MyService.AddTo_MyGroups(g);
					g.isMyGroup=true;
				}
				listItemAdapter.notifyDataSetChanged();				
			}
		}
	};
	/**
	 * Probes a typed host by opening an NNTP connection with a 5-second connect timeout. The
	 * returned string is "Success" or an error text, and onPostExecute acts on it.
	 */
	private class Test_Server extends AsyncTask<String, Object, String>{
		String Host;
		int port;
		@Override
		protected void onPreExecute(){
			// Hides the OK button and disables refresh while the probe runs, so the button cannot
			// start a second one.
			IB_Setup.setVisibility(View.INVISIBLE);
			PB_ProgressBar.setVisibility(View.VISIBLE);
			BT_Refresh.setEnabled(false);		
		}		

		@Override
		protected String doInBackground(String... params) {			
			boolean ret=false;
			NNTPClient client;
			Host  = params[0];			
			try{
			   // Port text that does not parse falls back to ServerInfo.DEFAULT_PORT.
			   port= Integer.parseInt(params[1]);
			}catch(Exception e){
			 port = ServerInfo.DEFAULT_PORT;}			
	    	client = new NNTPClient();
	    	try {	    		
	    		client.setConnectTimeout(5000);
				client.connect(Host,port);				
				ret=true;
			} catch (Exception e) {
			e.printStackTrace();				
			// A connect failure returns the exception text, which becomes the dialog message.
			return e.toString();}	    	
	    	try {
	    		// Closes the probe connection before reporting; an error while disconnecting is
	    		// also reported as failure.
	    		if(client.isConnected()) client.disconnect();
	    		return (ret)?"Success":"Ping Fail";
			} catch (Exception e) {
				e.printStackTrace();
				return e.toString();
			}			
		}	

		@Override
		protected void onProgressUpdate(Object... value) {

		}
		
		@Override
		protected void onPostExecute(String err){
			PB_ProgressBar.setVisibility(View.INVISIBLE);
			IB_Setup.setVisibility(View.VISIBLE);
			BT_Refresh.setEnabled(true);			
			// Only the exact string "Success" opens server setup, with host and port passed as
			// string extras.
			if(err.equals("Success")){
				MyService.Cur_ServerInfo= null;
				Intent intent = new Intent();
				intent.putExtra("strHost",Host);
				intent.putExtra("strPort", String.valueOf(port));
				intent.setClass(Activity_NewsGroups_Add.this, Activity_ServerInfo.class);					
				startActivity(intent);			
			}else{
				new  AlertDialog.Builder(Activity_NewsGroups_Add.this)
				           .setTitle(R.string.str_ConnentFail)
				           .setMessage(err)
				           .setPositiveButton(R.string.str_OK, null).show();			
					
			}
		}
	}
    /**
     * Fetches the selected server's groups matching strKeyWord on a background thread. The result
     * goes through the shared tmpGroupList field and is applied on the UI thread in onPostExecute.
     */
    private class Update_List_AllGroup extends AsyncTask<String, Object, Integer> {		
		    @Override
		    protected void onPreExecute(){
		    	IB_Setup.setVisibility(View.INVISIBLE);
				PB_ProgressBar.setVisibility(View.VISIBLE);
				BT_Refresh.setEnabled(false);
				TV_Answer.setText(R.string.str_Updating);
		    }
		    @Override
			protected Integer doInBackground(String... params) {		    	 
		    	// Reads the server by Index_ServerSelected instead of the host parameter; this is
		    	// the clicked server as long as the selection does not change during the fetch.
		    	ServerInfo s=MyService.List_Server.get(MyService.Index_ServerSelected);	
		    	tmpGroupList=MyService.nntpUtils.NNTP_Get_ListAllGroups(s, strKeyWord);
				return 0;
			}	 
		    @Override
			protected void onProgressUpdate(Object... value) {
			}			
			@Override
			protected void onPostExecute(Integer err) {				
				// Replaces the list cleared by the refresh click with the fetched groups, then
				// restores the controls hidden in onPreExecute.
				listItemAdapter.SetList_GroupInfo(tmpGroupList);
				listItemAdapter.notifyDataSetChanged();
				TV_Answer.setText(getString(R.string.str_Group_Exist,tmpGroupList.size()));
				PB_ProgressBar.setVisibility(View.INVISIBLE);
				IB_Setup.setVisibility(View.VISIBLE);
				BT_Refresh.setEnabled(true);				
			}
	 }
}
