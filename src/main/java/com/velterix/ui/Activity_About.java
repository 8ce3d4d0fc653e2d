/*
 * Shows an About page in a WebView under the app's custom title bar, with both title buttons
 * closing the screen. The page is the about.html asset used as a format template, filled with
 * Global.Theme_CssName and a version sentence built from this package's installed version name.
 */
package com.velterix.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velterix.lib.Global;

import net.velterix.NewsReader.R;

public class Activity_About extends Activity {
	WebView WV_View;// 信息浏览
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before any view is inflated so the layout uses Global.Theme_ID. The
		// custom title must be requested before setContentView and can only be installed after it.
		setTheme(Global.Theme_ID);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_webview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_title);
		// 返回系统主控
		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity_About.this.finish();
			}
		});
		// 确定按钮
		ImageButton IB_Setup = (ImageButton) findViewById(R.id.IB_Function);
		IB_Setup.setBackgroundResource(R.drawable.bt_ok);
		IB_Setup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Activity_About.this.finish();
			}
		});
		TextView TV_Title = (TextView) findViewById(R.id.TV_Title);
		TV_Title.setText(getResources().getString(R.string.str_About));
		WV_View = (WebView) findViewById(R.id.WV_View);
		WV_View.setScrollbarFadingEnabled(true);
		WV_View.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Stays empty if opening the asset throws, so the WebView shows a blank page. If the
		// package lookup fails instead, it keeps the raw strFormat_About text unformatted.
		String strLogo = "";
		try {
			String strFormat = Global.GetString(getAssets().open("about.html"));
			strLogo = getResources().getString(R.string.strFormat_About);
			// 读取本程序版本信息

			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					"net.velterix.NewsReader", PackageManager.GET_ACTIVITIES);
			String cPackageName = packInfo.packageName;
			String cVersionName = packInfo.versionName;
			int cVersionCode = packInfo.versionCode;
			System.out.print(cPackageName + cVersionName + cVersionCode);

			// The version name fills the resource string's format slot. That sentence and the
			// theme CSS name then fill the template's two slots, in that order.
			strLogo = String.format(strLogo, cVersionName);
			strLogo = String.format(strFormat, Global.Theme_CssName, strLogo);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Relative references inside the generated HTML resolve against the work directory.
		String baseUrl = "file:///" + Global.GetDir_Work();
		WV_View.loadDataWithBaseURL(baseUrl, strLogo, "text/html", "utf-8",
				null);
	}

}
