/*
 * Renders one stored news article as HTML for display. LoadFile_News parses the article file into
 * the MimeMessage and records the charset and article number. getBody then walks the MIME tree
 * once with parseMail and caches the result. Plain text is split into prose and embedded uuencoded
 * or yEnc blocks; prose goes through GetHtml_Text, which nests quoted lines in blockquotes and can
 * join wrapped lines. Decoded blocks and attachment parts are saved under the service's external
 * cache directory and shown through GetHtml_Att. All output collects in the shared BodyBuffer, so
 * LoadFile_News must succeed before getBody is called.
 */
package com.velterix.lib;

import android.text.TextUtils;

import ar.com.ktulu.yenc.YEncDecoder;
import ar.com.ktulu.yenc.YEncException;

import com.velterix.ui.NewsService;
import com.sun.mail.util.UUDecoderStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.net.nntp.Article;

public class News
{
	public	MimeMessage mime;

	/**
	 * Set by LoadFile_News; prefixes the hidden text div id, the quote ids and every cached
	 * attachment name.
	 */
	private String ArticleNumber=null;
	/**
	 * Cache of the rendered body; null means getBody must render again, and LoadFile_News resets
	 * it for each newly loaded article.
	 */
	private String strBody=null;
	/**
	 * Charset for reading raw plain-text parts and for turning block text back into bytes before
	 * decoding; LoadFile_News replaces it with the article's charset.
	 */
	private String strEncoding="ISO-8859-1";

	/**
	 * With smart merging on, a long line ending in one of these characters keeps its line break
	 * instead of being joined to the next line.
	 */
	private String ENDchar="~!)}]>:;'\".?。？！；：’”》）】-*=※┐┘…";
	/**
	 * A line starting with one of these characters emits any withheld break before itself; for a
	 * space this happens only when the line starts with two spaces.
	 */
	private String STARTchar=" ({[<>@#$%'\"‘“《（【he-*=1234567890　※|┌└";

	/**
	 * True while the previous line was joined to this one with a space instead of its own break.
	 */
	private boolean MustAddBR=false;
	private int Quoted_Level_Cur=0;

	/**
	 * Restarts at zero in each GetHtml_Text call and numbers the collapsible quotes, giving ids
	 * such as ArticleNumber_0 and ArticleNumber_1.
	 */
	private int quoted_count;//只针对一封邮件里显示较长的引用用的

	StringBuilder BodyBuffer;
	/**
	 * Grows with every attachment, so two files of the same name in one article get different
	 * cache names.
	 */
	int Att_Num=0;

	private NewsService MyService;

	public News(NewsService ns)
	{
		super();
		BodyBuffer=new StringBuilder();

		MyService=ns;
	}

	/**
	 * Images link to their cached file and get an empty caption; other files show the bundled
	 * attachment icon with the HTML-escaped original name.
	 */
	private String GetHtml_Att(String filename,String ShowName)
	{
		String result;

		if(Global.isImageFile(filename))
			result=String.format(MyService.strFormat_Att,MyService.ExternalCacheDir.getPath()+"/"+filename,filename,"");

		else
			result=String.format(MyService.strFormat_Att,"file:///android_asset/has_att.png",filename,TextUtils.htmlEncode(ShowName));

		return result;
	}

	/**
	 * With the hide preference on, a quote over 300 characters collapses to a 200-character
	 * preview, and a shorter one collapses only when it has at least 13 breaks.
	 */
	private String GetHtml_QuotedText(String strQuoted)
	{
		if(MyService.pref_HideMoreQuotedText)
		{
			if(strQuoted.length()>200+100)
				strQuoted=String.format(MyService.strFormat_ReplyLong,ArticleNumber+"_"+(quoted_count++),strQuoted.substring(0,200),strQuoted);

			else
			{
                int index=0;

                // Seeks the 13th "<br/>". With fewer, index ends at -1 and the quote is left
                // whole. With 13 one-line quotes, the preview is the first 12 lines.
                for(int i=0;i<13;i++)
                {
                    index = strQuoted.indexOf("<br/>", index+1);

                    if (index == -1)
                    	break;
                }

                if(index!=-1)
                    strQuoted=String.format(MyService.strFormat_ReplyLong,ArticleNumber+"_"+(quoted_count++),strQuoted.substring(0,index),strQuoted);
			}
        }

		return strQuoted;
	}

