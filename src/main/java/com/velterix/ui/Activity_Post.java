/*
 * Composes a Usenet article, either new, forwarded from a share intent, or a reply, and posts it
 * to a chosen group through the bound NewsService. onCreate reads subject, quoted text, References
 * and From from the launching intent, builds the attachment grid with two action tiles, and binds
 * the service. Once the service connects, the group spinner is filled, shared files become
 * attachments, and UpdateUI fills From, subject and body. The send button starts Task_Post, which
 * runs Post off the UI thread. Post builds a MIME message, or a plain one with uuencoded files,
 * and hands its bytes to the service's NNTP post. listItem, g and the str_ fields are shared by
 * all these steps.
 */
package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velterix.lib.GBK2BIG5;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.ImageDispose;
import com.velterix.lib.ServerInfo;
import com.velterix.lib.xSimpleAdapter;
import com.sun.mail.util.UUEncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;
import org.apache.http.util.EncodingUtils;

public class Activity_Post extends Activity {
	/**
	 * Spinner labels, kept index-for-index with GroupList so a spinner position can be used
	 * directly as a GroupList index.
	 */
	private List<String> List_Spinner = new ArrayList<String>();
	private Spinner SP_GroupName;
	private ArrayAdapter<String> Adapter_Spinner;
	
	/**
	 * Assigned in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private NewsService MyService = null;	
	/**
	 * Group the article goes to: taken from the service's current group on connect, replaced on
	 * each spinner selection, and passed to Post by Task_Post.
	 */
	private GroupInfo g;
	ArrayList<GroupInfo> GroupList = new ArrayList<GroupInfo>();
	TextView TV_AttInfo, TV_From, TV_Title;
	EditText ET_Subject, ET_Body;
	/**
	 * str_From being non-null selects reply mode in UpdateUI. str_Subject and str_QuotedText start
	 * as intent values and are overwritten with the edited subject and body when Send is pressed.
	 */
	String str_From, str_Subject, str_QuotedText, str_References;	
	GridView GV_AttList;	
	/**
	 * Rows of the attachment grid. "AttFile" is a String path for a real file, or a drawable id
	 * for the two action tiles, which stay at the end.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter;	
	public static final int REQ_FROM_PHOTO = 1;
	public static final int REQ_FROM_CAMERA= 2;
	public static final int REQ_FROM_PHOTOEDIT= 3;	
	public static final int REQ_FROM_SETUP= 4;	
	/**
	 * CameraPhoto_Num numbers the temp files the camera writes into; AttIndex is the grid position
	 * last opened for image editing.
	 */
	int CameraPhoto_Num=0, AttIndex=0;
	/**
	 * Bit flags copied from the service preference and read only by UpdateUI. Bit 1 puts the quote
	 * below the signature; bit 2 shortens the quote; bit 4 drops the quoted signature.
	 */
	int ReplyMode = 0;
	
