/*
 * Lists the news filters held by the bound service and lets the user edit one, start a new one or
 * delete one. The choice reaches Activity_FilterInfo through the service's Cur_NewsFilter field:
 * it is set to the tapped filter, or cleared for a new one, before that activity starts. The list
 * is first filled when the binding completes and refreshed on each later resume, so edits saved in
 * the editor show on return. Deleting writes the database, calls the service's Update_Filter and
 * refreshes at once.
 */
package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.Global;
import com.velterix.lib.NewsFilter;

import net.velterix.NewsReader.R;

public class Activity_FilterManager extends Activity {
	Button BT_Refresh;
	EditText ET_KeyWord;
	ImageButton IB_Setup;
	LinearLayout LL_Filter;
	String strKeyWord = "MyGroups";// 查询关键字
	private ListView LV_classify;
	TextView TV_TopInfo, TV_Answer;
	Adapter_Object listItemAdapter;
	/**
	 * Null until the binding completes. onResume checks it, so a resume before then skips the
	 * refresh and leaves the first fill to onServiceConnected.
	 */
	private NewsService MyService = null;// 服务
	boolean isBackEnable = true;

	private ServiceConnection conn = new ServiceConnection() { // 初始化时关联该类
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyService = ((NewsService.MyBinder) service).getService();
			// The adapter is pointed at the service's own filter list; ListNewsFilter_Refresh then
			// sets it again along with the header texts.
			listItemAdapter.SetList_Filter(MyService.nntpUtils.List_NewsFilter);
			ListNewsFilter_Refresh();
		}

		public void onServiceDisconnected(ComponentName name) {
			MyService = null;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Global.Theme_ID);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_newsgroup_select);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_title);

		TextView TV_Title = (TextView) findViewById(R.id.TV_Title);
		TV_Title.setText(getString(R.string.str_FilterManager));

		// 确定按钮
		IB_Setup = (ImageButton) findViewById(R.id.IB_Function);
		IB_Setup.setBackgroundResource(R.drawable.bt_ok);
		IB_Setup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity_FilterManager.this.finish();
			}
		});
		// 返回系统主控
		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity_FilterManager.this.finish();
			}
		});

		ET_KeyWord = (EditText) findViewById(R.id.ET_KeyWord);
		// Disabled so it acts as a read-only label; ListNewsFilter_Refresh fills it with the
		// str_FilterNext text.
		ET_KeyWord.setEnabled(false);// 设置EditText属性为不可用
		BT_Refresh = (Button) findViewById(R.id.BT_Refresh);
		// This button opens the editor for a new filter, despite its name.
		BT_Refresh.setOnClickListener(OnClick_Refresh);

		TV_TopInfo = (TextView) findViewById(R.id.TV_TopInfo);
		TV_Answer = (TextView) findViewById(R.id.TV_Answer);
		LL_Filter = (LinearLayout) findViewById(R.id.LL_Filter);

		LV_classify = (ListView) findViewById(R.id.LV_MyList);
		LV_classify.setOnItemClickListener(Classify_OnClick);
		// A long press deletes and a short tap edits. The long-press handler returns true, so the
		// gesture is consumed.
		LV_classify.setOnItemLongClickListener(Classify_OnLongClick);
		// 实例化自定义适配器
		listItemAdapter = new Adapter_Object(this,
				R.layout.mlist_item_news, R.id.TV_Name, R.id.TV_From,
				R.id.IV_State, R.id.TV_Info, R.id.TV_Date, R.id.IV_Watch);
		// 设置数据适配器
		LV_classify.setAdapter(listItemAdapter);

		// 先绑定新闻服务，再获取过滤器列表
		if (MyService == null) {
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Returning from Activity_FilterInfo lands here, which makes saved edits and new filters
	 * appear.
	 */
	protected void onResume() {
		super.onResume();

		if (MyService != null) {
			ListNewsFilter_Refresh();
		}

	}

	protected void onDestroy() {
		unbindService(conn);
		super.onDestroy();
	}

	/** 刷新过滤器列表 */
	private void ListNewsFilter_Refresh() {
		// The count line is cleared first and refilled only when at least one filter exists, so an
		// empty list shows no count.
		TV_TopInfo.setText(null);
		ET_KeyWord.setText(getString(R.string.str_FilterNext));
		TV_Answer.setText("");
		if (MyService.nntpUtils.List_NewsFilter.size() > 0) {
			TV_Answer.setText(getResources().getString(
					R.string.str_Filter_Exist,
					MyService.nntpUtils.List_NewsFilter.size()));
		}
		listItemAdapter.SetList_Filter(MyService.nntpUtils.List_NewsFilter);
		listItemAdapter.notifyDataSetChanged();
	}

	private OnClickListener OnClick_Refresh = new OnClickListener() {
		public void onClick(View v) {
			// Clearing the shared current filter makes Activity_FilterInfo treat the form as a new
			// filter. This must happen before startActivity because the editor reads the field
			// once it is bound.
			MyService.Cur_NewsFilter = null;
			Intent intent = new Intent();
			intent.setClass(Activity_FilterManager.this,
					Activity_FilterInfo.class);
			startActivity(intent);
		}
	};

	/** 列表长按事件：删除过滤器 */
	private OnItemLongClickListener Classify_OnLongClick = new OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Object obj = listItemAdapter.getItem(position);

			// Only items whose class is exactly NewsFilter are acted on; anything else is ignored.
			if (obj.getClass() == NewsFilter.class) {
				// Declared final so the dialog's button handler can use it after this method
				// returns. Nothing is deleted unless the user confirms.
				final NewsFilter f = (NewsFilter) obj;
				new AlertDialog.Builder(Activity_FilterManager.this)
						.setTitle(R.string.str_Warning)
						.setMessage(
								getResources().getString(
										R.string.str_ReMove_Message, f.Name))
						.setPositiveButton(R.string.str_OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Removes the filter from the database first, then calls
										// the service's Update_Filter, then redraws the list and
										// count.
										MyService.nntpUtils.mySQLData
												.Delete_Filter(f);
										MyService.Update_Filter();
										ListNewsFilter_Refresh();
									}
								}).setNegativeButton(R.string.str_Cancel, null)
						.show();
			}
			return true;
		}
	};

	/** 列表单击事件：编辑过滤器 */
	private OnItemClickListener Classify_OnClick = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object obj = listItemAdapter.getItem(position);

			if (obj.getClass() == NewsFilter.class) {
				NewsFilter s = (NewsFilter) obj;
				// The editor changes this object in place, so its edits show in this list on
				// resume.
				MyService.Cur_NewsFilter = s;// 设置当前过滤器
				Intent intent = new Intent();
				intent.setClass(Activity_FilterManager.this,
						Activity_FilterInfo.class);
				startActivity(intent);
			}
		}
	};
}