	/**
	 * Counts every '>' in the run of '>' and spaces at the start of the line and cuts through the
	 * last one: "> > text" gives level 2 and returns " text". A line not starting with '>' gets
	 * level 0 and is returned unchanged.
	 */
	private String get_QuotedLevel(String line)
	{
		if(line.startsWith(">"))
		{
			Quoted_Level_Cur=0;
			int s=0;
			int i;

			for(i=0;i<line.length();i++)
			{
				char c=line.charAt(i);

				if(c=='>')
				{
					s=i+1;
					Quoted_Level_Cur++;
				}

				else if(c==' ')
				{
				}

				else
					break;
			}

			line=line.substring(s);
		}

		else
			Quoted_Level_Cur=0;

		return line;
	}

	private String GetHtml_Text(String s)
	{
		// Quote ids only need to be unique within one rendered text segment.
		quoted_count=0;

		int quoted_level=0;

		StringBuilder buffer=new StringBuilder();
		StringBuilder ReBuffer=new StringBuilder();

		// The whole segment, only filtered, is kept in a hidden div next to the formatted copy.
		buffer.append("<div id=\"MsgText_"+ArticleNumber+"\" style=\"display:none;\">");
		buffer.append(Global.Html_filter(s));
		buffer.append("</div>");

		String s1=s.replace("\r\n","\n").replace("\r","\n");//\r \r\n => \n

		String s2=s1;

		// Each replace is non-overlapping, so five newlines become three after the first pass and
		// one after the second.
		if(MyService.pref_SmartMergeLines)
			s2=s2.replace("\n\n\n","\n").replace("\n\n\n","\n").replace("\n\n\n","\n");//如果 最多 出现 \n\n\n 三个回车 就变成一个回车

		String strBody=s2.replace("\n >","\n>").replace("\n  >","\n>");//XXX wrote:
									//
									// > a
									// > b
									// >
									// >

		for(String line:strBody.split("\n"))
		{
			line=get_QuotedLevel(line);

			// Steps one level at a time, so a jump from 0 to 2 opens class c1 and then c2, and a
			// drop back to 0 puts the closing tags into ReBuffer before it is flushed.
			while(Quoted_Level_Cur!=quoted_level)
			{
				if(Quoted_Level_Cur>quoted_level)
				{
					quoted_level++;

					ReBuffer.append("<blockquote class='c"+quoted_level+"'>");
				}

				else if(Quoted_Level_Cur<quoted_level)
				{
					quoted_level--;

					ReBuffer.append("</blockquote>");
				}
			}

			// Quoted lines are buffered so a whole quote block reaches GetHtml_QuotedText at once.
			if(Quoted_Level_Cur!=0)
			{
				ReBuffer.append(Global.Html_filter(line));
				ReBuffer.append("<br/>");
			}

			else
			{
				if(ReBuffer.length()>0)
				{
					String strRe=ReBuffer.toString();

					buffer.append(GetHtml_QuotedText(strRe));

					ReBuffer=new StringBuilder();
				}

				// A blank line is always a paragraph break and cancels any pending join.
				if(line.equals(""))
				{
					buffer.append("<br/>");
					MustAddBR=false;
				}

				else
				{
					String char_start=line.substring(0,1);

					if(STARTchar.contains(char_start))
					{
						if(char_start.equals(" "))
						{
							if(line.startsWith("  "))
								if(MustAddBR)
								{
									MustAddBR=false;
									buffer.append("<br/>");
								}
						}

						else
							if(MustAddBR)
							{
								MustAddBR=false;
								buffer.append("<br/>");
							}
					}

					buffer.append(Global.Html_filter(line));

					if(MyService.pref_SmartMergeLines)
					{
						String char_end=line.substring(line.length()-1);

						// Example: a 30-character line ending in a letter gets a space, and the
						// next line continues it; if it ends in '.', or has 25 characters or
						// fewer, it gets <br/>.
						if(line.length()>25)
							if(!ENDchar.contains(char_end))
							{
								buffer.append(" ");//将下面的改为一行
								MustAddBR=true;

								continue;
							}
					}

					MustAddBR=false;
					buffer.append("<br/>");
				}
			}
		}

		// A quote that runs to the end of the text is closed down to level 0 here and flushed.
		if(ReBuffer.length()>0)
		{
			while(quoted_level>0)
			{
				quoted_level--;

				ReBuffer.append("</blockquote>");
			}

			String strRe=ReBuffer.toString();

			buffer.append(GetHtml_QuotedText(strRe));

		}

		return buffer.toString();
	}

