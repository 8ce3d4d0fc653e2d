/*
 * Edits one news filter held by the bound news service, or builds a new one when the service has
 * no current filter. onCreate builds the form and binds to the service. The form is filled only
 * once the binding completes, because InitValue, both spinners and the save handler read the
 * service's fields. The current filter is shared with the screen that opens this one, which sets
 * or clears it beforehand. Saving writes the form back into that filter, stores it in the
 * database, calls the service's Update_Filter and closes the screen.
 */
package com.velterix.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.NewsFilter;
import com.velterix.lib.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import net.velterix.NewsReader.R;

public class Activity_FilterInfo extends Activity {
	CheckBox CB_FilterSubject, CB_FilterFrom;
	EditText ET_FilterName, ET_FilterSubject, ET_FilterFrom;
	LinearLayout LL_FilterSubject, LL_FilterFrom;
	private Spinner SP_Execute, SP_FilterGroup;
	TextView TV_Title;
	/**
	 * Set in onServiceConnected and cleared on disconnect; InitValue reads it without a null
	 * check.
	 */
	private NewsService MyService = null;// 服务

	private ServiceConnection conn = new ServiceConnection() { // 初始化时关联该类
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyService = ((NewsService.MyBinder) service).getService();
			// Filling the form here rather than in onCreate ensures MyService and its filter data
			// are available.
			InitValue();
		}

