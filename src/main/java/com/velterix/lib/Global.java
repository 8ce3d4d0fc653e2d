/*
 * Static helpers shared across the newsreader's screens. Theme_ID selects the stylesheet name and
 * toolbar icon, and Theme_Swap toggles between the light and night families. One toast is reused
 * for all messages. Article files are saved under a folder on external storage that the directory
 * getters create on demand, old files are pruned from it, and article text is turned into HTML for
 * display. All fields are static, so every activity sees the same theme, activity references and
 * toast; after changing Theme_ID, call Theme_Exec so Theme_CssName and ThemeIcon_ID follow.
 */
package com.velterix.lib;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.velterix.ui.Activity_MessageView;
import com.velterix.ui.Activity_NewsGroups;
import com.velterix.ui.Activity_ThreadList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;

import javax.mail.internet.MailDateFormat;

import net.velterix.NewsReader.R;

import org.apache.commons.net.nntp.Article;
import org.apache.http.util.EncodingUtils;

public class Global {
	
	public final static boolean isDebug = false;
	
	// 目录
	private final static String DIR_Work = Environment.getExternalStorageDirectory() + "/.NewsGroup/";
	public final static String DIR_Attach = "Attach";

	public final static String DIR_Temp = "Temp";
	/**
	 * Extension appended to every saved article file by GetFile_News and GetFile_FavoriteNews.
	 */
	public final static String FILE_exNews = ".News";
	private final static String Dir_Favorite= "Favorite";

	// 页面
	public static Activity_ThreadList mActivity_ThreadList = null;
	public static Activity_MessageView mActivity_MessageView = null;
	public static Activity_NewsGroups mActivity_NewsGroups = null;

	// 主题
	public static String Theme_CssName = "night_m.css";
	public static int ThemeIcon_ID = R.drawable.light;
	public static int Theme_ID = R.style.Theme_toNight;
	
	static private Toast toast = null;
	public static Long LastTime = 0L;

	/**
	 * Derives the stylesheet and icon from Theme_ID. Light styles use the light icon and night
	 * styles the night icon; an unrecognised Theme_ID is reset to Theme_toNight_S, so the three
	 * fields never disagree afterwards.
	 */
	public static void Theme_Exec()
	{
		switch (Theme_ID)
		{
			case R.style.Theme_toLight_S:
				Theme_CssName = "light_s.css";
				ThemeIcon_ID = R.drawable.light;
				break;
			case R.style.Theme_toLight_M:
				Theme_CssName = "light_m.css";
				ThemeIcon_ID = R.drawable.light;
				break;
			case R.style.Theme_toLight_L:
				Theme_CssName = "light_l.css";
				ThemeIcon_ID = R.drawable.light;
				break;
			case R.style.Theme_toNight_S:
				Theme_CssName = "night_s.css";
				ThemeIcon_ID = R.drawable.night;
				break;
			case R.style.Theme_toNight_M:
				Theme_CssName = "night_m.css";
				ThemeIcon_ID = R.drawable.night;
				break;
			case R.style.Theme_toNight_L:
				Theme_CssName = "night_l.css";
				ThemeIcon_ID = R.drawable.night;
				break;
			default:
				Theme_CssName = "night_s.css";
				ThemeIcon_ID = R.drawable.night;
				Theme_ID = R.style.Theme_toNight_S;
		}
	}
 