	/**
	 * For HTML parts, each opening tag written as "<blockquote " gets its attributes replaced by
	 * class c1, c2… in order of appearance. Everything from the first blockquote on goes through
	 * GetHtml_QuotedText.
	 */
	private String typeHtml_Exec(String html)
	{
		String s=html.replace("BLOCKQUOTE","blockquote");

		int i=s.indexOf("<blockquote");

		if(i==-1)
		{
			return s;
		}

		else
		{
			String re=s.substring(i);
			String ss=s.substring(0,i);

			int i2;
			int count=1;
			String needreplace;

			i2=re.indexOf("<blockquote ");
			while(i2!=-1)
			{
				i=re.indexOf(">",i2);
				needreplace=re.substring(i2,i);

				re=re.replace(needreplace,"<blockquote class='c"+(count++)+"'");

				i2=re.indexOf("<blockquote ",i);
			}

			ss=ss+GetHtml_QuotedText(re);
			return ss;
		}
	}

	/**
	 * Example: "Photo.JPG", number 0 in article 123 gives "123_0_<hash>.jpg". A name without a dot
	 * uses the whole filtered, lowercased name as the extension.
	 */
	private String GetAttFileName(String filename,int num)
	{
		// the extension goes into the page and the cache path: letters and digits only
		String end=filename.substring(filename.lastIndexOf(".")+1,filename.length()).toLowerCase().replaceAll("[^a-z0-9]","");

		String s=ArticleNumber+"_"+num+"_"+filename.hashCode()+"."+end;

		return s;
	}