	/**
	 * requestWindowFeature has to come before setContentView, and the custom title layout can only
	 * be set after it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Global.Theme_ID);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_post);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title); 

		SP_GroupName = (Spinner) findViewById(R.id.SP_GroupName);		
		Adapter_Spinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, List_Spinner);
		Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_GroupName.setAdapter(Adapter_Spinner);
		SP_GroupName.setOnItemSelectedListener(SpinnerOnItemSelected);		
		         
		TV_AttInfo = (TextView)findViewById(R.id.TV_AttInfo);
		TV_From = (TextView)findViewById(R.id.TV_From);
		ET_Subject = (EditText)findViewById(R.id.ET_Subject);
		ET_Body = (EditText)findViewById(R.id.ET_Body);
		
        TV_Title  = (TextView)findViewById(R.id.TV_Title);        
        TV_Title.setText(R.string.str_NewArticle);
        ImageButton IB_LogoImg = (ImageButton)findViewById(R.id.IB_LogoImg);            
        IB_LogoImg.setOnClickListener(new View.OnClickListener(){            	
        	@Override
        	public void onClick(View v) {        															
        		finish();
        	}
        });
        
        // The title bar's function button is reused as the Send button.
        ImageButton IB_Setup = (ImageButton)findViewById(R.id.IB_Function);
        IB_Setup.setBackgroundResource(R.drawable.bt_send);        
        IB_Setup.setOnClickListener(Post);
        
		Intent callerIntent = getIntent();		
		
		str_Subject = callerIntent.getStringExtra(android.content.Intent.EXTRA_SUBJECT);		
		str_QuotedText = callerIntent.getStringExtra(android.content.Intent.EXTRA_TEXT);
		// Falls back to an "sms_body" extra when there is no EXTRA_TEXT string.
		if (str_QuotedText == null) 
			str_QuotedText = callerIntent.getStringExtra("sms_body");
		// EXTRA_TEXT may be a CharSequence rather than a String, in which case getStringExtra
		// gives null. The raw extra is then converted with toString, and a missing extra only
		// prints the exception and leaves null.
		if (str_QuotedText == null) {
			try {
				str_QuotedText = callerIntent.getExtras().get(android.content.Intent.EXTRA_TEXT).toString();
			}    	  
		    catch (Exception e) {
		   	e.printStackTrace();
		    }	  
		}
		if (str_QuotedText != null) {
			// Every occurrence of the character these UTF-8 bytes form is replaced by a plain
			// space in the quoted text.
			byte[] Bsp = {(byte) 0xc2, (byte) 0xa0}; 
			String sp = EncodingUtils.getString(Bsp, "UTF8");
			str_QuotedText = str_QuotedText.replace(sp, " ");
		}
		
		// Both extras are present only when the caller opens this screen as a reply.
		str_References = callerIntent.getStringExtra("References");				
		str_From = callerIntent.getStringExtra("From");		

		GV_AttList= (GridView) findViewById(R.id.GV_AttList);		    
	    listItem = new ArrayList<HashMap<String, Object>>();
	    listItemAdapter = new xSimpleAdapter(this, 
	    	            listItem,
	    	            R.layout.mlist_item_att,	    	            
	    	            new String[] {"AttFile", "Info"},
	    	            new int[] {R.id.IV_Att, R.id.TV_Info}
	    	    );	    
	    GV_AttList.setAdapter(listItemAdapter);
	    
		// The gallery tile and the camera tile are added first, and real files are always inserted
		// in front of them. As a result the gallery tile sits at count-2 and the camera tile at
		// count-1, which the click handlers rely on.
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("AttFile", R.drawable.photo);
		map1.put("Info", getResources().getString(R.string.str_AddAttach_FromPhoto));
		listItem.add(map1);

		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("AttFile", R.drawable.camera);
		map2.put("Info", getResources().getString(R.string.str_AddAttach_FromCamera));
		listItem.add(map2);
		 
		GV_AttList.setOnItemLongClickListener(OnLongClick_AttItem);
		GV_AttList.setOnItemClickListener(OnClich_AttItem);
		
		// The intent is limited to this package, so the action resolves only to the app's own
		// service; BIND_AUTO_CREATE starts the service if it is not running.
		if (MyService == null) {
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsReader");
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Service.BIND_AUTO_CREATE);		
		}	
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(conn);
		super.onDestroy();
	}
	
	private ServiceConnection conn = new ServiceConnection() {
		// Everything that needs the service waits for this callback: the spinner, shared
		// attachments and the first UpdateUI.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyService = ((NewsService.MyBinder)service).getService(); 				
			// With no current group, the server list is refreshed and the first group of the first
			// server becomes current, so at least one server with one group is needed.
			g = MyService.nntpUtils.gInfo;
			if (g == null) {				
				MyService.Update_ListServer();
				g = MyService.List_Server.get(0).List_MyGroup.get(0);
				MyService.SetGroup_Cur(g);			
			}
				
			// Read here, before UpdateUI, which builds the reply body from it.
			ReplyMode = MyService.pref_ReplyMode;
			//Reload Groups 
			int index = 0, Selected = 0;
			// Selected is a flat index across all servers' groups. For example, with two groups on
			// the first server and the current group first on the second server, Selected is 2.
			List_Spinner.clear();
			GroupList.clear();
	    	for (ServerInfo s : MyService.List_Server) {
	    		for (GroupInfo gg : s.List_MyGroup) {
	    			GroupList.add(gg);
	    			List_Spinner.add(gg.getGroupName());
	    			if (gg.equ(g))
	    				Selected = index;
	    			index ++;
	    		}
	    	}			
			Adapter_Spinner.notifyDataSetChanged();			
        	// Moving the selection can fire SpinnerOnItemSelected, which reassigns g and runs
        	// UpdateUI again.
        	SP_GroupName.setSelection(Selected, true);		
			//Add shared files and update UI
			for (String filepath : getShareFilePathList()) {

				// A File object is never null, so every resolved path is passed on to add_AttFile.
				File file = new File(filepath);			
				if (file != null)
					add_AttFile(file);			
			}		
			UpdateUI();			
			notifyDataSetChanged_Att();			
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyService = null;
		}
	};
	
	//Shared files=======================================================================================================
	private ArrayList<String> getShareFilePathList() {
		// Only ACTION_SEND and ACTION_SEND_MULTIPLE contribute paths, each taken from
		// EXTRA_STREAM. URIs that GetPath cannot resolve, or that it rejects, are skipped, and any
		// other action gives an empty list.
		ArrayList<String> mShareFilePathList = new ArrayList<String>();		
		Intent intent = getIntent();	
		if (Intent.ACTION_SEND.equals(intent.getAction())) {                
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
			    Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);				    
			    String path = GetPath(uri);
			    if (path != null)
			    	mShareFilePathList.add(path);
			}                
		} 
		else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {                
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
			    ArrayList<Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
			    for (Parcelable pa : mList) {
			    	Uri uri = (Uri) pa;				    
				    String path = GetPath(uri);
				    if (path != null)
				    	mShareFilePathList.add(path);
			    }    
			}                
		} 
		return mShareFilePathList;
	}
	
	/**
	 * Lays the grid out as a single row: one column per row item, each 90% of the grid's height
	 * wide. For example, a height of 200 gives columns of 180, so four items make the grid 720
	 * wide.
	 */
	private void notifyDataSetChanged_Att() {
		GV_AttList.setNumColumns(listItem.size());		
		ViewGroup.LayoutParams Params = GV_AttList.getLayoutParams();
		int BaseSize = (int) (Params.height*0.9);		
		Params.width = listItem.size() * BaseSize;		
		GV_AttList.setLayoutParams(Params);
		GV_AttList.setColumnWidth(BaseSize);
		listItemAdapter.notifyDataSetChanged();
		//刷新列表
		int count=0;
		// Only String entries are counted and sized, so the two tiles are left out of the count
		// and the total.
		int Size=0;
		for(HashMap<String, Object> map: listItem) {
			Object o = map.get("AttFile");
			if(o.getClass() == String.class)  {
				String filepath = (String)o;
				File file = new File(filepath);			
				if (file != null) {
					count++;
					Size+=file.length();
				}
			}
		}
		
		TV_AttInfo.setText(getResources().getString(R.string.str_Attach) + "(" + count + "):" + Global.Format_Size(String.valueOf(Size)));		
		// Focus moves to the grid only when there is at least one real attachment.
		if (count>0) {
			GV_AttList.requestFocus();
		}		
	}
	
