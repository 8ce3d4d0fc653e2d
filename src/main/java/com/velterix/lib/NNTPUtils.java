/*
 * Drives one NNTP client connection for posting, fetching single articles, loading article headers
 * into SQLite and listing a server's groups. Every operation first calls NNTP_Connect, which
 * reuses the open connection when the host matches LastHost. NNTPUpdate_News also skips
 * reselecting a group that matches Lastgroup, and NNTP_DisConnect clears both so the next call
 * reconnects and reselects. gInfo, mySQLData and List_NewsFilter must be set before the update
 * methods run. Most failures disconnect and are reported through the return value rather than
 * thrown.
 */
package com.velterix.lib;

import android.database.sqlite.SQLiteDatabase;

import com.sun.mail.util.ASCIIUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.nntp.Article;
import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NNTPReply;
import org.apache.commons.net.nntp.NewsgroupInfo;

public class NNTPUtils {
	private NNTPClient client = new NNTPClient();
	public DatabaseHelper mySQLData;
	public GroupInfo gInfo;
	private String Lastgroup = "";
	private String LastHost = "";
	public ArrayList<NewsFilter> List_NewsFilter;

	/**
	 * Returns "Success", the server's reply text when the final reply is not a 2xx completion, or
	 * the exception text. The bytes in baos are written to the server as ASCII text.
	 */
	public String NNTP_Post(ByteArrayOutputStream baos) {
		String StrRet = "Success";
		if (!NNTP_Connect(this.gInfo.get_Server())) {
			StrRet = "NNTP Connect Fail";
		} else {
			// the post's commands are logged, by one listener per post that is removed after it
			PrintCommandListener log = new PrintCommandListener(new PrintWriter(System.out), true);
			try {
				client.addProtocolCommandListener(log);

				if (client.isAllowedToPost()) {
					Writer wr = client.postArticle();
					if (wr != null) {
						ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());
						String rawHdr = ASCIIUtility.toString(is);
						wr.write(rawHdr);
						wr.close();
						// Reads the server's final reply to the posted article, which the
						// reply-code check below then inspects.
						client.completePendingCommand();
					}
				}
				// When nothing was posted, the reply left by earlier commands is what gets checked
				// here.
				if (!NNTPReply.isPositiveCompletion(client.getReplyCode())) {
					StrRet = client.getReplyString();
				}
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
				StrRet = e.toString();
				NNTP_DisConnect();
			}
			client.removeProtocolCommandListener(log);
			return StrRet;
		}
		return StrRet;
	}

	/**
	 * Downloads one article into its local news file. Returns false on a connect failure or any
	 * exception, and an exception also drops the connection.
	 */
	public boolean NNTPUpdate_News(Article a) {
		boolean bRet = false;
		if (this.NNTP_Connect(gInfo.get_Server())) {
			try {
				// The selected group persists on the connection, so it is reselected only when it
				// differs from the last one; Lastgroup is cleared on disconnect.
				if (!Lastgroup.equals(gInfo.getNewsgroup())) {
					client.selectNewsgroup(gInfo.getNewsgroup(), new NewsgroupInfo());
					Lastgroup = gInfo.getNewsgroup();
				}
				BufferedReader br = client.retrieveArticle(a.getArticleNumber());
				bRet = Global.SaveNews(Global.GetFile_News(a), br);
			} catch (Exception e) {
				e.printStackTrace();
				NNTP_DisConnect();
			}
		}
		return bRet;
	}

	/**
	 * Fetches header info for new articles of gInfo's group, runs the filters, inserts the kept
	 * ones into the group's table and calls Delete_Article_Unused with day. It then records the
	 * new article range on gInfo and through Update_Group. Returns true on success, false on a
	 * connect failure or any exception.
	 */
	public boolean NNTPUpdate_NewsTree(int Article_MaxNum, int day) {
		boolean bRet = false;
		Global.LogVTime(gInfo.getGroupName() + ":NNTPUpdate_NewsTree start");

		if (!this.NNTP_Connect(gInfo.get_Server())) {
			// 连接服务器失败
		} else {
			Global.LogVTime("NNTP_Connect OK");

			SQLiteDatabase db = mySQLData.getWritableDatabase();
			try {
				NewsgroupInfo info = new NewsgroupInfo();
				client.selectNewsgroup(gInfo.getNewsgroup(), info);
				Global.LogVTime("selectNewsgroup OK");

				Long longStart;
				Long longEnd = info.getLastArticleLong();
				longStart = gInfo.LastIndex;
				// fetch at most Article_MaxNum of the newest articles
				if (longEnd - longStart > Article_MaxNum) {
					// For example, LastIndex 0, last article 1000 and Article_MaxNum 200 give
					// start 801, so 801 to 1000 is 200 articles.
					longStart = longEnd - Article_MaxNum + 1;
				}
				// When start is not below end, no range is fetched, but the group's range and
				// LastIndex below are still updated.
				if (longStart < longEnd) {
					Iterable<Article> iter = client.iterateArticleInfo(longStart, longEnd);
					Global.LogVTime("iterateArticleInfo OK");

					// The inserts and the Delete_Article_Unused call commit together, so a failure
					// midway leaves the table as it was.
					db.beginTransaction();
					int iCount = 0;

					for (Article a : iter) {
						// Dummy entries are skipped and not counted in iCount.
						if (!a.isDummy()) {
							boolean addEn = true;
							boolean isNotRead = true;
							boolean isWatch = false;
							a.TableName = gInfo.getTableName();
							a.GroupName = gInfo.getNewsgroup();
							a.ServerHost = gInfo.getHost();
							a.Charset = gInfo.get_Server().Charset;
							// A filter returning EXEC_DELETE drops the article and stops the loop.
							// EXEC_MARKREAD marks it read and EXEC_WATCH marks it watched; later
							// filters still run after those.
							for (int n = 0; n < List_NewsFilter.size(); n++) {
								int filterRet = List_NewsFilter.get(n).Filter(gInfo, a);
								if (filterRet == NewsFilter.EXEC_DELETE) {
									addEn = false;
									break;
								} else if (filterRet == NewsFilter.EXEC_MARKREAD) {
									isNotRead = false;
								} else if (filterRet == NewsFilter.EXEC_WATCH) {
									isWatch = true;
								}
							}

							if (addEn) {
								iCount = iCount + 1;
								a.isNotRead = isNotRead;
								a.isWatch = isWatch;
								mySQLData.Insert_Article(db, a);
							}

						}
					}
					Global.LogVTime("Insert_Article OK,size=" + iCount);

					mySQLData.Delete_Article_Unused(db, gInfo, day);
					Global.LogVTime("Delete_Article_Unused OK");

					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}

				Global.LogVTime("Article Done OK");

				Global.LogVTime("NNTP_DisConnect OK");

				gInfo._setFirstArticle(info.getFirstArticleLong());
				gInfo._setLastArticle(longEnd);
				// The next update starts its range from this number.
				gInfo.LastIndex = longEnd;
				mySQLData.Update_Group(gInfo);
				Global.LogVTime("gInfo update OK");

				bRet = true;

			} catch (Exception e) {
				e.printStackTrace();
				if (db.isOpen()) {
					// an update that failed halfway is rolled back, and the write lock let go
					if (db.inTransaction()) {
						db.endTransaction();
					}
					db.close();
				}
				NNTP_DisConnect();
				bRet = false;
			}

		}
		return bRet;
	}

	/**
	 * Lists up to 3000 groups on sInfo that match keyword. Any group already in sInfo.List_MyGroup
	 * is added as that subscribed GroupInfo object, so its local state is kept. On a connect
	 * failure or error the list comes back empty or partial.
	 */
	public ArrayList<GroupInfo> NNTP_Get_ListAllGroups(ServerInfo sInfo, String keyword) {
		ArrayList<GroupInfo> List_GroupInfo = new ArrayList<GroupInfo>();
		if (NNTP_Connect(sInfo)) {
			ArrayList<GroupInfo> myGroupList = new ArrayList<GroupInfo>();
			for (GroupInfo g : sInfo.List_MyGroup) {
				myGroupList.add(g);
			}
			boolean isMyGroup;
			int count = 0;
			String str_key = "";
			// A keyword without * is wrapped as *keyword*, e.g. java becomes *java*. It is then
			// re-encoded using the server charset and ISO-8859-1.
			if (!keyword.equals("")) {
				str_key = keyword;
				if (str_key.contains("*")) {

				} else {
					str_key = "*" + str_key + "*";
				}
				str_key = Global.ReEncode2(str_key, sInfo.Charset, "ISO-8859-1");
			}
			try {
				for (NewsgroupInfo n : client.iterateNewsgroups(str_key)) {
					GroupInfo tmpGroupInfo = new GroupInfo(sInfo);
					if (tmpGroupInfo.valueOf(n)) {
						isMyGroup = false;
						for (GroupInfo Mg : myGroupList) {
							if (Mg.equ(tmpGroupInfo)) {
								List_GroupInfo.add(Mg);
								isMyGroup = true;
								break;
							}
						}
						if (!isMyGroup) {
							List_GroupInfo.add(tmpGroupInfo);
						}
						count++;
						// The listing stops once 3000 groups have been collected.
						if (count >= 3000) {
							break;
						}
					}
				}
			} catch (IOException e) {
				// server rejected the wildcard listing; list all groups and filter locally
				try {
					List_GroupInfo.clear();
					for (NewsgroupInfo n : client.iterateNewsgroups()) {
						GroupInfo tmpGroupInfo = new GroupInfo(sInfo);
						if (tmpGroupInfo.valueOf(n)) {
							// Here the raw keyword is matched as a plain substring, so a * in it
							// is taken literally.
							if (tmpGroupInfo.getNewsgroup().contains(keyword)) {
								isMyGroup = false;
								for (GroupInfo Mg : myGroupList) {
									if (Mg.equ(tmpGroupInfo)) {
										List_GroupInfo.add(Mg);
										isMyGroup = true;
										break;
									}
								}
								if (!isMyGroup) {
									List_GroupInfo.add(tmpGroupInfo);
								}
								count++;
								if (count >= 3000) {
									break;
								}
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					NNTP_DisConnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				NNTP_DisConnect();
			}
		}
		return List_GroupInfo;
	}

	/**
	 * The cached host and group are cleared first, so the next call reconnects and reselects even
	 * when disconnect throws. Returns false only on that exception.
	 */
	public boolean NNTP_DisConnect() {
		boolean bRet = true;
		LastHost = "";
		Lastgroup = "";
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (Exception e) {

			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Returns true when a connection to sInfo.Host is open and, if the server needs it, logged in.
	 */
	public boolean NNTP_Connect(ServerInfo sInfo) {
		boolean bOpenOK = true;
		try {
			if (client.isConnected()) {
				// Only the host is compared, so an open connection to the same host is reused as
				// is.
				if (LastHost.equals(sInfo.Host)) {
					// 如果连接有效的话返回true
					return true;
				} else {
					NNTP_DisConnect();
				}
			}
			LastHost = sInfo.Host;
			// Connecting waits up to 5 seconds, and after connecting each read waits up to 30
			// seconds.
			client.setConnectTimeout(5000);
			client.connect_SSL(sInfo.Host, sInfo.Port, sInfo.isSSL);

			client.setSoTimeout(30000);
			// The server's greeting must be a 2xx completion, or the connection is dropped.
			if (!NNTPReply.isPositiveCompletion(client.getReplyCode())) {
				String reply = client.getReplyString();
				System.err.println(reply);
				NNTP_DisConnect();
				bOpenOK = false;
			} else {
				// A failed login closes the connection, and the connect fails.
				if (sInfo.isNeedLogin) {
					boolean success = client.authenticate(sInfo.LoginName, sInfo.LoginPassword);
					if (success) {
						System.out.println("Authentication succeeded");
					} else {
						System.out.println("Authentication failed, error =" + client.getReplyString());
						NNTP_DisConnect();
						bOpenOK = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			NNTP_DisConnect();
			bOpenOK = false;
		}

		return bOpenOK;
	}

}