	/**
	 * Reads the whole part with strEncoding, then alternates between text segments and blocks
	 * starting with "begin " or "=ybegin ".
	 */
	public void parsePlainText(Part message)
	{
		try
		{
			StringBuilder text=new StringBuilder();
			InputStreamReader Is=new InputStreamReader(message.getInputStream(),strEncoding);
			BufferedReader br=new BufferedReader(Is);

			String line=br.readLine();
			boolean failed=false;

			while(line!=null)
			{
				text.append(line);
				text.append("\n");

				// a failed read is marked once; a second failure in a row ends the text
				line=failed?null:">*ReadLine Error";

				try
				{
					line=br.readLine();
					failed=false;
				}

				catch(Exception e)
				{
					failed=true;
				}
			}
			br.close();

			String body=text.toString();

			int S_begin=-1;
			int E_begin;
			int E_end;

			// Elsewhere a block must start right after a newline.
			if(body.startsWith("begin ")||body.startsWith("=ybegin "))//正文一开始就是附件
				S_begin=0;

			int count=0;

			while(count<body.length())//分段处理
			{
				if(S_begin==-1)
					S_begin=body.indexOf("\nbegin ",count);

				if(S_begin==-1)
					S_begin=body.indexOf("\n=ybegin ",count);

				if(S_begin==-1)
				{
					BodyBuffer.append(GetHtml_Text(body.substring(count)));
					break;
				}

				// S_begin points at the newline before the marker, so that newline stays with the
				// preceding text.
				BodyBuffer.append(GetHtml_Text(body.substring(count,S_begin)));

				E_begin=S_begin;
				// An "\nend" marker is tried first and "\n=yend " only when none follows. With
				// neither, the rest of the body is shown as text.
				E_end=body.indexOf("\nend",S_begin);

				if(E_end==-1)
				{
					E_end=body.indexOf("\n=yend ",S_begin);

					if(E_end==-1)
					{
						BodyBuffer.append(GetHtml_Text(body.substring(S_begin)));
						break;
					}

					else
					{
						// Ends the block at the end of the =yend line, and the next text starts
						// after that newline.
						E_end=body.indexOf("\n",E_end+3);
						count=E_end+1;

						if(E_end==-1)
							count=body.length();

						//yenc  分段
						ByteArrayInputStream is=new ByteArrayInputStream(body.substring(E_begin,count).getBytes(strEncoding));
						YEncDecoder decoder=new YEncDecoder();
						File dFile=null;

						try
						{
							decoder.setInputStream(is);

							String Sfilename=Global.ReEncode(decoder.getFileName(),strEncoding);
							String filename=GetAttFileName(Sfilename,Att_Num++);

							dFile=new File(MyService.ExternalCacheDir,filename);

							// An existing file with this name is reused, so rendering the article
							// again does not decode it again.
							if(!dFile.exists())
							{
								OutputStream out=new BufferedOutputStream(new FileOutputStream(dFile));
								decoder.setOutputStream(out);
								decoder.decode();//解码
								out.close();
							}

							BodyBuffer.append(GetHtml_Att(filename,Sfilename));
						}

						catch(YEncException e)
						{
							System.err.println(e.getMessage());
							BodyBuffer.append(e.getMessage());
							// a half-written file would be taken as the whole one next time
							if(dFile!=null)
								dFile.delete();
						}
					}
				}

				else
				{
					// Here count stays on the newline itself, so the next text segment begins with
					// it.
					E_end=body.indexOf("\n",E_end+3);
					count=E_end;

					if(E_end==-1)
						count=body.length();

					//uue  分段
					ByteArrayInputStream is=new ByteArrayInputStream(body.substring(E_begin,count).getBytes(strEncoding));

					UUDecoderStream uuds=new UUDecoderStream(is);

					String Sfilename=Global.ReEncode(uuds.getName(),strEncoding);
					String filename=GetAttFileName(Sfilename,Att_Num++);

					if(!new File(MyService.ExternalCacheDir,filename).exists())
						Global.SaveFile(MyService.ExternalCacheDir,filename,uuds);

					BodyBuffer.append(GetHtml_Att(filename,Sfilename));
				}

				// Forces the next pass to search from count.
				S_begin=-1;
			}
		}

		catch(Exception e2)
		{
			e2.printStackTrace();
			BodyBuffer.append(e2.getMessage());
		}
	}
	