	/**
	 * Image attachments always refer to a copy in the temp directory, never the source file. A
	 * file already in the temp directory under the same name, such as a camera shot, is used as
	 * is.
	 */
	private void add_AttFile(File mfile) {
		String strSize = "";
		if (mfile != null) {		
			try {
				if (Global.isImageFile(mfile.getName())) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mfile.getPath(), opts);					
					int w=opts.outWidth;
					int h=opts.outHeight;
					File fout = new File(Global.GetDir_Temp(), mfile.getName());
					// Images above 2,250,000 pixels are scaled into the copy with factor z and the
					// user is warned; smaller images are copied unchanged.
					if (w*h > 1500*1500 ) {	
						// The ratio keeps its fraction: 4000x3000 gives 12,000,000 / 2,250,000 = 5.33.
						float z=(float) w*h / (1500*1500);
						ImageDispose.ZoomBitmapFromFile(mfile, fout, z);					
						Toast.makeText(this, R.string.str_ImageTooBig, Toast.LENGTH_SHORT).show();					
					}
					else if (!fout.equals(mfile)) {
						Global.CopyFile(mfile, fout);
					}
					// From here on the attachment is the temp copy, and its bounds are read again
					// so the label shows its actual dimensions.
					mfile = fout;
					
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mfile.getPath(), opts);
					strSize = "[" + opts.outWidth + "x" + opts.outHeight + "]";
				}
				
				String s = mfile.getName();
				// Names longer than 11 characters are shortened to "..." plus the last 9, so
				// "holiday_photo.jpg" shows as "...photo.jpg".
				if (s.length()>11) {
					s = "..." + s.substring(s.length()-9);
				}
								