		public void onServiceDisconnected(ComponentName name) {
			MyService = null;
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Global.Theme_ID);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activety_filter);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_title);

		TV_Title = (TextView) findViewById(R.id.TV_Title);

		// 返回系统主控
		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity_FilterInfo.this.finish();
			}
		});
		// 确定按钮
		ImageButton IB_OK = (ImageButton) findViewById(R.id.IB_Function);
		IB_OK.setBackgroundResource(R.drawable.bt_ok);
		IB_OK.setOnClickListener(OnClick_Update);

		ET_FilterName = (EditText) findViewById(R.id.ET_FilterName);
		ET_FilterSubject = (EditText) findViewById(R.id.ET_FilterSubject);
		ET_FilterFrom = (EditText) findViewById(R.id.ET_FilterFrom);

		LL_FilterSubject = (LinearLayout) findViewById(R.id.LL_FilterSubject);
		LL_FilterFrom = (LinearLayout) findViewById(R.id.LL_FilterFrom);

		CB_FilterSubject = (CheckBox) findViewById(R.id.CB_FilterSubject);
		CB_FilterSubject
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// InitValue's setChecked calls fire this listener when the state changes,
						// so a stored enabled flag also reveals its input row.
						if (isChecked) {
							LL_FilterSubject.setVisibility(View.VISIBLE);
						} else {
							LL_FilterSubject.setVisibility(View.GONE);
						}
					}
				});

		CB_FilterFrom = (CheckBox) findViewById(R.id.CB_FilterFrom);
		CB_FilterFrom
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							LL_FilterFrom.setVisibility(View.VISIBLE);
						} else {
							LL_FilterFrom.setVisibility(View.GONE);
						}
					}
				});

		// 先绑定新闻服务，再获取过滤器信息
		if (MyService == null) {
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * With no current filter, the form defaults to the first execute option and the all-groups
	 * row. Otherwise it copies the filter's fields, and its Group value is matched against
	 * subscribed newsgroups in GetAllGroups.
	 */
	private void InitValue() {
		int selExec = 0;
		String SelGroup = getString(R.string.str_AllmyGroups);

		if (MyService.Cur_NewsFilter != null) {
			NewsFilter s = MyService.Cur_NewsFilter;
			TV_Title.setText(s.Name);
			ET_FilterName.setText(s.Name);
			ET_FilterSubject.setText(s.Subject);
			ET_FilterFrom.setText(s.From);
			CB_FilterFrom.setChecked(s.getFilterEnable_From());
			CB_FilterSubject.setChecked(s.getFilterEnable_Subject());

			SelGroup = s.Group;
			selExec = s.Execute;
		} else {
			TV_Title.setText(getString(R.string.str_FilterEdit));
			ET_FilterName.setText("New Filter");
		}
		SelectExec(selExec);
		GetAllGroups(SelGroup);
	}

	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(conn);
		super.onDestroy();
	}

	private void SelectExec(int sel) {
		/* 实例化下拉框 */
		SP_Execute = (Spinner) findViewById(R.id.SP_Execute);
		ArrayAdapter<CharSequence> Adapter_Sp = ArrayAdapter
				.createFromResource(this, R.array.filter_execute_entries,
						android.R.layout.simple_spinner_item);
		/* 将系统下拉框建立 */
		Adapter_Sp
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Execute.setAdapter(Adapter_Sp);
		/* 提出并关联适配器 */
		Adapter_Sp.notifyDataSetChanged();
		// sel is a position in the filter_execute_entries array, the same number OnClick_Update
		// later stores back into Execute.
		SP_Execute.setSelection(sel, true);
	}

	ArrayList<GroupInfo> GroupList = new ArrayList<GroupInfo>();

	/** 获取已订阅的新闻组列表 */
	private void GetAllGroups(String SelGroup) {
		// Spinner rows are the all-groups label at position 0, then every subscribed group of
		// every server in order. GroupList holds the same groups without that first row, so
		// spinner position p maps to GroupList index p - 1. Example: servers with groups [a, b]
		// and [c] give rows [All, a, b, c]; if SelGroup equals c's newsgroup, sel ends at 3. With
		// no match sel stays 0, and with duplicate newsgroups the last match wins.
		int i = 0, sel = 0;
		List<String> List_Spinner = new ArrayList<String>();
		// 实例化下拉框
		SP_FilterGroup = (Spinner) findViewById(R.id.SP_FilterGroup);
		ArrayAdapter<String> Adapter_Spinner = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, List_Spinner);
		// 将系统下拉框建立
		Adapter_Spinner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_FilterGroup.setAdapter(Adapter_Spinner);

		GroupList.clear();
		List_Spinner.clear();
		i = 1;
		List_Spinner.add(getString(R.string.str_AllmyGroups));
		for (ServerInfo s : MyService.List_Server) {
			for (GroupInfo gg : s.List_MyGroup) {
				GroupList.add(gg);
				List_Spinner.add(gg.getGroupName());
				// Matching uses the newsgroup identifier while the row shows getGroupName, so the
				// two texts can differ.
				if (gg.getNewsgroup().equals(SelGroup))
					sel = i;
				i++;
			}
		}
		// 提出并关联适配器
		Adapter_Spinner.notifyDataSetChanged();
		SP_FilterGroup.setSelection(sel, true);
	}

	private OnClickListener OnClick_Update = new OnClickListener() {
		public void onClick(View v) {
			NewsFilter s;
			// Editing in place changes the object the service already holds; a new filter exists
			// only as this local object until it is saved.
			if (MyService.Cur_NewsFilter != null) {
				s = MyService.Cur_NewsFilter;
			} else {
				s = new NewsFilter();
			}
			s.Execute = SP_Execute.getSelectedItemPosition();
			s.Name = ET_FilterName.getText().toString().trim();
			s.Subject = ET_FilterSubject.getText().toString();
			s.From = ET_FilterFrom.getText().toString();
			int sel = SP_FilterGroup.getSelectedItemPosition();
			// Position 0 is the all-groups row, saved as "All". Other positions shift down by one
			// to index GroupList, so position 3 reads GroupList.get(2).
			if (sel == 0) {
				s.Group = "All";
			} else {
				sel--;
				s.Group = GroupList.get(sel).getNewsgroup();
			}

			s.SetEnableFlag(CB_FilterSubject.isChecked(),
					CB_FilterFrom.isChecked(), sel > 0);

			// The database is written before the service's Update_Filter call, and the screen
			// closes only after both.
			MyService.nntpUtils.mySQLData.Update_Filter(s);// 保存数据库
			MyService.Update_Filter();
			Activity_FilterInfo.this.finish();
		}
	};
}