    /**
     * Dispatches on MIME type and recurses into nested parts. Every result is appended to
     * BodyBuffer, and a failure appends its message instead of throwing.
     */
    public void parseMail(Part message)
	{
    	try
		{
	        if(message.isMimeType("text/html"))
	        {
	        	BodyBuffer.append(typeHtml_Exec(((String)message.getContent())));
	        }

	        else if(message.isMimeType("text/*"))
			{
	        	// A text part with no Content-Type header that is not inline goes through
	        	// parsePlainText to look for encoded blocks; otherwise getContent decodes it with
	        	// its declared charset.
	        	if((message.getHeader("Content-Type")==null)&&(message.getDisposition()==null||!message.getDisposition().equals(Part.INLINE)))
				{
					parsePlainText(message);
				}

				else
				{
					BodyBuffer.append(GetHtml_Text(((String)message.getContent())));
				}
			}

            else if(message.isMimeType("multipart/alternative"))
	        {
	        	Multipart mp=(Multipart)message.getContent();

	        	int partsCount=mp.getCount();

	        	// Only the last alternative is shown.
	        	Part selectedPart=mp.getBodyPart(partsCount-1);//只显示最后一个候选部分

	        	parseMail(selectedPart);
	        }

	        else if(message.isMimeType("multipart/*"))
	        {
	            Multipart mPart=(Multipart)message.getContent();

	            int partCount=mPart.getCount();

	            for(int i=0;i<partCount;i++)
	            {
	                Part mp=mPart.getBodyPart(i);

	                parseMail(mp);
	            }
	        }

	        else if(message.isMimeType("message/*"))
			{
	        	try
				{
		        	Part part=(Message) message.getContent();
		            parseMail(part);
	        	}

	        	catch(SecurityException e)
				{
	        		// Retries the same content as a MimeMessage; if that fails too, the part is
	        		// printed and skipped.
	        		try
					{
			        	Part part=(MimeMessage)message.getContent();
			            parseMail(part);
	        		}

	        		catch(Exception e2)
					{
	        			System.out.println(e2);
	        		}
	        	}
			}

			else if(message.isMimeType("application/*"))
			{
				String Sfilename=message.getFileName();
				if(Sfilename==null)//没有文件名: 以类型命名
					Sfilename="att."+new ContentType(message.getContentType()).getSubType();
				String filename=GetAttFileName(Sfilename,Att_Num++);

				Global.SaveFile(MyService.ExternalCacheDir,filename,message.getDataHandler().getInputStream());

				BodyBuffer.append(GetHtml_Att(filename,Sfilename));
			}

			else if(message.isMimeType("image/*"))
			{
				String Sfilename=message.getFileName();
				if(Sfilename==null)//没有文件名: 以类型命名
					Sfilename="att."+new ContentType(message.getContentType()).getSubType();
				String filename=GetAttFileName(Sfilename,Att_Num++);

				Global.SaveFile(MyService.ExternalCacheDir,filename,message.getDataHandler().getInputStream());

				try
				{
					// Only images whose Content-ID (brackets stripped, "<x>" becomes "x") occurs
					// in the HTML rendered so far are shown inline. A part without the header
					// throws here and falls through to the attachment link, as does any other
					// error.
					String Content_ID=message.getHeader("Content-ID")[0];

					if(Content_ID!=null&&Content_ID.length()>3)
					{
						Content_ID=Content_ID.substring(1,Content_ID.length()-1);

						String html=BodyBuffer.toString();

						if(html.indexOf(Content_ID)!=-1)
						{
							//替换
							html=html.replace(
                                "cid:"+Content_ID+"\"",
                                MyService.ExternalCacheDir.getPath()+"/"+filename+"\""+" onclick=\"window.android.OpenFile('"+filename+"')\""+" onload=\"AutoZoom(this);\""//处理图片
                                );
							// The rebuilt text replaces the shared buffer; later parts append to
							// the new one.
							BodyBuffer=new StringBuilder();
							BodyBuffer.append(html);

							return;
						}
					}
				}

				catch(Exception e)
				{
				}

				BodyBuffer.append(GetHtml_Att(filename,Sfilename));
			}

			else
        	{
        		// Any other type is treated as plain text.
        		parsePlainText(message);
        	}
		}

    	catch(Exception e2)
		{
			e2.printStackTrace();
			BodyBuffer.append(e2.getMessage());
		}
    }

	/**
	 * Needs mime loaded by LoadFile_News. A fresh buffer is used for each render.
	 */
	public String getBody()
	{
		if(strBody!=null)
			return strBody;

		else
		{
			BodyBuffer=new StringBuilder();

			parseMail(mime);
			
			strBody=BodyBuffer.toString();
					
			return strBody;
		}
	}

	/**
	 * Returns true only for an existing file of at least 200 bytes that parses to a message with a
	 * Message-ID. Charset and article number are taken even when that check then fails.
	 */
	public boolean LoadFile_News(Article article)
	{
		boolean ret=false;

		try
		{
			File FileArticles=Global.GetFile_News(article);

			if(FileArticles.exists())
			{
				long L=FileArticles.length();

				if(L>=200L)
				{
					Properties props=new Properties();
					Session session=Session.getDefaultInstance(props,null);
					strEncoding=article.Charset;
					ArticleNumber=article.getArticleNumber();

					FileInputStream fileinputstream=new FileInputStream(FileArticles);
					mime=new MimeMessage(session,fileinputstream);
					fileinputstream.close();

					if(mime.getMessageID()!=null)
					{
						strBody=null;
						ret=true;
					}
				}
			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}
}