				s += "\r\n";
				//增加图片				
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("AttFile", mfile.getPath());
				map1.put("Info", s + Global.Format_Size(String.valueOf(mfile.length())) + strSize);
				// Inserting at size-2 keeps the two tiles last. On an exception the list is
				// unchanged, but the grid is still refreshed below.
				listItem.add(listItem.size() - 2, map1);							
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		notifyDataSetChanged_Att();
	}
	
	/**
	 * Wraps each line of 72 or more characters that does not start with ">", so quoted lines are
	 * never wrapped. split drops trailing empty lines, and every output line ends in CRLF.
	 */
	private String AutoReLine(String str) {
		StringBuilder buffer = new StringBuilder();
		String strs[] = (str).split("\r\n");
		int s1, s2;
		for (String line : strs) {
			if (line.length() >= 72 && !line.startsWith(">")) {
				s2 = 48;
				while (true) {
					// s2 is the last space found past index 48, and s1 is the next one after it.
					s1 = line.indexOf(' ', s2+1);
					
					// With no space past 48 in a line over 72 characters, the first 66 characters
					// are cut off hard and the rest is processed again. A line of 72 or fewer goes
					// out whole and ends the loop.
					if (s1 == -1 && s2 == 48) {
						if (line.length() > 72) {
							buffer.append(line.substring(0,66));
							buffer.append("\r\n");
							line = line.substring(66);
							s2 = 48;
						}
						else {
							buffer.append(line);
							buffer.append("\r\n");
							break;
						}
					}
					else if (s1 > 66 || s1== -1) {						
						// Breaks at s2 once the next space lies beyond 66 or none follows. For
						// example, with spaces at 50, 60 and 70 in an 80-character line, the first
						// 60 characters go out and the rest keeps its leading space. If there is
						// no space in 49..66 but one beyond, s2 is still 48 and the cut falls at
						// 48.
						buffer.append(line.substring(0, s2));
						buffer.append("\r\n");
						line = line.substring(s2);
						s2 = 48;
					} 
					else 
						s2 = s1;
				}
			}
			else {
				buffer.append(line);
				buffer.append("\r\n");
			}			
		}
		return buffer.toString();
	}
	
	//Post Function=========================================================================================================
	public String Post(GroupInfo gi,String subject,String msgText,String References) {
		// Returns the service's NNTP_Post result, or the exception text on failure; Task_Post
		// treats only "Success" as posted. The Session is used only to build and serialize the
		// message.
		try {
			Properties props = new Properties(); 
			Session session = Session.getInstance(props,null); 
			session.setDebug(true);		
			MimeMessage msg = new MimeMessage(session); 				
			msg.setRecipients(MimeMessage.RecipientType.NEWSGROUPS,gi.getNewsgroup());		
			msg.setHeader("Organization", gi.getHost());
			msg.setHeader("X-Newsreader", "VelteRix Usenet NewsReaders " + MyService.myVersionCode);
			if (MyService.pref_XNoArchiveEnable)
				msg.setHeader("X-No-Archive", "yes");			
			
			if (References != null)
				msg.setHeader("References", References);
			
			MimeBodyPart mbp1 = new MimeBodyPart();					
			String from = gi.get_Server().GetFrom();		
			String Charset = gi.get_Server().Charset;			
			
			//Normalize line breaks, wrap long lines in plain text mode
			String s = msgText.replace("\r\n", "\n");
			s = s.replace("\n", "\r\n");
			if (gi.get_Server().isPlainText) 
				s = AutoReLine(s);				
			//中英繁简
			String LocalDefault=Locale.getDefault().toString();	
			// Only with a zh_CN default locale and a BIG5 server charset are the sender, subject
			// and body passed through GBK2BIG5.toTraditional.
			if (LocalDefault.equals("zh_CN")&& gi.get_Server().Charset.toUpperCase().startsWith("BIG5")){
				from = GBK2BIG5.toTraditional(from);
				subject = GBK2BIG5.toTraditional(subject);
				s = GBK2BIG5.toTraditional(s);
			}						
				
			// The name goes out encoded in the server charset: JavaMail writes raw header text as UTF-8.
			InternetAddress address = new InternetAddress(from);
			address.setPersonal(address.getPersonal(), Charset);
			msg.setFrom(address);		
			msg.setSubject(subject, Charset);
			
			ArrayList<File> AttFiles = new ArrayList<File>();
			for(HashMap<String, Object> map: listItem) {
				Object o = map.get("AttFile");
				if(o.getClass() == String.class)  {
					String filepath = (String)o;
					File file = new File(filepath);			
					if (file != null)
						AttFiles.add(file);	
				}
			}
			
			//如果为MIME格式模式
			if (!gi.get_Server().isPlainText) {
				// In MIME mode the text is the first part in the server charset, and each file is
				// attached as its own part.
				mbp1.setText(s, Charset);
				Multipart mp = new MimeMultipart();
				mp.addBodyPart(mbp1);
				//Mime格式 Attach添加
				for (File file : AttFiles) {
					MimeBodyPart mbp2 = new MimeBodyPart();
					mbp2.attachFile(file);	
					mp.addBodyPart(mbp2);
				}
				msg.setContent(mp);
			}
			//Not MIME 模式
			else  {
				// In plain mode with attachments the body is left empty here, because the text and
				// the uuencoded files are appended by hand after the headers.
				if (AttFiles.size()>0) 
					msg.setText("");					
				else 
					msg.setText(s, Charset);					
			}							
				
			msg.setSentDate( new Date() );
			// saveChanges fills in the generated headers; Message-ID is removed afterwards so the
			// article carries none from JavaMail.
			msg.saveChanges();
			msg.removeHeader("Message-ID");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
			//如果不是MIME格式，又有Attach，则进行UUEncode手动编码
			if (gi.get_Server().isPlainText && AttFiles.size()>0) {				
				// Without the MIME headers the article reads as plain text. writeTo emits the
				// headers and the empty body, then the text follows after going through
				// Global.ReEncode2, one byte per char.
				msg.removeHeader("MIME-Version");
				msg.removeHeader("Content-Type");
				msg.removeHeader("Content-Transfer-Encoding");
				msg.writeTo(baos);
				//set TextBody
				baos.write(Global.ReEncode2(s, Charset, "ISO-8859-1").getBytes("ISO-8859-1"));
				//UUEncode Att
				for (File file : AttFiles) {
					// Each file is uuencoded byte by byte into the same buffer under its own name.
					// Closing the encoder finishes that file's block, and ByteArrayOutputStream
					// ignores close, so the next file can still be appended.
					try (FileInputStream infile = new FileInputStream(file)) {
						UUEncoderStream encoder = new UUEncoderStream(baos, file.getName());
						
						while(true) {
							int c = infile.read(); 
							if (c == -1)
								break;
							encoder.write(c);
						}
						encoder.close();
					}
				}		
			}
			else
				msg.writeTo(baos);
				
			//进行发送
			MyService.nntpUtils.gInfo = gi;			
			// The service's gInfo is set to the target group right before the post; NNTP_Post
			// itself receives only the bytes.
			String Msg = MyService.nntpUtils.NNTP_Post(baos);								
			return Msg;
		}
		catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}					
	}
	
	private String GetPath(Uri uri) {
		String strValue=null;
		String path = uri.getPath();
		File mfile = new File(path);
		// A URI whose path already names an existing file is used directly; otherwise the
		// MediaStore DATA column is looked up, and a failed lookup leaves null.
		if(mfile.exists())	{ 			        
			strValue = mfile.getPath();
		} 
		else  {
			try {
		    	final String[] projection = { MediaStore.Images.Media.DATA };
		    	Cursor cursor = managedQuery(uri, projection, null, null, null);		
		    	int column_index = cursor
		    			.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);		    	
		    	cursor.moveToFirst();		    	
		    	strValue = cursor.getString(column_index);		    	
		    }    	  
		    catch (Exception e) {
		    	e.printStackTrace();
		    }	  
		}
		// Paths inside the app's own data directory are rejected, so they are never attached.
		if (strValue != null && isInAppDataDir(new File(strValue)))
			strValue = null;
		return strValue;
	}
	
	private boolean isInAppDataDir(File file) {
		try {
			// Canonical paths resolve ".." and links before the comparison.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator keeps a sibling directory whose name merely starts with the
			// data directory's name from matching.
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		}
		catch (IOException e) {
			e.printStackTrace();
			// If a path cannot be resolved, it counts as inside the data directory and is
			// therefore rejected.
			return true;
		}
	}
	
	/**
	 * Only RESULT_OK results are handled; a cancelled picker, camera or editor changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		if(resultCode==RESULT_OK){			
			if(requestCode==REQ_FROM_CAMERA){         		
        		// Uses the same name that was handed to the camera and then increments the
        		// counter, so the next capture writes a new file. The counter advances even when
        		// the file is empty and ignored.
        		File f = new File(Global.GetDir_Temp(), "Camera_" + (CameraPhoto_Num++) + ".jpg");        		
        		if (f.length()>0)  {
        			add_AttFile(f);
        		}
			}			
			if(requestCode==REQ_FROM_PHOTO){
				// A gallery pick goes through the same GetPath resolution and rejection rules as
				// shared files.
				Uri uri = data.getData();					
				String path = GetPath(uri);
				if (path != null) {
					File mfile = new File(path);
					add_AttFile(mfile);
				}
			}
			if(requestCode==REQ_FROM_PHOTOEDIT){
				// The image edited at AttIndex is measured again and its label rebuilt with the
				// same shortening rule as add_AttFile.
				HashMap<String, Object> map = listItem.get(AttIndex);
				File f = new File((String)map.get("AttFile")); 
				if (Global.isImageFile(f.getName()))  {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(f.getPath(), opts);					
					String strSize = "[" + opts.outWidth + "x" + opts.outHeight + "]";
				
					String s = f.getName();
					if (s.length()>11) {
						s = "..." + s.substring(s.length()-9);
					}
					s += "\r\n";
					map.put("Info", s + Global.Format_Size(String.valueOf(f.length())) + strSize);
					listItem.set(AttIndex, map);				
				}
				notifyDataSetChanged_Att();
			}		
		}
	}
	
	//设置相关Resume======================================================
	String Signature = "";
	/**
	 * Without a nickname or email the server settings screen opens and this activity finishes;
	 * otherwise the From line is shown. g must already be set.
	 */
	private void UpdateFrom() {
		String NiceName = g.get_Server().NiceName;
		String Email = g.get_Server().Email;		
		Signature = g.get_Server().Signature;
		
		if (NiceName.length() == 0 || Email.length() == 0) {
			MyService.Cur_ServerInfo =  g.get_Server();
			Intent intent = new Intent();
			intent.setClass(this, Activity_ServerInfo.class);
			startActivityForResult(intent, REQ_FROM_SETUP);				
			Toast.makeText(Activity_Post.this, R.string.str_Must_NiceName_Email, Toast.LENGTH_LONG).show();  
			finish();
		}			
		else
			TV_From.setText(getResources().getString(R.string.str_From,g.get_Server().GetFrom()));
	}
	
	/**
	 * "-- " with its trailing space is the signature delimiter that Add_QuotedText searches for
	 * when it strips a quoted signature.
	 */
	private String Add_Signature() {
		if ("".equals(Signature)) return "\r\n\r\n"; else return "\r\n" + "-- \r\n" + Signature + "\r\n\r\n";		
	}
	
	private String Add_QuotedText(boolean isSimple,boolean NotSignature) {
		StringBuilder buffer = new StringBuilder();
		// The quote opens with the original sender and the "wrote" text, even when there is no
		// quoted text.
		buffer.append(str_From + " ");					
		buffer.append(getResources().getString(R.string.str_WroteInMessage));		
		if (str_QuotedText != null) {
			// Line ends are unified to LF so the cut and the prefixing below see a single
			// separator.
			String strQuotedText = str_QuotedText.replace("\r\n", "\n").replace("\r", "\n");
			if (NotSignature) {
				// Everything from the last "\n-- " on, the quoted signature, is dropped.
				int end = strQuotedText.lastIndexOf("\n-- ");
				if (end != -1)
					strQuotedText = strQuotedText.substring(0, end);
			}
			
			// Each line gets "> ", and already quoted lines collapse to ">>". For example, "hi\n>
			// old" becomes "> hi\r\n>> old".
			strQuotedText = ("> " + strQuotedText.replace("\n", "\r\n> ")).replace("\n> >", "\n>>").replaceFirst("^> >", ">>");					
			//简洁模式
			if (isSimple == true) {
				// Advances over line ends until 10 more have been passed, none remain, or one lies
				// past offset 100. The cut therefore keeps at most 11 lines, or ends at the first
				// line end beyond 100.
				int i = strQuotedText.indexOf("\r\n", 0), j = 0;
				while ( !(j>=10 || i == -1 || i>100) ) {
					i = strQuotedText.indexOf("\r\n", i+2); 
			    	j++;
			    }
				// When the text runs out of line ends first, at most 100 characters of it are
				// kept.
				if (i == -1) {
					if (strQuotedText.length() > 100)
						buffer.append(strQuotedText.substring(0, 100));
					else
						buffer.append(strQuotedText);
				}
				else
					buffer.append(strQuotedText.substring(0, i));
			}
			else 
				buffer.append(strQuotedText);		
		}	
		return buffer.toString();
	}
	
	/**
	 * Also runs on every spinner selection, so From and the signature follow the chosen group's
	 * server, and the body is rebuilt each time.
	 */
	private void UpdateUI() {		
		int i = 0;
		StringBuilder buffer = new StringBuilder();
		//更新From
		UpdateFrom();
		
		//New Article Mode
		if (str_From == null) {			
			// New or forwarded article: a subject or text from the intent switches the title to
			// Forwards and moves focus to the group spinner.
			TV_Title.setText(R.string.str_NewArticle);  
	        ET_Subject.setSelection(0);
	        ET_Subject.requestFocus();
	        ET_Subject.setSelection(0);	        
			if (str_Subject != null) {				
				ET_Subject.setText(str_Subject);
				TV_Title.setText(R.string.str_Forwards);
				SP_GroupName.requestFocus();
			}			
			if (str_QuotedText != null) {				
				buffer.append(str_QuotedText);				
				TV_Title.setText(R.string.str_Forwards);
				SP_GroupName.requestFocus();
			}				
			buffer.append(Add_Signature());
	        ET_Body.setText(buffer.toString());
		}
		
		//Reply Article Mode
		if (str_From != null) {
			// The spinner is disabled so a reply stays in the group it was opened from.
			TV_Title.setText(R.string.str_Reply);
			SP_GroupName.setEnabled(false);
			
			// "Re: " is added unless the subject already starts with "re:" in any letter case.
			if ( str_Subject != null)  {
				if (str_Subject.toLowerCase().startsWith("re:"))
					ET_Subject.setText(str_Subject);
				else 
					ET_Subject.setText("Re: " + str_Subject);				
			}      
			
			//Quoted/Simple Email/Sig/关闭
			//简洁模式 /Quoted
			if ((ReplyMode & 1) >0 ) {
				// Bit 1 puts the cursor at the top, above the signature and the quote.
				buffer.append("\r\n\r\n");
				buffer.append(Add_Signature());
				buffer.append(Add_QuotedText((ReplyMode & 2) >0 , (ReplyMode & 4) >0));
				ET_Body.setText(buffer.toString());
				ET_Body.setFocusable(true);
				ET_Body.setSelection(0);
				ET_Body.requestFocus();
				ET_Body.setSelection(0);
			}
			//关闭Quoted模式
			else{
				// Bits 2 and 4 together, without bit 1, give a body with no quote at all.
				if ((ReplyMode & 6) == 6) {
					buffer.append("\r\n\r\n");
					buffer.append(Add_Signature());
				}	
				else {
					buffer.append(Add_QuotedText((ReplyMode & 2) >0,(ReplyMode & 4) >0));
					buffer.append("\r\n\r\n");					
					// In this branch the cursor is placed after the quote and the blank lines,
					// just before the signature.
					i = buffer.toString().length();
					buffer.append(Add_Signature());
				}	
				ET_Body.setText(buffer.toString());
				ET_Body.setFocusable(true);
				ET_Body.setSelection(i);
				ET_Body.requestFocus();
				ET_Body.setSelection(i);
			}
		}
	}
	
	//监听物理按键==================================
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Back goes to exitBy2Click. super is not called, and every key returns false.
		switch(keyCode) {		 	
		    case KeyEvent.KEYCODE_BACK : 		    	
		    	exitBy2Click();       	
		    	break;
		}
		return false;		 
	}

	/**
	 * Being static, the flag is shared by all instances of this activity.
	 */
	private static Boolean isExit = false;	
	private void exitBy2Click() {		
		// The first Back arms the flag for 3000 ms and asks for confirmation; a second Back within
		// that time finishes without asking.
		if (isExit == false ) {
			isExit = true; // 准备退出
			// The timer resets the flag on its own thread after the delay.
			Timer tExit = new Timer();						
			tExit.schedule(new TimerTask() {			    
				public void run() { isExit = false; } //取消退出
			}, 3000); 				
			new AlertDialog.Builder(this)
			.setTitle(R.string.str_Warning)
		    .setMessage(getResources().getString(R.string.str_WarningMsg))		    
		    .setPositiveButton(R.string.str_OK,myExit)
		    .setNegativeButton(R.string.str_Cancel,null)		    
		    .show();		    	
		} 
		else 
			finish();
	} 
	
	DialogInterface.OnClickListener myExit=new DialogInterface.OnClickListener(){				
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}		
	};	
	
	//Spinner Events===========================================
	private AdapterView.OnItemSelectedListener SpinnerOnItemSelected = new OnItemSelectedListener() {
		// position indexes GroupList, which was built in the same order as the spinner labels.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {		
			g = GroupList.get(position);
			UpdateUI();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {			
		}		
	};	

	//Listen Events===========================================	
	OnItemLongClickListener OnLongClick_AttItem = new OnItemLongClickListener() {
		// Only positions before the two tiles, the real attachments, can be removed, and only
		// those consume the long press.
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (position<parent.getCount()-2) {
				listItem.remove(position);
				notifyDataSetChanged_Att();
				return true;
			} 
			else 
				return false;
		}		    	
	};
	
	/**
	 * The last tile opens the camera, the one before it opens the image picker, and any other item
	 * opens the image viewer.
	 */
	OnItemClickListener OnClich_AttItem = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
	    	//调用系统照相机
			if (position==parent.getCount()-1) {
				// The camera writes into the temp file named with the current counter, which
				// onActivityResult reads back.
				Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Global.GetDir_Temp(), "Camera_" + CameraPhoto_Num + ".jpg")));
				startActivityForResult(intentCamera,REQ_FROM_CAMERA);
			} 
			else if (position==parent.getCount()-2) {
				// Only images are offered, and the result arrives as REQ_FROM_PHOTO.
				Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
				mIntent.addCategory(Intent.CATEGORY_OPENABLE);
				mIntent.setType("image/*");
				startActivityForResult(mIntent, REQ_FROM_PHOTO);
			}			
			else {
				// The position is remembered so the REQ_FROM_PHOTOEDIT result can refresh the
				// right row; files that are not images open nothing.
				AttIndex=position;
				String filename = (String) listItem.get(position).get("AttFile");
				
				if (Global.isImageFile(filename)) {
					Intent intent = new Intent(Activity_Post.this, Activity_ImageZoom.class); 
					intent.putExtra("mfile", filename);
					startActivityForResult(intent, REQ_FROM_PHOTOEDIT);
				}
			}		
		}
	};
		
	/**
	 * Copies the edited subject and body into the str_ fields, which Task_Post then reads.
	 */
	View.OnClickListener Post=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	str_Subject = ET_Subject.getText().toString();
        	str_QuotedText = ET_Body.getText().toString();
        	if (str_Subject==null || str_QuotedText==null) {
        		
        	}
        	else {
        		new Task_Post().execute("");        		
        	}
        }
	};	
	
	//Perform PostTask=============================================
	private class Task_Post extends AsyncTask<String, Object, String>
	{
		/**
		 * A modal dialog that cannot be cancelled blocks the screen while the post runs.
		 */
		ProgressDialog MyDialog=null;
		@Override
		protected void onPreExecute() {
			MyDialog = ProgressDialog.show(Activity_Post.this, getResources().getString(R.string.str_PleaseWait), getResources().getString(R.string.str_Posting));
			MyDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Posts to the group selected at send time, with the stored References.
			return Post(g,str_Subject,str_QuotedText,str_References);			
		}

		@Override
		protected void onProgressUpdate (Object... value) {
			
		}

		@Override
		protected void onPostExecute(String strRet) {
	     	// Only an exact "Success" counts as posted. Anything else is shown as the failure text
	     	// after Global.ReEncode with the server charset.
	     	MyDialog.dismiss();			//cancel msg 
	     	// On a successful reply, the service's current root article is marked as watched and
	     	// saved, and then the screen closes.
	     	if (strRet.equals("Success")) {
	     		if (str_References!=null && str_References.length()>0)  {
	     			Article article = MyService.List_BootArticles.get(MyService.Index_BootArticles);
	     			if (article !=null) {
	     				article.isWatch=true;
	     				MyService.nntpUtils.mySQLData.UpdateArticle(article);
	     			}
	    		}
	     		finish();
	     	}
	     	else 
	     		new AlertDialog.Builder(Activity_Post.this)
	     		.setTitle(R.string.str_Failure)
	     		.setMessage(Global.ReEncode(strRet, g.get_Server().Charset))
	     		.setPositiveButton(R.string.str_OK, null)		    
	     		.show();	
		}
	}
}
