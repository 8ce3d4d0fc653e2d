/*
 * Shows one newsgroup thread in a WebView and lets the user move through it. Once NewsService is
 * bound, the current root article (List_BootArticles at Index_BootArticles) is expanded into
 * ArticleList, a depth-first list of the root and its replies. GetRange picks a window
 * [ArticleIndexStart, ArticleIndexEnd) of that list according to the show mode, and Show_NewsTree
 * renders the window as HTML from the service's format strings. The page's JavaScript calls back
 * through AndroidBridge to load bodies on a worker thread, to reply, to mark favorites, to share
 * and to open attachments. Buttons, swipes and the popup list move either inside the thread
 * (up/down) or to the neighbouring root thread (left/right).
 */
package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.News;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;

@SuppressWarnings("deprecation")
public class Activity_MessageView extends Activity
{
	/**
	 * Show modes, read from pref_article_show_mode in Create_NewsTree: ALL shows an article with
	 * its whole subtree, SUB shows an article with its first direct reply and that reply's
	 * subtree, and ONE shows a single article.
	 */
	final static int MODE_SHOW_ALL 		=0;
	final static int MODE_SHOW_SUB 		=1;
	final static int MODE_SHOW_ONE 		=2;
	ProgressBar PB_ProgressBar;
	WebView WV_View;
	ImageButton IB_Setup;
	PopupWindow window;
	private ImageView IV_Image;
	ImageButton IB_Tree;
	ImageButton IB_toUP;
	ImageButton IB_toDown;
	ImageButton IB_toLeft;
	ImageButton IB_toRight;
	TextView TV_Title;
	LinearLayout LL_ToolBar;
	String myTitle=null;
	// 根据 References 建立树形结构，以普通 List 保存
	ArrayList<Article> ArticleList = new ArrayList<Article>();
	/**
	 * Window over ArticleList: ArticleIndexStart is inclusive and ArticleIndexEnd is exclusive;
	 * Show_NewsTree renders exactly this range.
	 */
	int ArticleShowMode;
	int ArticleIndexStart=0;
	int ArticleIndexEnd=0;
	private NewsService MyService;
	// ***********************************************
	// Render News 部分
	// ***********************************************
	GroupInfo g;
	News news;
	