	/**
	 * Returns the opposite light or night style at the size given by textSize: 0 is S, 1 is M, 2
	 * is L. For example, Theme_toLight_L with textSize 0 gives Theme_toNight_S. Any other
	 * textSize, or an OldTheme_ID outside the six styles, leaves the default Theme_toNight_M.
	 */
	public static int Theme_Swap(int OldTheme_ID,int textSize)
	{
		int NextTheme_ID = R.style.Theme_toNight_M;
		switch (OldTheme_ID) {
			case R.style.Theme_toLight_S:
			case R.style.Theme_toLight_M:
			case R.style.Theme_toLight_L:
				if (textSize == 0)
					NextTheme_ID = R.style.Theme_toNight_S;
				else if (textSize == 1)
					NextTheme_ID = R.style.Theme_toNight_M;
				else if (textSize == 2)
					NextTheme_ID = R.style.Theme_toNight_L;
				break;
			case R.style.Theme_toNight_S:
			case R.style.Theme_toNight_M:
			case R.style.Theme_toNight_L:
				if (textSize == 0)
					NextTheme_ID = R.style.Theme_toLight_S;
				else if (textSize == 1)
					NextTheme_ID = R.style.Theme_toLight_M;
				else if (textSize == 2)
					NextTheme_ID = R.style.Theme_toLight_L;
		}
		return NextTheme_ID;
	}


