/*
 * Lists the header lines of the article held by the bound service's aTmp as name/value rows, and
 * lets the user choose a charset that the values are re-decoded with. onCreate builds the views
 * and binds NewsService. The spinner and list are filled only in onServiceConnected, and the click
 * handlers read MyService. The chosen charset is kept in mCharset until the confirm button writes
 * it back. The filter button seeds a new filter from the article and opens the filter editor.
 */
package com.velterix.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Global;
import com.velterix.lib.News;
import com.velterix.lib.NewsFilter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import net.velterix.NewsReader.R;

public class Activity_HeaderInfo extends Activity 
{
	private ListView LV_classify;
	
	SimpleAdapter	listItemAdapter;
	ArrayList<HashMap<String, Object>> listItem;
	
	
	Button BT_Filter;
	Button BT_Search;
	
	ImageButton	IB_Setup;
	
	
	String	str_FilePath = "";
	
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect.
	 */
	private NewsService	MyService = null;

	/**
	 * Set to the article's stored charset on connect, then replaced by each spinner choice.
	 */
	String	mCharset = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTheme(Global.Theme_ID);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.activity_news_info);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		TextView TV_Title = (TextView) findViewById(R.id.TV_Title);
		TV_Title.setText(this.getString(R.string.str_HeaderInfo));
		
		IB_Setup = (ImageButton) findViewById(R.id.IB_Function);
		IB_Setup.setBackgroundResource(R.drawable.bt_ok);
		IB_Setup.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only a real change marks the article changed and updates its stored record; an
				// unchanged charset just closes the screen.
				if(mCharset.equals(MyService.aTmp.Charset) == false)
				{
					MyService.aTmp.hasChange = true;
					MyService.aTmp.Charset = mCharset;
					MyService.nntpUtils.mySQLData.UpdateCharset_Article(MyService.aTmp);
				}
				
				finish();
			}
		});
		
		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		listItem = new ArrayList<HashMap<String, Object>>();
		LV_classify = (ListView) findViewById(R.id.LV_MyList);
		listItemAdapter = new SimpleAdapter(this,listItem,//数据源 
				R.layout.mlist_item_headerinfo,//ListItem的XML实现 
				//动态数组与ListItem对应的子项 
				new String[] {"Name", "Value"}, 
				//ListItem的XML文件里面的两个TextView ID
				new int[] {R.id.TV_Name,R.id.TV_Info} 
		);
		LV_classify.setAdapter(listItemAdapter); //为ListView绑定适配器
		
		str_FilePath = getIntent().getStringExtra("FilePath");
		
		BT_Filter = (Button) findViewById(R.id.BT_Filter);
		BT_Filter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The filter takes the article's sender and subject, and is handed to the filter
				// screen through the service's Cur_NewsFilter field rather than as an intent
				// extra.
				NewsFilter nf = new NewsFilter();
				nf.From = MyService.aTmp.getFrom(3);
				nf.Subject = MyService.aTmp.getSubject();
				nf.SetEnableFlag(true, true, false);
				nf.Name = "New Filter";
				MyService.Cur_NewsFilter = nf;
				
				Intent intent = new Intent();
				intent.setClass(Activity_HeaderInfo.this, Activity_FilterInfo.class);
				startActivity(intent);
			}
		});
		
		if (MyService == null)
		{
			// The intent is matched by action and limited to this app's own package.
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, BIND_AUTO_CREATE);
		}
	}
	
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) 
		{
			
			// The cast expects the binder to be NewsService.MyBinder.
			MyService = ((NewsService.MyBinder) rawBinder).getService();
			
			// mCharset is set before the spinner is built, so the first list is decoded with the
			// stored charset.
			mCharset = MyService.aTmp.Charset;
			GetAllCharSets(mCharset);
			
			UpdateHeader(mCharset);
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			MyService = null;
		}
	};
	
	/**
	 * Reloads the article from its file on every call, then rebuilds all rows. If loading fails,
	 * the old rows stay. Each line is split at its first colon, and the colon stays in the name:
	 * "X-Info: a:b" gives name "X-Info:" and value " a:b". Lines without a colon are skipped.
	 */
	private void UpdateHeader(String mcharset)
	{
		News n = new News(MyService);
		if(n.LoadFile_News(MyService.aTmp))
		{
			listItem.clear();
			Enumeration e;
			try {
				e = n.mime.getAllHeaderLines();
				while (e.hasMoreElements())  
				{  
					String str = (String) e.nextElement();
					
					int i = str.indexOf(':');
					if(i != -1)
					{
						String name = str.substring(0, i+1);
						String value = str.substring(i + 1);
						value = Global.ReEncode(value, mcharset);
						
						HashMap<String, Object> m = new HashMap<String, Object>();
						m.put("Name", name);
						m.put("Value", value);
						listItem.add(m);
					}
				}
			} catch (MessagingException e1) {
				// Rows added before the exception stay, and the adapter is still notified below.
				e1.printStackTrace();
			}
			
			listItemAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills the spinner with the display name of every registered charset and preselects the one
	 * matching defaultCharset.
	 */
	private void GetAllCharSets(String defaultCharset)
	{
		List<String> List_Spinner = new ArrayList<String>();
		Spinner SP_Charset = (Spinner) findViewById(R.id.SP_Charset);
		
		ArrayAdapter<String> Adapter_Spinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, List_Spinner); 
		//android.R.layout.simple_spinner_item是一个Android系统自带的item layout
		Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Charset.setAdapter(Adapter_Spinner);
		
		int index = 0;
		int sel = 0;
		// An unknown, illegal or null name makes forName throw, which leaves this fallback as the
		// name to match.
		String defaultCharsetName = "ISO-8859-1";
		try {
			defaultCharsetName = Charset.forName(defaultCharset).displayName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Map<?,?> charsets = Charset.availableCharsets();
		for(Iterator<?> iterator = charsets.values().iterator(); iterator.hasNext();)
		{
			Charset cs = (Charset) iterator.next();
			// index counts only listed charsets, so it equals the spinner position. If the third
			// listed name matches, sel is 2. With no match, sel stays 0 and the first entry is
			// chosen.
			if(cs.isRegistered())
			{
				List_Spinner.add(cs.displayName());
				if(cs.displayName().equals(defaultCharsetName))
					sel = index;
				index++;
			}
		}
		
		// set the default sel
		final int sel_Default = sel;
		SP_Charset.setSelection(sel);
		Adapter_Spinner.notifyDataSetChanged();
		
    	SP_Charset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This display name is what gets saved as the article charset on confirm. The
				// preselected entry stands for the stored name, however it is spelled.
				mCharset = position == sel_Default ? defaultCharset : parent.getItemAtPosition(position).toString();
				// Every choice, including the preselected one, rebuilds the header list with that
				// charset.
				UpdateHeader(mCharset);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	@Override
	protected void onDestroy() 
	{
		// Pairs with the bindService call made in onCreate.
		unbindService(conn);
		super.onDestroy();
    }
}
