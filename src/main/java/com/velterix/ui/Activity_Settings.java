/*
 * Shows the app's preferences from R.xml.settings and writes each current value into its summary
 * between backquotes, refreshing that text whenever a preference changes while the screen is
 * visible. Both title buttons only close the screen, so the values reach SharedPreferences through
 * the preference widgets alone. The activity binds NewsService, and in onDestroy it calls
 * Update_Settings; when that returns false, the theme is recomputed, the known screens are
 * finished and Activity_NewsGroups is started again.
 */
package com.velterix.ui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

import com.velterix.lib.Global;

import net.velterix.NewsReader.R;

/**
 * 设置
 */
public class Activity_Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private NewsService MyService = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before any content is set, and setTheme before
		// super.onCreate, so the custom title and theme take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setTheme(Global.Theme_ID);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setttings);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
		addPreferencesFromResource(R.xml.settings);
		setTitle(R.string.str_Settings);
		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity_Settings.this.finish();
			}
		});
		ImageButton IB_Save = (ImageButton) findViewById(R.id.IB_Function);
		IB_Save.setBackgroundResource(R.drawable.bt_ok);
		IB_Save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity_Settings.this.finish();
			}
		});
		if (MyService == null) {
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Service.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection conn = new ServiceConnection() {
		/** 当活动与服务绑定成功的时候调用 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only the reference is kept; the service is used in onDestroy.
			MyService = ((NewsService.MyBinder) (service)).getService();
		}

		/** 当与服务的连接断开的时候调用 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyService = null;
		}

	};

	@Override
	protected void onDestroy() {
		// On a false result the theme is recomputed and all open screens are closed and restarted
		// from Activity_NewsGroups. Without the service bound there is nothing to apply.
		if (MyService != null && !MyService.Update_Settings()) {
			// Theme_ID is run through Theme_Swap twice with the service's text size, and the
			// second result becomes the new global theme.
			int OtherTheme_ID = Global.Theme_Swap(Global.Theme_ID, MyService.pref_Text_Size);
			Global.Theme_ID = Global.Theme_Swap(OtherTheme_ID, MyService.pref_Text_Size);
			Global.Theme_Exec();
			// 关闭所有Activity
			if (Global.mActivity_MessageView != null)
				Global.mActivity_MessageView.finish();
			if (Global.mActivity_ThreadList != null)
				Global.mActivity_ThreadList.finish();
			if (Global.mActivity_NewsGroups != null)
				Global.mActivity_NewsGroups.finish();
			finish();
			// Screens shown here call setTheme(Global.Theme_ID) in onCreate, so the new
			// Activity_NewsGroups instance picks up the changed theme.
			Intent i = new Intent(this, Activity_NewsGroups.class);
			startActivity(i);
		}
		unbindService(conn);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Walks the top-level preferences and one level into each PreferenceCategory; preferences
		// nested deeper get no summary here.
		int cnt = getPreferenceScreen().getPreferenceCount();
		Preference p;
		int n;
		for (int i = 0; i < cnt; i++) {
			p = getPreferenceScreen().getPreference(i);
			if (p instanceof PreferenceCategory) {
				n = ((PreferenceCategory) p).getPreferenceCount();
				for (int j = 0; j < n; j++) {
					SetSummary(((PreferenceGroup) p).getPreference(j));
				}
			} else {
				SetSummary(p);
			}
		}
		// 注册监听器，监测设置变化
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 取消注册的监听器
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/** 在显示PreferenceScreen时,在各标签上显示简要信息 */
	private void SetSummary(Preference pref) {
		// Summary stays null for any preference that is not an EditTextPreference or
		// ListPreference, and such a preference keeps its summary unchanged.
		String Summary = null;
		if (pref instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) pref;
			Summary = etp.getText();
		}
		if (pref instanceof ListPreference) {
			ListPreference etp = (ListPreference) pref;
			if (etp.getEntry() != null) {
				Summary = etp.getEntry().toString();
			} else {
				Summary = "";
			}
		}
		if (Summary != null) {
			// The existing summary acts as a template: text before the first backquote is kept,
			// the value goes between backquotes, and the last segment is appended when there are
			// at least three. For example, "Size: `12` pt" splits into ["Size: ", "12", " pt"], so
			// a new value 14 gives "Size: `14` pt". A summary "Size" with no backquote gives
			// "Size`14`".
			Summary = "`" + Summary + "`";
			String[] ss = pref.getSummary().toString().split("`");
			if (ss.length > 0) {
				Summary = ss[0] + Summary;
			}
			if (ss.length > 2) {
				Summary += ss[ss.length - 1];
			}
			pref.setSummary(Summary);
		}
	}

	/** 当设置变化时，在各标签上显示简要信息 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Looks up the preference for the changed key so that only its summary is redrawn.
		Preference pref = findPreference(key);
		SetSummary(pref);
	}
}