	/**
	 * Reuses one Toast so that quick successive messages replace the visible text instead of
	 * queueing. The toast keeps the Context passed on its first creation, and later contexts are
	 * ignored.
	 */
	public static void showTextToast(Context mContext,String msg) {
		if (toast == null) {
			toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
 
	public static void showTextToast(Context mContext,int msgID) {
		if (toast == null) {
			toast = Toast.makeText(mContext, msgID, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msgID);
		}
		toast.show();
	}
	
	public static void LogV(String msg) {
	}
	
	public static void LogVTime(String msg) {
	}

	/**
	 * Returns 0 when str is null, not a number, or negative, so callers can use the result as a
	 * count without checks.
	 */
	public static int GetInteger(String str)
	{
		int n = 0;
		try{
			n=Integer.valueOf(str);
			if (n<0)
				n = 0;
		} catch(Exception e )
		{}
		return n;
	}

	/**
	 * A single formatter shared by all callers. Date formats hold parse state, so GetDate locks on
	 * it for each parse.
	 */
	static	MailDateFormat mailDateFormat= new MailDateFormat();
	/**
	 * Parses a mail-style Date header and returns null when the text cannot be parsed.
	 */
	public static Date GetDate(String strdate)
	{
		Date  MsgDate;
		synchronized (mailDateFormat){
			try {
				MsgDate = mailDateFormat.parse(strdate);
			} catch (ParseException e) {
				MsgDate = null;
			}
		}
		return MsgDate;
	}

	/**
	 * When GetDate returns null, toLocaleString throws, the catch swallows it, and the raw header
	 * text is returned. Strings shorter than two characters are returned as they are, without
	 * parsing.
	 */
	public static String getString_LocaleTime(String strTime)
	{
		if (strTime.length() < 2 )
			return strTime;
		try
		{
			return GetDate(strTime).toLocaleString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strTime;
	}

	// 从系统中返回 下载目录。
	public static File GetDir_DownLoad(){
		File dir = new File(Environment.getExternalStorageDirectory(),"download");
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}

	public static File GetDir_Favorite(){
		File dir = new File(DIR_Work,Dir_Favorite);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}
	/**
	 * Drops the first and last characters of the message-id (its enclosing angle brackets) and
	 * turns '/' into '_', so one article always maps to one file in the Favorite folder.
	 */
	public static File GetFile_FavoriteNews(Article article)	{
		String filename = article.getArticleId();
		filename = filename.substring(1,filename.length()-1).replace('/', '_');
		File file = new File(GetDir_Favorite(), filename+FILE_exNews);
		return file;
	}


	public static File GetDir_Work(){
        File dir = new File(DIR_Work);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}

	public static File GetDir_Temp(){
        File dir = new File(DIR_Work,DIR_Temp);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}

	public static File GetDir_Group(GroupInfo MyGroupInfo){
		File dir = new File(GetDir_Work(),MyGroupInfo.getGroupName());
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}

	public static File GetDir_Att(){
		File dir = new File(GetDir_Work(),DIR_Attach);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Uses the first nine characters of the article's date header as a subfolder of the work
	 * folder, so articles sharing that prefix are stored together and can be pruned together by
	 * DeleteFile.
	 */
	public static File GetFile_News(Article article)	{
		String strdate = article.getDate(null);
		if(strdate.length()>9)	{
			strdate = strdate.substring(0, 9);
		}
		File dir = new File(GetDir_Work(), strdate);
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		// a '/' in the message-id would make a path out of the name
		String filename = article.getArticleId();
		filename = filename.substring(1,filename.length()-1).replace('/', '_');

		File file = new File(dir, filename+FILE_exNews);
		return file;
	}
	
	
	// 删除目录下超过 day 天未修改的文件及空子目录 (目录本身除外，跳过附件和临时目录)
	public static boolean DeleteFile(File dir,int day,Long now)
	{
		boolean success = true;

		if (!dir.exists())
			return success;
		File[] list = dir.listFiles();
		if (list == null)
			return success;
		for (File f: list)
		{
			if (f.isDirectory()){
				if (!f.getName().equals(Global.DIR_Attach) && !f.getName().equals(Global.DIR_Temp) ) {
					DeleteFile(f, day, now);
					String[] rest = f.list();
					if (rest != null && rest.length==0)	{
						f.delete();
					}
				}
			} else {
				if (now >(f.lastModified() + day*24*60*60*1000L))
					f.delete();
			}
		}

		return success;
	}	


	
	// 删除目录以及目录下全部文件
	public static boolean DeleteDir(File dir)
	{
		boolean success = true;
		if (dir.exists())
		{
			boolean ret;
			File [] list = dir.listFiles();
			if (list != null)
			{
				for (int i=0, len = list.length; i< len; i++)
				{
					if (list[i].isDirectory())
					{
						DeleteDir(list[i]);
					}
					else
					{
						ret = list[i].delete();
						if (!ret)
							success = false;
					}
				}
			}
		}
		else
		{
			success = false;
		}

		if (success)
		{
			dir.delete();
		}

		return success;
	}
	
	// 删除目录以及目录下全部文件
	public static boolean DeleteDir( String path)
	{
		File dir = new File(path);
		return DeleteDir(dir);
	}
	
	/**
	 * Reads the whole stream into memory and decodes it as UTF-8. The stream is closed by
	 * copyInputStream, and an I/O error yields an empty string.
	 */
	public static String GetString(InputStream in)
	{
		String result = "";
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			copyInputStream(in, buffer);
			result=EncodingUtils.getString(buffer.toByteArray(), "UTF8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Copies until read returns -1 and then closes both streams, so callers must not use either
	 * stream afterwards.
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024]; 
		int len; 
		while((len = in.read(buffer)) >= 0)
		{ 
			out.write(buffer, 0, len);
		}
		in.close(); 
		out.close();
	}
	
	// 复制字符流数据
	@SuppressWarnings("resource")
	public static void copyInputStream(BufferedReader BufReader, BufferedWriter BufWrite) throws IOException
	{
		char[] buffer = new char[1024]; 
		int len; 
		while ((len = BufReader.read(buffer)) >= 0)
		{
			BufWrite.write(buffer, 0, len); 
		}
		BufReader.close();
		BufWrite.close();
	}
	
	// 保存数据
	public static boolean SaveFile(File file,String strData)
	{
		boolean success = false;

		BufferedOutputStream bosOutFile = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			bosOutFile  = new BufferedOutputStream(fos);
			bosOutFile.write(strData.getBytes());
			success = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally
		{
			if (bosOutFile != null)
			{
				try
				{
					bosOutFile.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}
	
	// 保存新闻内容数据
	public static boolean SaveNews(File file,BufferedReader br)
	{
		boolean success = false;
		byte[] bCRLF = {0x0D,0x0A};
		byte[] bLine;
		String strline;
		
		BufferedOutputStream bosOutFile = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			bosOutFile  = new BufferedOutputStream(fos);
			strline = br.readLine();
			while (strline != null)
			{
				bLine = strline.getBytes("ISO-8859-1");
				bosOutFile.write(bLine);
				bosOutFile.write(bCRLF);
				strline = br.readLine();
			}
			success = true;
		} 
		catch (Exception e)
		{
			file.delete();
			e.printStackTrace();
		} 
		finally
		{
			if (bosOutFile != null)
			{
				try
				{
					bosOutFile.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}
	
	/**
	 * Writes through FileWriter in the default charset. copyInputStream closes both br and the
	 * writer, and a failed copy deletes the file.
	 */
	public static boolean SaveFile(File file,BufferedReader br)
	{
		boolean success = false;

		BufferedWriter output = null;
		try
		{
			output = new BufferedWriter(new FileWriter(file));
			copyInputStream(br, output);
			success = true;
		} catch (Exception e)
		{
			file.delete();
			e.printStackTrace();
		}
		finally
		{
			if (output != null)
			{
				try
				{
					output.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return success;
	}
 
	/**
	 * srIS is consumed and closed by copyInputStream, so the caller's stream cannot be reused.
	 */
	public static boolean SaveFile(File file,InputStream srIS)
	{
		boolean success = false;

		BufferedOutputStream bosOutFile = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			bosOutFile  = new BufferedOutputStream(fos);
			copyInputStream(srIS, bosOutFile);
			success = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally
		{
			if (bosOutFile != null)
			{
				try
				{
					bosOutFile.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}

	public static boolean SaveFile(File file,ByteArrayOutputStream srIS)
	{
		boolean success = false;

		BufferedOutputStream bosOutFile = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			bosOutFile  = new BufferedOutputStream(fos);
			// writeTo copies the buffer's current contents without consuming them, so srIS still
			// holds its data afterwards.
			srIS.writeTo(bosOutFile);
			success = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bosOutFile != null)
			{
				try
				{
					bosOutFile.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}

	/**
	 * Creates the target folder first, so a stream can be saved into a folder that does not exist
	 * yet.
	 */
	public static boolean SaveFile(File path, String filename, InputStream in)
	{
		if(!path.exists())
			path.mkdirs();
		File file = new File(path.getPath(),filename);
		return SaveFile(file,in);
	}

	public static boolean SaveFile(File file,byte[] bytes)
	{
		int len = bytes.length;
		return SaveFile(file,bytes,0,len);
	}
	
	public static boolean SaveFile(File file,byte[] bytes,int pos,int len)
	{
		boolean success = false;

		BufferedOutputStream bosOutFile = null;
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			bosOutFile  = new BufferedOutputStream(fos);
			bosOutFile.write(bytes,pos,len);
			success = true;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally
		{
			if (bosOutFile != null)
			{
				try
				{
					bosOutFile.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return success;
	}
	
	/**
	 * Returns false without creating anything when SrcFile is missing; otherwise the result of
	 * SaveFile decides.
	 */
	public static boolean CopyFile( File SrcFile,File DstFile)
	{
		boolean ret = false;
		try
		{
			if (SrcFile.exists())
			{
				if (!DstFile.exists())
					DstFile.createNewFile();
				InputStream inputStream= new FileInputStream(SrcFile);
				ret = SaveFile(DstFile,inputStream);
				inputStream.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * The buffer is sized from file.length(). Returns null when the file is missing or reading
	 * fails.
	 */
	public static byte[] ReadFile( File file)
	{
		byte[] RecvFile = null;
		try
		{
			if ( file.exists())
			{
				RecvFile = new byte[(int) file.length()];
				FileInputStream in = new FileInputStream(file);
				in.read(RecvFile);
				in.close();
			}
		} catch (Exception e)
		{
			RecvFile = null;
			e.printStackTrace();
		}
		return RecvFile;
	}

	/**
	 * Takes a size as a string of decimal digits and shortens it by digit count. For example, 512
	 * gives 0.5k, 1536 gives 1.5k, 20480 gives 20k, and 1234567 gives 1.2M. It needs at least one
	 * digit, because the first branch reads the first character.
	 */
	public static String Format_Size(String  strSize)
	{
		String ret;
		int len = strSize.length();

		if (len < 4)
			ret = "0."+strSize.substring(0, 1)+"k";
		else if(len > 6 )
			ret = strSize.substring(0, (len-6)) +"."+strSize.substring(len-6, len-5)+"M";
		else if(len == 4)
			ret = strSize.substring(0, 1) +"."+strSize.substring(1, 2)+"k";
		else
			ret = strSize.substring(0, (len-3)) +"k";

		return ret;
	}

	// 修正新闻正文显示信息
	public static String Html_filter(String input)
	{
		if(input  == null) {
			return null;
		}

		if(input.length() == 0)	{
			return input;
		}

		// 通过过滤的方式添加显示的转义符号
		input = input.replaceAll("&", "&amp;");
		input = input.replaceAll("<", "&lt;");
		input = input.replaceAll(">", "&gt;");
        input = input.replaceAll("  ", " &nbsp;");
        input = input.replaceAll("'", "&#39;");  // 单引号
        input = input.replaceAll("\"", "&quot;");  // 双引号

        // 调整换行显示
		input = input.replaceAll("\r\n", "<br>");
		input = input.replaceAll("\n", "<br>");

		// 自动转换网址信息
		input = Html_ConvertURL(input);

		return input;
	}

	// 把URL自动转换成<a href ="URL">URL</a>格式
	public static String Html_ConvertURL(String input)
	{
		if(input == null) {
			return null;
		}

		if(input.length() == 0)	{
			return input;
		}

		try {
			StringBuffer buf = new StringBuffer();
			int i, j, len, oldend;
			oldend = 0;
			j = 0;
			len = input.length();
			while (true) {
				i = input.indexOf("http", oldend);
				if (i < 0 || i + 7 >= len)
					break;
				j = i + 7;
				char cur = input.charAt(j);

				// 查找url结束位置
				while (j < len && cur != ' ' && cur != '<' && cur != '\n'
						&& !(cur == '\r' && j < len - 1 && input.charAt(j + 1) == '\n'))
					if (++j < len)
						cur = input.charAt(j);
				buf.append(input.substring(oldend, i));
				buf.append("<a href =\"");
				buf.append(input.substring(i, j));
				buf.append("\">");
				buf.append(input.substring(i, j));
				buf.append("</a>");

				oldend = j;
			}
			buf.append(input.substring(j, len));
			input = buf.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return input;
	}

    /**
     * Checks the file extension ignoring case; only the five listed image types count.
     */
    public static boolean isImageFile(String filename)
    {
        String lowfilename = filename.toLowerCase();
        if  (lowfilename.endsWith(".jpeg")  || lowfilename.endsWith(".jpg")  || lowfilename.endsWith(".gif")
              ||lowfilename.endsWith(".bmp") || lowfilename.endsWith(".png"))
            return true;
        else
            return false;
    }

	/**
	 * Treats each char of str as a raw byte, as produced by a Latin-1 decode, and decodes those
	 * bytes again in charset. ISO-8859-1 itself is skipped because it would give the same text,
	 * and any failure leaves str unchanged.
	 */
	public static String ReEncode(String str,String charset)
	{
		if (!charset.toUpperCase().equals("ISO-8859-1"))
			try
			{
				str = EncodingUtils.getString(str.getBytes("ISO-8859-1"), charset);
			}catch (Exception e)
			{}
		return str;
	}

	/**
	 * Same as ReEncode but with an explicit source charset; on failure str is returned unchanged.
	 */
	public static String ReEncode2(String str,String S_charset,String D_charset)
	{
		try
		{
			str = EncodingUtils.getString(str.getBytes(S_charset), D_charset);
		}catch (Exception e)
		{}
		return str;
	}
}