	private Toast toast = null;
	/**
	 * Reuses a single Toast, so a new message replaces the text already on screen instead of
	 * queuing another toast.
	 */
	private void showTextToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
	
	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() 
    {
        // position is an index into ArticleList, because the popup's adapter is built from that
        // same list; the range starting there is shown with read articles collapsed.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
        	GetRange(position);
        	Show_NewsTree(true);
        	if (window!=null)
        	{
        		window.dismiss();
        	}
        }
    };
	
	private ServiceConnection conn = new ServiceConnection()
	{
		// Runs on the main thread after bindService in onCreate; every other use of MyService
		// depends on this having happened first.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			MyService = ((NewsService.MyBinder) service).getService();
			if (MyService != null)
			{
				Article a;
				try
				{
					g = MyService.nntpUtils.gInfo;
					// Any failure here, such as an index outside List_BootArticles, is caught
					// below and sends the user back to the group list.
					a = MyService.List_BootArticles.get(MyService.Index_BootArticles);
					TV_Title.setText("Loading");
					File f_news = Global.GetFile_News(a);
					// A body already cached on disk counts as downloaded, even if the flag was not
					// set when the header was stored.
					if (f_news.exists())
					{
						a.downLoaded=true;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Intent i = new Intent(Activity_MessageView.this, Activity_NewsGroups.class);
					startActivity(i);
					finish();
					return;
				}
				
				if (a==null)
				{
					Intent i = new Intent(Activity_MessageView.this, Activity_NewsGroups.class);
					startActivity(i);
					finish();
				}
				else
				{
					// The toolbar visibility is restored from the preference here, because the
					// menu key can toggle it later.
					news = new News(MyService);
					if (MyService.pref_NavigationButtonEnable)
						LL_ToolBar.setVisibility(View.VISIBLE);
						else
						LL_ToolBar.setVisibility(View.GONE);
					Create_NewsTree(a);
				}
			}
			else
				finish();
		}
		
		public void onServiceDisconnected(ComponentName name)
		{
			MyService = null;
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTheme(Global.Theme_ID);
		
		// This static reference is cleared in onDestroy.
		Global.mActivity_MessageView = this;
		// Android requires requestWindowFeature before setContentView, and setFeatureInt for the
		// custom title only after it; reordering these lines breaks the title bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_webview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);

		Global.LogV("Activity_MessageView:onCreate");
		PB_ProgressBar = (ProgressBar) findViewById(R.id.PB_ProgressBar);
		PB_ProgressBar.setVisibility(View.INVISIBLE);
		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}

		});
		// ***********************************************
		// 顶部工具条
		// ***********************************************
		IB_Setup = (ImageButton) findViewById(R.id.IB_Function);
		IB_Setup.setBackgroundResource(R.drawable.bt_settings);
		IB_Setup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(Activity_MessageView.this, Activity_Settings.class);
				startActivity(intent);
			}

		});
		TV_Title = (TextView) findViewById(R.id.TV_Title);
		final Button BT_Drop= (Button) findViewById(R.id.BT_Drop);
		BT_Drop.setVisibility(View.VISIBLE);
		BT_Drop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				popAwindow(getWindow().getDecorView());
			}
		});
		// ***********************************************
		// 内容显示部分
		// ***********************************************
		
		IV_Image = (ImageView) findViewById(R.id.IV_Image);
		WV_View = (WebView) findViewById(R.id.WV_View);
		WV_View.setScrollbarFadingEnabled(true);
		WV_View.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WV_View.getSettings().setJavaScriptEnabled(true);
		WV_View.getSettings().setSupportZoom(true);
		// The page reaches AndroidBridge as window.android; ShowNews is how the placeholders
		// emitted by addListItem get their bodies.
		WV_View.addJavascriptInterface(new AndroidBridge(), "android");
		WV_View.setOnTouchListener(OnTouch_WebView);
		WV_View.setClickable(true);
		WV_View.setLongClickable(true);
		
		// ***********************************************
		// 底部工具条
		// ***********************************************
		LL_ToolBar= (LinearLayout) findViewById(R.id.LL_ToolBar);
		IB_toUP = (ImageButton) findViewById(R.id.IB_toUP);
		IB_toUP.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Switch_Up();
			}
		});
		IB_toLeft = (ImageButton) findViewById(R.id.IB_toLeft);
		IB_toLeft.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Switch_Left();
			}
		});
		IB_Tree = (ImageButton) findViewById(R.id.IB_Tree);
		IB_Tree.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				popAwindow(getWindow().getDecorView());
			}
		});
		IB_toRight = (ImageButton) findViewById(R.id.IB_toRight);
		IB_toRight.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Switch_Right();
			}
		});
		IB_toDown = (ImageButton) findViewById(R.id.IB_toDown);
		IB_toDown.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Switch_Down();
			}
		});
		// ***********************************************
		// 绑定服务类
		// ***********************************************
		if (MyService==null)
		{
			Intent intent_s = new Intent();
			// The service is found by action and restricted to this package; the binding completes
			// later in conn.onServiceConnected.
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onResume()
	{
		// aTmp is set by the bridge before opening Activity_HeaderInfo; if that screen changed the
		// article, the range holding it is redrawn on return.
		if ((MyService != null)&&(MyService.aTmp != null))
		{
			if (MyService.aTmp.hasChange)
			{
				MyService.aTmp.hasChange = false;
				// Resetting Last_Id makes the next ShowNews for any id start a fresh load rather
				// than return the old body.
				Last_Id = "-1";
				GetRange(ArticleList.indexOf(MyService.aTmp));
				Show_NewsTree(false);
				MyService.aTmp = null;
			}
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		Global.LogV("Activity_MessageView:onDestroy");
		unbindService(conn);
		Global.mActivity_MessageView=null;
		super.onDestroy();
	}
	
	private void popAwindow(View parent)
	{
		// The popup is built once per thread, because Create_NewsTree sets window to null; later
		// calls only show it again.
		if (window ==null)
		{
			LayoutInflater _LayoutInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = _LayoutInflater.inflate(R.layout.layout_listview, null);
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager  WM  =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);   
			WM.getDefaultDisplay().getMetrics(metrics);
			
			ListView list= (ListView)v.findViewById(R.id.LV_MyList);
			Adapter_Object adapter = new Adapter_Object(this,R.layout.mlist_item_tree,R.id.TV_Text,R.id.TV_From,R.id.IV_Icon,-1,R.id.TV_Date,R.id.IV_Flag);
			// The third argument is 22 dp in pixels, for example 240*22/160 = 33 px on a 240 dpi
			// screen.
			adapter.SetList_Article(ArticleList, g.get_Server().Charset, metrics.densityDpi*22/160);
			list.setAdapter(adapter);
			list.setItemsCanFocus(false);
			list.setOnItemClickListener(listClickListener);
			// 区域要计算。
			int h= ArticleList.size()*29*metrics.densityDpi/160+16;
			int max_h=(int) (metrics.heightPixels*0.9);
			if (h>max_h)
			{
				h=max_h;
			}
			window = new PopupWindow(v, (int) (metrics.widthPixels*0.9),h);
		}
		window.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_rounded_corners_pop));
		window.setFocusable(true);
		window.update();
		window.showAtLocation(parent, Gravity.TOP, 0, 0);
	}

	private void AddtoList(HashMap<String, Article> map,Article a)
	{
		// Adds the article, then each reply recursively, giving pre-order (each parent directly
		// before its subtree); Level is the depth from the root, which is 1. Every id in GetSubIDs
		// must be a key in map.
		ArticleList.add(a);
		ArrayList<String> sidList=a.GetSubIDs();
		if (sidList!=null)
		{
			Iterator<String> iter = sidList.iterator();
			while (iter.hasNext()) 
			{
				String sid = iter.next();
				map.get(sid).Level=a.Level+1;
				AddtoList(map,map.get(sid));
			}
		}
	}
	
	private void Create_NewsTree(Article aCur)
	{
		// window is set to null so that the popup list is rebuilt for the new ArticleList.
		WV_View.clearCache(false);
		window=null;
    	myTitle=aCur.getSubject();
    	ArticleShowMode=MyService.pref_article_show_mode;
    	ArticleIndexStart=0;
    	ArticleIndexEnd=0;
    	// 递归检索 References, Subjcet；
		aCur.CleanSubIDs();
		HashMap<String,Article>map=MyService.nntpUtils.mySQLData.Select_ArticleSub(g,aCur);
		ArticleList.clear();
		aCur.Level=1;
		AddtoList(map,aCur);
		// With ArticleIndexEnd at 0, GetRange_Next opens the first unread article of the thread,
		// or index 0 if every article is read.
		GetRange_Next();
		Show_NewsTree(true);
	}
		
	private boolean	GetRange(int start)
	{
		boolean	result=false;
		if ((start<ArticleList.size())&&(start>=0))
		{
			ArticleIndexStart=start;
			int	level=ArticleList.get(start).getReferences().length;
			if (ArticleShowMode==MODE_SHOW_ONE)
			{
				ArticleIndexEnd=start+1;
				result= true;
			}
			else 
			{
				if ((ArticleShowMode==MODE_SHOW_SUB)&&(level==0))
				{
					ArticleIndexEnd=start+1;
					result= true;
				}
				else
				{
					// 仅仅显示根节点为0的树.
					int cnt=2;
					int end;
					for (end=start+1;end<ArticleList.size();end++)
					{
						int level_tmp=ArticleList.get(end).getReferences().length;
						if (level_tmp>level)
						{
							if((ArticleShowMode==MODE_SHOW_SUB)&&(level_tmp<=level+1))
							{
								cnt--;
								if (cnt==0)
								{
									break;
								}
							}
						}
						else 
						{
							break;
						}
					}
					ArticleIndexEnd=end;
					result= true;
				}
			}
		}
		return	result;
	}

	private boolean	GetRange_Next()
	{
		boolean	result;
		int i;
		for (i = ArticleIndexEnd; i < ArticleList.size(); i++)
		{
			if (ArticleList.get(i).isNotRead)
			{
				result= GetRange(i);
				return	result;
			}
		}
		result=GetRange(ArticleIndexEnd);
		return	result;
	}
	
	private boolean	GetRange_Prev()
	{
		if (ArticleIndexStart>0)
		{
			int i;
			for (i = ArticleIndexStart-1; i >=0; i--)
			{
				if (ArticleList.get(i).isNotRead)
				{
					return GetRange(i);
				}
			}
			int	end=ArticleIndexStart;
			ArticleIndexEnd=end;
			int	level=ArticleList.get(ArticleIndexStart).getReferences().length;
			if (ArticleShowMode==MODE_SHOW_ONE)
			{
				ArticleIndexStart=end-1;
				return	true;
			}
			else 
			{
				int	start;
				// 仅仅显示根节点为0的树.
				for (start=end-1;start>=0;start--)
				{
					int level_tmp=ArticleList.get(start).getReferences().length;
					if (level_tmp>level)
					{
						// Continue;
					}
					else
					{
						break;
					}
				}
				ArticleIndexStart=start;
				return	true;
			}
		}
		return	false;
	}
	private int GetCount_notRead(int start,int end)
	{
		int count=0;
		for (int i = start; i < end; i++)
		{
			if (ArticleList.get(i).isNotRead)
			{
				count++;
			}
		}
		return	count;
	}

	private Article GetArticle(String mNumber)
	{
		Article a;
		for (int i=0;i<ArticleList.size();i++)
		{
			a=ArticleList.get(i);
			if (a.getArticleNumber().equals(mNumber))
			{
				return	a;
			}
		}
		return	null;
	}
	
	private void Show_NewsTree(boolean onlyNew)
	{
		StringBuilder buf_html = new StringBuilder();
		// 关闭服务连接。
		MyService.nntpUtils.NNTP_DisConnect();
		// The title shows a 1-based range over the thread size, for example "[3-5/12]" for start 2
		// and end 5.
		TV_Title.setText("["+(ArticleIndexStart+1)+"-"+ArticleIndexEnd+"/"+ArticleList.size()+"] "+MyService.GetLocalString(myTitle));
		int i;
		for (i = 0; i < ArticleList.size(); i++)
		{
			ArticleList.get(i).isDisplay=false;
		}
		for (i = ArticleIndexStart; i < ArticleIndexEnd; i++)
		{
			ArticleList.get(i).isDisplay=true;
		}
		int cnt=GetCount_notRead(ArticleIndexStart,ArticleIndexEnd);
		// The hide header is used only when read articles are to be collapsed and the range mixes
		// read and unread ones. If it is all read, all unread, or onlyNew is false, every article
		// is rendered.
		if (!onlyNew || cnt <= 0 || cnt >= (ArticleIndexEnd - ArticleIndexStart))
		{
			for (i=ArticleIndexStart;i<ArticleIndexEnd;i++)
			{
				buf_html.append(addListItem(i));
			}
		}
		else
		{
			// The header carries ArticleIndexStart; the page sends it back through OpenNews, which
			// reads it as a list position.
			String s=String.format(MyService.strFormat_Hide,""+ArticleIndexStart);
			buf_html.append(s);

			for (int x = ArticleIndexStart; x < ArticleIndexEnd; x++)
			{
				Article a = ArticleList.get(x);
				if (a.isNotRead)
				{
					buf_html.append(addListItem(x));
				}
			}
		}
		
		String strHtml = String.format(MyService.strFormat_Html, Global.Theme_CssName,buf_html.toString());
		strHtml=MyService.GetLocalString(strHtml);
		// With the work directory as base URL, relative paths in the generated HTML resolve there.
		String baseUrl = "file:///" + Global.GetDir_Work();
		WV_View.loadDataWithBaseURL(baseUrl, strHtml, "text/html", "utf-8", null);
    }

	private ArrayList<Uri> GetAttFile(Article a)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		try
		{
			for (File f : MyService.ExternalCacheDir.listFiles())
			{
				if (f.isFile())
				{
					String s=f.getName();
					if (s.startsWith(a.getArticleNumber()+"_"))
					{
						Uri u = Uri.fromFile(f);
						uris.add(u);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return	uris;
	}

	private String addListItem(int x)
	{
		Article a = ArticleList.get(x);
		try
		{
			String s;
			// The body is not inlined: the page script add_ID is given the article number, and the
			// text is filled in later through ShowNews.
			String strFormat="<script>add_ID('%1$s','0');</script>Loading...";
			String sBody = String.format(strFormat,a.getArticleNumber());
			String strFav="fav_off";
			if (a.isFav)
				strFav="fav_on";
			String rawSubject=a.getSubject();
			String subject=TextUtils.htmlEncode(rawSubject);
			String email=a.getFrom(2);
			String from=TextUtils.htmlEncode(a.getFrom(1));
			// A mailto button is added only when the address part contains "@". The subject is
			// URI-encoded first, and then the whole href is HTML-encoded for the attribute.
			if (email.contains("@"))
			{
				from="<a href='"+TextUtils.htmlEncode("mailto:"+email+"?subject="+Uri.encode(rawSubject))+"'><img class='sbutton' src='file:///android_asset/mailto.png'/></a>"+from;
			}

			// Format arguments in order: number, subject, size, sender, date, body placeholder,
			// and the fav_on/fav_off class.
			s=String.format(MyService.strFormat_Article,a.getArticleNumber(), subject,
					Global.Format_Size(a.getSize()), from,
					a.getDate(null), sBody,strFav);
			return	s;
		}
		catch (Exception e)
		{
			// One bad article yields "Error" in its slot instead of failing the whole page.
			e.printStackTrace();
			return	"Error";
		}
	}

	private boolean isInDir(File dir, File f)
	{
		try
		{
			String d = dir.getCanonicalPath();
			String p = f.getCanonicalPath();
			return p.startsWith(d.endsWith(File.separator) ? d : d + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void openFile(File f)
	{
		Intent intent = new Intent();
		// NEW_TASK is set so that the viewer opens as a separate task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = getMIMEType(f);
		// 设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(f), type);
		// 跳转
		startActivity(intent);
	}

	private String getMIMEType(File f)
	{
		String type = "";
		String fName = f.getName();
		// 取出文件后缀名并转成小写
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav"))
		{
			type = "audio";
		}
		else if (end.equals("3gp") || end.equals("mp4"))
		{
			type = "video";
		}
		else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp"))
		{
			type = "image";
		}
		else if (end.equals("apk"))
		{
			type = "application/vnd.android.package-archive";
		}
		else if (end.equals("txt"))
		{
			type = "text";
		}
		else
		{
			type = "*";
		}
		// 如果无法直接打开，就弹出软件列表给用户选择
		if (!end.equals("apk"))
		{
			type += "/*";
		}
		return type;
	}
	
	public boolean	Switch_Left()
	{
		boolean	result = false;
		// Moves to the previous root thread in the service's list, updating the service's shared
		// index before building the new tree.
		if (MyService.Index_BootArticles == 0)
		{
			Toast.makeText(this, R.string.str_isFirstMsg, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Article aCur = MyService.List_BootArticles.get(--MyService.Index_BootArticles);
			Create_NewsTree(aCur);
			result=true;
		}
		return	result;
	}

	public boolean	Switch_Right()
	{
		boolean	result = false;
		// at the last thread the next page is loaded; a partial page also adds threads
		if (MyService.Index_BootArticles == MyService.List_BootArticles.size()- 1)
			MyService.Load_NewsList();
		if (MyService.Index_BootArticles == MyService.List_BootArticles.size()- 1)
		{
			Toast.makeText(this, R.string.str_isLastMsg,
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			Article aCur = MyService.List_BootArticles.get(++MyService.Index_BootArticles);
			// The unread count of the thread being entered is reset before it is shown.
			aCur.Count_Notread=0;
			Create_NewsTree(aCur);
			result=true;
		}
		return	result;
	}

	public boolean	Switch_Up()
	{
		// Moves inside the thread first, and falls back to the previous thread only when the range
		// is already at the top.
		if (GetRange_Prev())
		{
			Show_NewsTree(true);
			return	true;
		}
		else
		{
			return	Switch_Left();
		}
	}

	public boolean	Switch_Down()
	{
		// Moves inside the thread first, and falls back to the next thread once no later range
		// exists.
		if (GetRange_Next())
		{
			Show_NewsTree(true);
			return	true;
		}
		else
		{
			return	Switch_Right();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b_continue = false;
		switch (keyCode)
		{
			// The menu key toggles the bottom toolbar; all other keys are passed to the default
			// handling.
			case KeyEvent.KEYCODE_MENU:
				if (LL_ToolBar.getVisibility()==View.VISIBLE)
					LL_ToolBar.setVisibility(View.GONE);
					else
					LL_ToolBar.setVisibility(View.VISIBLE);
				break;
			default:
				b_continue = super.onKeyDown(keyCode, event);
		}
		return b_continue;
	}
	
	/**
	 * Gesture state: the position and time of the last touch-down, the time of the last tap (for
	 * double-tap), and the first scale seen (the zoom baseline).
	 */
	long	downTime;
	float   lastTouchX;
	float   lastTouchY;
	String ID_toButtomed=null;
	String ID_toTop=null;
	long	UpTime=0;
	boolean	isTop=false;
	boolean	isButtom=false;
	int zoom = 0;
	float ScaleDefault = 0;

	View.OnTouchListener OnTouch_WebView = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent evt)
		{
			switch (evt.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					lastTouchX = evt.getX();
					lastTouchY = evt.getY();
					downTime = evt.getEventTime();
					// Whether the page was already at its bottom or top is recorded at touch-down,
					// so a swipe changes article only if the user started it at the edge rather
					// than scrolling there during the same stroke.
					if ((int) (WV_View.getContentHeight()* WV_View.getScale())<= (WV_View.getHeight() + WV_View.getScrollY()))
					{
						isButtom=true;
					}
					else
					{
						isButtom=false;
					}
					if (WV_View.getScrollY() == 0)
					{
						isTop=true;
					}
					else
					{
						isTop=false;
					}
					WV_View.postInvalidate();
					break;
				case MotionEvent.ACTION_UP:
					float currentX = evt.getX();
					float currentY = evt.getY();
					long currentTime = evt.getEventTime();

					float xdifference = Math.abs(lastTouchX - currentX);
					float ydifference = Math.abs(lastTouchY - currentY);
					long time = currentTime - downTime;
					// 双击缩放
					if ((ydifference < 100) && (xdifference < 100) && (time < 200))
					{
						Long uptime=(currentTime - UpTime);
						UpTime=currentTime;
						float s = WV_View.getScale();
						if (ScaleDefault == 0)
						{
							ScaleDefault = s;
						}
						if (uptime < 300)
						{
							if (WV_View.getScale() <= ScaleDefault)
							{
								WV_View.zoomIn();
							}
							else
							{
								WV_View.zoomOut();
							}
						}
					}
					else
					{
						// Any other gesture clears UpTime, so a tap after a swipe is never taken
						// as the second half of a double-tap.
						UpTime=0;
					}

					// Swipes count only if they last 500 ms or less, and only when the toolbar is
					// hidden or touch navigation is enabled in preferences.
					if (time <= 500)
					{
						if ((LL_ToolBar.getVisibility()!=View.VISIBLE)||(MyService.pref_TouchNavigationEnable))
						{
							if (ydifference > 200)
							{
								if (currentY < lastTouchY)
								{
									// An upward swipe of over 200 px moves down only if the page
									// was at its bottom both at touch-down and now.
									if((isButtom)&&(((int) (WV_View.getContentHeight()* WV_View.getScale()))<= (WV_View.getHeight() + WV_View.getScrollY()))
										 &&(Switch_Down()))
								    {
										if (MyService.pref_AnimationEnable)
										{
											// The old page is captured into IV_Image so that it
											// can animate out while the WebView animates in.
											WV_View.buildDrawingCache();
											Bitmap bmp = WV_View.getDrawingCache();
											IV_Image.setImageBitmap(bmp);
											IV_Image.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.push_up_out));
											WV_View.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.push_up_in));
										}
									}
								}

								if (currentY > lastTouchY)
								{
									if ((isTop) && (WV_View.getScrollY() == 0)&&(Switch_Up()))
									{
										if (MyService.pref_AnimationEnable)
										{
											WV_View.buildDrawingCache();
											Bitmap bmp = WV_View.getDrawingCache();
											IV_Image.setImageBitmap(bmp);
											IV_Image.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.push_down_out));
											WV_View.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.push_down_in));
										}
									}
								}
							}
							else
							{
								ID_toButtomed = null;
							}

							// A horizontal swipe needs the vertical travel to be at most half the
							// horizontal travel, plus over 200 px sideways; a rightward swipe goes
							// to the previous thread.
							if (!(ydifference > (xdifference / 2)))
							{
								// 向右滑动
								if ((lastTouchX < currentX)&&(xdifference > 200))
								{
									if (Switch_Left())
									{
										if (MyService.pref_AnimationEnable)
										{
											WV_View.buildDrawingCache();
											Bitmap bmp = WV_View.getDrawingCache();
											IV_Image.setImageBitmap(bmp);
											IV_Image.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.right_out));
											WV_View.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.right_in));
										}
									}
								}
								// 向左滑动
								if ((lastTouchX > currentX)&&(xdifference > 200))
								{
									if (Switch_Right())
									{
										if (MyService.pref_AnimationEnable)
										{
											WV_View.buildDrawingCache();
											Bitmap bmp = WV_View.getDrawingCache();
											IV_Image.setImageBitmap(bmp);
											IV_Image.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.left_out));
											WV_View.startAnimation(AnimationUtils.loadAnimation(Activity_MessageView.this, R.anim.left_in));
										}
									}
								}
							}
						}
					}
					break;
			}
			// Returning false lets the WebView still handle scrolling, clicks and long clicks
			// itself.
			return false;
		}
	};
	
	/**
	 * Request state shared between the bridge and the loader thread and guarded by the activity's
	 * monitor. myNumber and strFlag are the current request, Last_Id is the article last
	 * requested, and strBody is what ShowNews hands back.
	 */
	String strBody=null;
	String strFlag;
	String Last_Id="";
	String myNumber;
	
	private final Handler handler=new Handler();

	Runnable myRunnable = new Runnable()
	{
		public void run()
		{
			// The load keeps the request and the thread it started for: the page may ask for another
			// article before it ends. Loads run one at a time, as they share news and the connection.
			String number = myNumber, flag = strFlag, body;
			try
			{
				Article root = MyService.List_BootArticles.get(MyService.Index_BootArticles);
				Article a = GetArticle(number);
				if (a==null)
				{
					// A missing article, or an oversized one off Wi-Fi, produces a format string
					// or marker instead of a body, and the page displays it.
					body="Fail:isNULL";
				}
				else if (!MyService.isWifiConnent()&&(flag.equals("0"))&&(!Global.GetFile_News(a).exists())
						&&(Global.GetInteger(a.getSize())>MyService.pref_fetch_article_size_notwifi))
				{
					body=String.format(MyService.strFormat_SizeTooBig,number,"");
				}
				else synchronized (news)
				{
					// Loads from the cache file, downloads over NNTP if that fails, then reads the
					// file again; only a successful second read marks the article as read.
					if (!news.LoadFile_News(a))
						MyService.nntpUtils.NNTPUpdate_News(a);//如果没有加载要先装载。
					
					if (news.LoadFile_News(a))
					{
						if (a.isNotRead)
						{
							a.isNotRead=false;
							// The root's unread count is only decremented while it is positive.
							if (root.Count_Notread>0)
								root.Count_Notread--;
						}
						a.downLoaded = true;
						MyService.nntpUtils.mySQLData.Update_News_Readed(a);
						body = news.getBody();
					}
					else
					{
						body=String.format(MyService.strFormat_LoadFail,number,"");
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				body=String.format(MyService.strFormat_LoadFail,number,e.toString());
			}
			synchronized (Activity_MessageView.this)
			{
				// a load that a request for another article overtook is dropped
				if (number.equals(myNumber))
					strBody=body;
			}
		}
	};

	private class AndroidBridge
	{
		@SuppressWarnings("unused")
		public String ShowNews(final String strID, final String f)
		{
			// the request's fields change together, apart from a load putting its body
			synchronized (Activity_MessageView.this)
			{
				if (!f.equals("0"))
				{
					Last_Id="-1";
				}
				strFlag=f;
				// 新闻不是同一篇，进行读取处理.
				if (!strID.equals(Last_Id))
				{
					MyService.nntpUtils.NNTP_DisConnect();
					// 马上载入 空白信息，防止JS迟滞
					strBody = "*~^";
					Last_Id=strID;
					myNumber=strID;
					new Thread(myRunnable).start();
				}
				strBody=MyService.GetLocalString(strBody);
				return	strBody;
			}
		}

		@SuppressWarnings("unused")
		public void ReNews(final String mNumber,final String strText)
		{
			// References for the reply are this article's references followed by its own id, and
			// the quoted text comes from the page.
			handler.post(new Runnable()
			{
				public void run()
				{
					Article aCur = GetArticle(mNumber);
					if (aCur != null)
					{
						Intent intent = new Intent();
						intent.putExtra(Intent.EXTRA_SUBJECT, aCur.getSubject());
						intent.putExtra(Intent.EXTRA_TEXT, strText);
						intent.putExtra("References", aCur.GetStrReferences()+aCur.getArticleId());
						intent.putExtra("From",aCur.getFrom(3));
						intent.setClass(Activity_MessageView.this, Activity_Post.class);
						startActivity(intent);
					}
				}
			});
		}

		@SuppressWarnings("unused")
		public void OpenNews(final String mNumber)
		{
			// mNumber is a position in ArticleList, as written into the hide header, not an
			// article number. The range there is shown with read articles expanded.
			handler.post(new Runnable()
			{
				public void run()
				{
					GetRange(Global.GetInteger(mNumber));
					Show_NewsTree(false);
				}
			});
		}
		@SuppressWarnings("unused")
		public void FavMe(final String mNumber,final int flag)
		{
			// flag 0 deletes the favorite copy and clears the mark. Any other flag copies the
			// cached body into favorites, and does so only if the body is already on disk.
			handler.post(new Runnable()
			{
				public void run()
				{
					Article a=GetArticle(mNumber);
					File f=Global.GetFile_News(a);
					File fd=Global.GetFile_FavoriteNews(a);
					if (flag==0)
					{
						if (fd.exists())
							fd.delete();
						a.isFav=false;
						MyService.nntpUtils.mySQLData.Favorite_Article(a);
					}
					else
					{
						if (f.exists())
						{
							Global.CopyFile(f, fd);
							a.isFav=true;
							MyService.nntpUtils.mySQLData.Favorite_Article(a);
						}
					}
				}
			});
		}

		@SuppressWarnings("unused")
		public void More(final String mNumber)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					final Article a=GetArticle(mNumber);
					if (a!=null)
					{
						new AlertDialog.Builder(Activity_MessageView.this).setTitle("More")
								.setItems(new String[]
								{ "Refresh", "HeaderInfo", "Zoom In", "Zoom Out" },
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog,
													int which)
											{
												// The item index follows the array order: 0 Refresh,
												// 1 HeaderInfo, 2 Zoom In, 3 Zoom Out.
												if (which == 0)
													Refresh(mNumber);
												if (which == 2)
													WV_View.zoomIn();
												if (which == 3)
													WV_View.zoomOut();
												if (which == 1)
												{
													File f = Global.GetFile_News(a);
													if (f.exists())
													{
														MyService.aTmp = a;
														Intent intent = new Intent();
														intent.setClass(Activity_MessageView.this, Activity_HeaderInfo.class);
														startActivity(intent);
													}
												}

												dialog.cancel();
											}
										}).show();
					}
				}
			});
		}
		
		@SuppressWarnings("unused")
		public void HeaderInfo(final String mNumber)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					Article a=GetArticle(mNumber);
					if (a != null)
					{
						File f=Global.GetFile_News(a);
						if (f.exists())
						{
							// aTmp tells onResume which article the header screen worked on, so
							// the view can be redrawn if the article changed.
							MyService.aTmp =a;
							Intent intent = new Intent();
							intent.setClass(Activity_MessageView.this, Activity_HeaderInfo.class);
							startActivity(intent);
						}
					}
				}
			});
		}
		
		@SuppressWarnings("unused")
		public void OpenFile(final String AttFile)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					final File file = new File(MyService.ExternalCacheDir, AttFile);
					// The name comes from the page, so it is resolved inside ExternalCacheDir and
					// rejected if its canonical path falls outside that directory.
					if (file.exists() && isInDir(MyService.ExternalCacheDir, file))
					{
						new AlertDialog.Builder(Activity_MessageView.this).setTitle(file.getName())
								.setItems(new String[]
								{ getResources().getString(R.string.str_SaveTo,Global.GetDir_DownLoad().getPath().replace("/mnt/","")), getResources().getString(R.string.str_Open) },
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog,
													int which)
											{
												if (which == 0)
												{
													Global.CopyFile(file, new File(Global.GetDir_DownLoad(), file.getName()));
												}
												if (which == 1)
												{
													openFile(file);
												}
												dialog.cancel();
											}
										}).show();
					}
				}
			});
		}
		
		@SuppressWarnings("unused")
		public void Refresh(final String mNumber)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					Article a=GetArticle(mNumber);
					if (a != null)
					{
						// 刷新 Article.
						File f=Global.GetFile_News(a);
						// Deletes the cached body and every attachment named "<article number>_…",
						// so the next ShowNews for this article downloads it again; the page
						// itself is not redrawn here.
						if (f.exists())
						{
							f.delete();
						}
						for (File ff : MyService.ExternalCacheDir.listFiles())
						{
							if (ff.isFile())
							{
								String s=ff.getName();
								if (s.startsWith(a.getArticleNumber()+"_"))
								{
									ff.delete();
								}
							}
						}
					}
				}
			});
		}
		
		@SuppressWarnings("unused")
		public void ShareMe(final String mNumber,final String strText,final int f)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					Article aCur = GetArticle(mNumber);
					if (aCur != null)
					{
						ArrayList<Uri> uris=GetAttFile(aCur);
						Intent intent;
						if (uris.size()>1)
						{
							intent= new Intent(Intent.ACTION_SEND_MULTIPLE);
							intent.setType("image/*");
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						}
						else
						{
							intent= new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							if (uris.size()>0)
							{
								intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
							}
						}
						intent.putExtra(Intent.EXTRA_SUBJECT, aCur.getSubject());
						intent.putExtra(Intent.EXTRA_TEXT, strText);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// f == 1 passes the share to Activity_Post directly; any other value opens
						// the system chooser.
						if (f==1)
						{
							intent.setClass(Activity_MessageView.this, Activity_Post.class);
							startActivity(intent);
						}
						else
						{
							startActivity(Intent.createChooser(intent,getResources().getString(R.string.str_Share)));
						}
					}
				}
			});
		}
	}
}
