/*
 * Stores newsgroup hosts, subscribed groups, per-group article lists, a favorites list and news
 * filters in one SQLite database, through the platform's SQLiteOpenHelper. Each article row
 * carries thread counters (Count_Sub, Count_NotReaded) that the insert, delete and read-state
 * methods keep in step by updating every ancestor listed in the row's references. Most public
 * methods fetch the helper's shared database, do their work and close it, so a method that calls
 * another public method must finish with its own cursor first. Private methods that take a
 * SQLiteDatabase argument leave opening and closing to their caller.
 */
package com.velterix.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velterix.ui.Activity_ThreadList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.net.nntp.Article;

public class DatabaseHelper  extends SQLiteOpenHelper
{
	/**
	 * Table names shared by the schema builders and the queries; TableName_Favorite doubles as the
	 * host and newsgroup name that Select_Groups treats as the favorites pseudo-group.
	 */
	public static String Table_Host="Table_Host";
	public static String Table_Group="Table_Group";	
	public static String Table_Filter="Table_Filter";
	public static String TableName_Favorite="MyFavorite";
	
	public DatabaseHelper(
		Context context, String name, SQLiteDatabase.CursorFactory factory,
		int version) {
		super(context, name, factory, version);
	}

	
	/**
	 * Runs one statement on a database the caller already holds and leaves it open; any SQL error
	 * is printed and reported as false rather than thrown.
	 */
	public boolean ExecSql(String sql,SQLiteDatabase db,Object... args)
	{
		try
		{
			db.execSQL(sql,args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
   	}
		
		return false;
	}
	
	/**
	 * Opens the helper's writable database for a single statement and closes it on both the
	 * success and the failure path, so callers holding the same shared database must not use it
	 * afterwards.
	 */
	public boolean ExecSql(String sql,Object... args)
	{
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			db.execSQL(sql,args);
			db.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();		
		return false;
	}

	/**
	 * Builds only the fixed tables; each group's article table is created later, when insert_Group
	 * first stores that group.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{				
		if(this.CreateTable_Article(db,TableName_Favorite))
			System.out.print("CreateTable_Favorite Success");
		if(this.CreateTable_Group(db))
			System.out.print("CreateTable_Group Success");
		if(this.CreateTable_Host(db))
			System.out.print("CreateTable_Host Success");
		if(this.CreateTable_Filter(db))
			System.out.print("CreateTable_Filter Success");
		
	}

	/**
	 * Left empty, so raising the database version keeps the existing schema and data unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){}
	
	
	/**
	 * IF NOT EXISTS lets insert_Group call this again for a group whose table survived. Count_Sub
	 * and Count_NotReaded default to 1, so every row counts itself: a new unread root starts at 1
	 * reply and 1 unread.
	 */
	private boolean CreateTable_Article(SQLiteDatabase db,String TableName)
	{
		String sql="CREATE TABLE IF NOT EXISTS "+TableName+
				" (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"mNumber Integer,mSubject TEXT,mFrom TEXT,mDate TEXT,mMsgID TEXT,mReferences TEXT,mSize Integer,mLine Integer,mXherf TEXT,mSubIDs TEXT," +
				"Charset TEXT DEFAULT ''," +
				"Count_Sub Integer DEFAULT 1,Count_NotReaded Integer DEFAULT 1,isNotRead Integer DEFAULT 1,isWatch Integer DEFAULT 0," +
				"isFav Integer DEFAULT 0,GroupName TEXT,ServerHost TEXT,Tag TEXT)";		
		return ExecSql(sql,db);
	}
		
	/**
	 * Marks one article read and lowers the unread counter of its thread rows; returns true only
	 * when the row really changed.
	 */
	public boolean Update_News_Readed(Article a)//静读一篇文章(改变文章的属性);
	{	
		boolean ret=false;
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put("isNotRead",0);
			// The isNotRead=1 condition makes a second call on an already read article update
			// nothing, so the counters are never lowered twice.
			int HasUpdate=db.update(a.TableName, values, "_id=? AND isNotRead=1", new String[]{a.id});			
			if(HasUpdate!=0){
				// The reference string and the article's own id are joined and split on spaces;
				// each token becomes one bound parameter of the IN list.
				String[] ids=(a.GetStrReferences()+a.getArticleId()).split(" ");
				// Count_NotReaded>0 keeps a counter from dropping below zero when it is already
				// exhausted.
				String strFormat="UPDATE %1$s SET Count_NotReaded=Count_NotReaded-1 WHERE Count_NotReaded>0 AND (mMsgID IN (%2$s))";
				String sql=String.format(strFormat, a.TableName,Marks(ids.length));
				this.ExecSql(sql,db,(Object[])ids);				
				ret=true;
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();
		return ret;		
	}
	
	/**
	 * Flips every article of the group at once: unread restores each row's unread count to its
	 * reply count, read zeroes both.
	 */
	public boolean SetArticle_NotRead(GroupInfo g,boolean isUnread)
	{
		try{
			String sql;
			if(isUnread)
				sql="UPDATE "+g.getTableName()+" SET Count_NotReaded=Count_Sub,isNotRead=1";
			else
				sql="UPDATE "+g.getTableName()+" SET Count_NotReaded=0,isNotRead=0";
			return ExecSql(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	public boolean SetArticle_NotRead(Article a,boolean isUnread)
	{
		try{
			String sql;
			if(isUnread){
				// Matches the article itself plus every row whose references contain its id, that
				// is the whole thread beneath it, by substring LIKE.
				String strFormat="UPDATE %1$s SET Count_NotReaded=Count_Sub,isNotRead=1 WHERE (mMsgID=? OR mReferences LIKE ?)";
				sql=String.format(strFormat, a.TableName);
			}
			else{
				String strFormat="UPDATE %1$s SET Count_NotReaded=0,isNotRead=0 WHERE (mMsgID=? OR mReferences LIKE ?)";
				sql=String.format(strFormat, a.TableName);
			}
			return ExecSql(sql,a.getArticleId(),"%"+a.getArticleId()+"%");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * Copies an article into the favorites table unless a row with the same message id is already
	 * there; existing rows are left as they are.
	 */
	public boolean Insert_FavoriteArticle(Article a)//直接插入收藏夹
	{
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String mMsgID=a.getArticleId();
		values.put("mMsgID", mMsgID);
		
		// Setting mMsgID to its own value only tests whether the row exists; a non-zero count
		// skips the insert.
		int HasUpdate=db.update(TableName_Favorite, values, "mMsgID=?", new String[]{mMsgID});
		if(HasUpdate==0)//插入
		{
			values.put("mNumber", a.getArticleNumber());
			values.put("mSubject", a.getSubject1());
			values.put("mFrom", a.getFrom());
			values.put("mDate", a.getDate());
			values.put("mReferences", a.GetStrReferences());
			values.put("mSize", a.getSize());
			values.put("mLine", a.getLines());
			values.put("mXherf", a.get_xhref());
			values.put("ServerHost", a.ServerHost);
			values.put("GroupName",a.GroupName);
			values.put("isNotRead",a.isNotRead==true?1:0);
			values.put("isFav",1);
			values.put("isWatch",0);
			values.put("Charset",a.Charset);
			
			if(db.insert(TableName_Favorite, null, values)>0)//插入成功
			{
				HasUpdate=1;
				// Only Count_Sub of the ancestors is raised here; the favorites copy takes the
				// default unread count.
				if(a.IsReply()){
					String[] ids=a.GetStrReferences().trim().split(" ");
					String strFormat="UPDATE %1$s SET Count_Sub=Count_Sub+1 WHERE  mMsgID IN (%2$s)";
					String sql=String.format(strFormat, TableName_Favorite,Marks(ids.length));
					this.ExecSql(sql,db,(Object[])ids);
				}
			}
		}
		return HasUpdate>0;		
	}
	
	
	/**
	 * Writes the isFav flag to the group row, then mirrors it into the favorites table by
	 * inserting or deleting the copy.
	 */
	public boolean Favorite_Article(Article a)//修改
	{
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put("isFav",a.isFav?1:0);
			
			int HasUpdate=db.update(a.TableName, values, "_id=?", new String[]{a.id});			
			if(HasUpdate>0){				
				// TableName is swapped so Insert_Article and Delete_Article act on the favorites
				// table, and restored afterwards because the caller's Article still belongs to its
				// group.
				String gid=a.TableName;
				a.TableName=TableName_Favorite;
				if(a.isFav)
					Insert_Article(db, a);	//收藏夹没有则插入		
				else				
					Delete_Article(a);	//收藏夹取消收藏时删除
				a.TableName=gid;
			}
			db.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();	
		return false;		
	}
	
	
	public boolean UpdateCharset_Article(Article a)//修改Charset
	{
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put("Charset", a.Charset);
			db.update(a.TableName, values, "_id=?", new String[]{a.id});			
			db.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();	
		return false;		
	}
	
	
	public boolean UpdateArticle(Article a)//修改isWatch和Charset
	{
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			ContentValues values = new ContentValues();
			values.put("isWatch",a.isWatch?1:0);
			values.put("Charset", a.Charset);
			db.update(a.TableName, values, "_id=?", new String[]{a.id});			
			db.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();	
		return false;		
	}
	
	
	/**
	 * Keeps only the newest root posts. With day=2 and root _ids 50, 40, 30, 20, LIMIT 2,1 selects
	 * 30 and every row with _id up to 30 is deleted, replies included; when fewer than day+1 roots
	 * exist nothing is removed. The caller owns db.
	 */
	public void Delete_Article_Unused(SQLiteDatabase db,GroupInfo g,int day)//删除第day个主题帖及其之前的所有文章
	{
		String strLimit=" LIMIT "+day+",1";
		String strFormat="SELECT _id FROM %1$s WHERE mReferences='' ORDER BY _id DESC";
		String sql=String.format(strFormat, g.getTableName())+strLimit;
		Cursor Cursor_a =db.rawQuery(sql,null);
		if(Cursor_a.moveToNext()){
			int MaxID=Cursor_a.getInt(0);			
			db.delete(g.getTableName(), "_id<=?", new String[]{String.valueOf(MaxID)});
		}
		Cursor_a.close();
	}
	
	
	/**
	 * Inserts an article unless its message id is already stored in a.TableName; returns true both
	 * when it existed and when the insert worked. The caller supplies and closes db.
	 */
	public boolean Insert_Article(SQLiteDatabase db,Article a)//插入文章
	{
		ContentValues values = new ContentValues();
		String mMsgID=a.getArticleId();
		values.put("mMsgID", mMsgID);
		
		int HasUpdate=db.update(a.TableName, values, "mMsgID=?", new String[]{mMsgID});
		if(HasUpdate==0)//插入
		{
			values.put("mNumber", a.getArticleNumber());
			values.put("mSubject", a.getSubject1());
			values.put("mFrom", a.getFrom());
			values.put("mDate", a.getDate());
			values.put("mReferences", a.GetStrReferences());
			values.put("mSize", a.getSize());
			values.put("mLine", a.getLines());
			values.put("mXherf", a.get_xhref());
			values.put("ServerHost", a.ServerHost);			
			values.put("GroupName",a.GroupName );
			values.put("isNotRead",a.isNotRead?1:0);
			// A new row starts with its own unread count of 1 or 0 to match isNotRead, while
			// Count_Sub keeps its default of 1.
			values.put("Count_NotReaded",a.isNotRead?1:0);
			values.put("isFav",a.isFav?1:0);
			values.put("isWatch",a.isWatch?1:0);
			
			if(db.insert(a.TableName, null, values)>0)//插入成功
			{
				HasUpdate=1;
				if(a.IsReply()){
					String[] ids=a.GetStrReferences().trim().split(" ");
					// Each listed ancestor gains one reply and, if the new reply is unread, one
					// unread. An unread root with Count_Sub 1 and Count_NotReaded 1 becomes 2 and
					// 2 after one unread reply.
					String strFormat="UPDATE %1$s SET Count_NotReaded=Count_NotReaded+%3$d,Count_Sub=Count_Sub+1  WHERE  mMsgID IN (%2$s)";
					String sql=String.format(strFormat, a.TableName,Marks(ids.length),a.isNotRead?1:0);
					this.ExecSql(sql,db,(Object[])ids);
				}
			}
		}
		return HasUpdate>0;
	}
	
	/**
	 * Removes one article by message id inside a transaction and lowers the counters of the rows
	 * named in its references; returns false only when an exception escapes.
	 */
	public boolean Delete_Article(Article a)
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			db.beginTransaction();
			int HasUpdate=db.delete(a.TableName,"mMsgID=?",new String[]{a.getArticleId()});			
			if(HasUpdate!=0){
				String[] ids=(a.GetStrReferences()+a.getArticleId()).split(" ");
				String strFormat="UPDATE %1$s SET Count_NotReaded=Count_NotReaded-1,Count_Sub=Count_Sub-1 WHERE Count_NotReaded>0 AND (mMsgID IN (%2$s))";
				// A read article never added to an unread count, so only the reply count is
				// lowered, guarded at zero by Count_Sub>0.
				if(!a.isNotRead)
					strFormat="UPDATE %1$s SET Count_Sub=Count_Sub-1 WHERE Count_Sub>0 AND (mMsgID IN (%2$s))";
				String sql=String.format(strFormat, a.TableName,Marks(ids.length));
				this.ExecSql(sql,db,(Object[])ids);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			ret=false;
		}
		if(db.isOpen())
			db.close();
		return ret;		
	}
	
	
	/**
	 * Deletes several articles and every reply beneath each one in a single transaction; unlike
	 * the single-article version, no counters are adjusted.
	 */
	public boolean Delete_Article(ArrayList<Article> ListArticle)
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			db.beginTransaction();
			for(Article a:ListArticle)
			{
				// The LIKE pattern removes any row whose references contain the id, which takes
				// out the whole subtree below the article.
				String strFormat="DELETE FROM %1$s WHERE (mMsgID=? OR mReferences LIKE ?)";
				String sql=String.format(strFormat, a.TableName);
				this.ExecSql(sql,db,a.getArticleId(),"%"+a.getArticleId()+"%");
			}			
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			ret=false;
		}
		if(db.isOpen())
			db.close();
		return ret;		
	}
	
	
	/**
	 * Reads a column by name and turns SQL NULL into an empty string, so callers can compare or
	 * parse without null checks.
	 */
	private String GetValue(Cursor Cs,String segName)
	{
		int i=Cs.getColumnIndex(segName);
		String s=Cs.getString(i);
		if(s==null)
			s="";
		return s;
	}
	
	// n SQL parameter marks: "?,?,?"
	private static String Marks(int n)
	{
		// Callers pass the length of a split result, which is at least one, so the IN list always
		// has one or more marks; for 3 this yields "?,?,?".
		return TextUtils.join(",", Collections.nCopies(n, "?"));
	}
	
	/**
	 * Rebuilds an Article from the current cursor row, or returns null when the row cannot be
	 * parsed.
	 */
	private Article GetArticle(Cursor Cs)
	{
		try{
			Article article=new Article();
			// The header fields are joined with tabs in a fixed order, with a trailing tab,
			// because Article.valueOf parses that line; changing the order changes what it reads.
			String strNumber=GetValue(Cs,"mNumber")+"\t"+
					GetValue(Cs,"mSubject")+"\t"+
					GetValue(Cs,"mFrom")+"\t"+
					GetValue(Cs,"mDate")+"\t"+
					GetValue(Cs,"mMsgID")+"\t"+
					GetValue(Cs,"mReferences")+"\t"+
					GetValue(Cs,"mSize")+"\t"+
					GetValue(Cs,"mLine")+"\t"+
					GetValue(Cs,"mXherf")+"\t";
			// Local state (row id, flags, counters, charset) is filled only after valueOf accepts
			// the header line.
			if(article.valueOf(strNumber))
			{
				article.id=GetValue(Cs,"_id");
				article.isNotRead=GetValue(Cs,"isNotRead").equals("1");
				article.isFav=GetValue(Cs,"isFav").equals("1");
				article.isWatch=GetValue(Cs,"isWatch").equals("1");
				article.Count_Notread=Global.GetInteger(GetValue(Cs,"Count_NotReaded"));//加载未读回复数
				article.Count_Sub=Global.GetInteger(GetValue(Cs,"Count_Sub"));//加载回复数
				article.Charset=GetValue(Cs,"Charset");
				return article;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Runs a SELECT on the group table and returns every row that parses, with download state,
	 * charset and table name filled in for later updates.
	 */
	private ArrayList<Article> Select_ArticleList(String sql,GroupInfo g)
	{
		ArrayList<Article> List_Article=new ArrayList<Article>();
		SQLiteDatabase db=this.getReadableDatabase();
		try{
			Cursor Cursor_a =db.rawQuery(sql,null);
			while(Cursor_a.moveToNext()){
				Article a=GetArticle(Cursor_a);
				if(a!=null){
					File f=Global.GetFile_News(a);//是否下载过
					if(f.exists())
						a.downLoaded=true;					
					// A stored charset shorter than two characters counts as unset; the subject's
					// own charset is tried first, then the group's.
					if(a.Charset==null||a.Charset.length()<2){//编码是空的则给编码赋值
						String charset = a.GetSubjectCharset();//获取Subject的编码
						if(charset==null)					
				   		a.Charset=g.Charset;
						else
				   		a.Charset=charset;
					}					
					a.TableName=g.getTableName();
					List_Article.add(a);					
				}
			}
			Cursor_a.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();	
		return List_Article;
	}
	
	/**
	 * Searches a group by subject and sender; an empty or null term leaves its clause always true.
	 */
	public ArrayList<Article> Select_ArticleBySearch(GroupInfo g,String subject,String from)//按条件找Article
	{
		// " 1" is an always-true SQL condition, so both parts can be joined with AND whether or
		// not a term was given.
		String where_subject=" 1";
		if(subject!=null&&subject.length()>0)
		{
			if(!subject.contains("%"))
				subject="%"+subject+"%";
			// A term without % is wrapped for substring match, and single quotes are doubled to
			// stay inside the literal: o'k becomes mSubject LIKE '%o''k%'. A term that already has
			// % is used as written.
			where_subject=" mSubject LIKE '"+subject.replace("'", "''")+"'";
		}
		
		String where_from=" 1";
		if(from!=null&&from.length()>0)
		{
			if(!from.contains("%"))
				from="%"+from+"%";
			where_from=" mFrom LIKE '"+from.replace("'", "''")+"'";
		}
		
		String sql="SELECT * FROM "+g.getTableName()+" WHERE "+where_subject+" AND "+where_from+" ORDER BY _id DESC";
		return Select_ArticleList(sql,g);
	}
	
	
	/**
	 * Pages through root posts only (empty references), newest first, optionally restricted to
	 * watched threads or threads with unread replies.
	 */
	public ArrayList<Article> Select_ArticleBoot(GroupInfo g,int showtype,int pageIndex,int pageSize)//分页获取主题帖（全部、有未读的或关注的）
	{
		String strLimit="";
		if(pageSize>0){
			// pageIndex 2 with pageSize 20 gives LIMIT 40,20; a pageSize of zero or less returns
			// every matching root.
			int start=pageIndex*pageSize;			
			strLimit=" LIMIT "+start+","+pageSize;		
		}
		String strFormat;
		if(showtype==Activity_ThreadList.TYPE_VIEWED)//关注的
			strFormat="SELECT * FROM %1$s WHERE  isWatch=1 AND mReferences='' ORDER BY _id DESC";
		else if(showtype==Activity_ThreadList.TYPE_NOTREAD)//有未读的
			strFormat="SELECT * FROM %1$s WHERE  Count_NotReaded>0 AND mReferences='' ORDER BY _id DESC";
		else
			strFormat="SELECT * FROM %1$s WHERE  mReferences='' ORDER BY _id DESC";
		String sql=String.format(strFormat, g.getTableName(),g.getNewsgroup(),g.getHost())+strLimit;
		return Select_ArticleList(sql,g);
	}
	
	
	public ArrayList<Article> Select_ArticleNotRead_Group(GroupInfo g)//根据newsgroup查询所有未观看的帖子文章
	{
		String strFormat="SELECT * FROM %1$s WHERE isNotRead=1 ORDER BY _id ASC";
		String sql=String.format(strFormat, g.getTableName());
		return Select_ArticleList(sql,g);
	}
	
	/**
	 * Loads the root article A and every reply whose references contain A's id, then links each
	 * reply to one ancestor found in the result.
	 */
	public HashMap<String, Article> Select_ArticleSub(GroupInfo g,Article A)//查询文章A的所有回复，并建立回复关系
	{
		LinkedHashMap<String, Article> map = new LinkedHashMap<String, Article>();
		String strFormat="SELECT * FROM %1$s WHERE mReferences LIKE ? ORDER BY _id ASC";
		String sql=String.format(strFormat, g.getTableName());
		// The root is put first so it can receive replies; the LinkedHashMap keeps root-then-_id
		// order for the caller.
		map.put(A.getArticleId(), A);
		SQLiteDatabase db=this.getReadableDatabase();
		try{
			Cursor Cursor_a =db.rawQuery(sql,new String[]{"%"+A.getArticleId()+"%"});
			while(Cursor_a.moveToNext()){
				Article a=GetArticle(Cursor_a);
				if(a!=null){
					if(a.Charset==null||a.Charset.length()<2){//编码是空的则给编码赋值
						String charset = a.GetSubjectCharset();//获取Subject的编码
						if(charset==null)					
				   		a.Charset=g.Charset;
						else
				   		a.Charset=charset;
					}
					
					File f=Global.GetFile_News(a);//是否下载过
					if(f.exists())
						a.downLoaded=true;
					a.TableName=g.getTableName();
					map.put(a.getArticleId(), a);
				}
			}
			Cursor_a.close();
			db.close();
			
			// Runs after the cursor loop because a reply can only be attached once every candidate
			// parent is in the map.
			Iterator<String> iterator = map.keySet().iterator();
			while(iterator.hasNext()){
				Article a=map.get(iterator.next());
				if(a.IsReply())// 不是主题帖子
				{
					int level_Max=a.getReferences().length;
					// GetPID is tried for i from 1 up to the reference count; the first id present
					// in the map receives the reply, and the loop stops so each reply has exactly
					// one parent.
					for(int i=1;i<=level_Max;i++)
					{
						String pid=a.GetPID(i);
						Article pa=map.get(pid);
						if(pa!=null)
						{							
							pa.AddSubID(a.getArticleId());
							break;
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();
		return map;
	}
	
	
	/**
	 * Totals the thread counters of a group's roots into the GroupInfo; as each root already
	 * includes its replies, the sums cover the whole group.
	 */
	public void GetCount_FromGroup(GroupInfo g)
	{		
		SQLiteDatabase db=this.getReadableDatabase();
		try{
			// Only root rows are summed, otherwise each reply would be counted once in its own row
			// and again in its root's counters.
			String sql="SELECT sum(Count_NotReaded),sum(Count_Sub) FROM "+g.getTableName()+" WHERE mReferences=''";
			Cursor Cursor_a =db.rawQuery(sql,null);
			if(Cursor_a.moveToNext())
			{
				g.Count_Notread=Cursor_a.getInt(0);
				g.Count_Sub=Cursor_a.getInt(1);
			}
			Cursor_a.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();
		
	}
	
	
	/**
	 * One row per subscribed group, keyed in practice by mHost plus mName.
	 */
	private boolean CreateTable_Group(SQLiteDatabase db)
	{
		String sql="CREATE TABLE "+Table_Group+
				" (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"mOrderNum INTEGER DEFAULT '0',"+
				"isMy_Group INTEGER DEFAULT '0',"+
				"mName TEXT,mLastArticle Integer,mFirstArticle Integer,mLastIndex Integer,mPostingPermission Integer,"+
				"mUpdateTime TEXT,mHost TEXT,mCharset TEXT,mNumber Integer)";		
		return ExecSql(sql,db);
	}
	
	/**
	 * Stores a group on first subscription: refreshes an existing row, or inserts one and creates
	 * the group's article table.
	 */
	public boolean insert_Group(GroupInfo g)//初次添加组
	{		
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("mLastArticle", g.getLastArticleLong());
		values.put("mFirstArticle", g.getFirstArticleLong());
		// mNumber is the article span, e.g. last 1000 minus first 900 gives 100.
		values.put("mNumber", g.getLastArticleLong()-g.getFirstArticleLong());
		g.mUpdateTime=new Date().toGMTString();
		values.put("mUpdateTime", g.mUpdateTime);
		// mLastIndex is set to the first article number on both paths, so re-adding a group
		// restarts its read position at the start of the server's range.
		values.put("mLastIndex", g.getFirstArticleLong());
		values.put("isMy_Group", "true");
		
		int HasUpdate=db.update(Table_Group, values, "mHost=? AND mName=?", new String[]{g.getHost(),g.getNewsgroup()});
		if(HasUpdate==0)//插入
		{
			values.put("mLastIndex", g.getFirstArticleLong());
			values.put("mHost", g.getHost());
			values.put("mName", g.getNewsgroup());
			values.put("mLastArticle", g.getLastArticleLong());
			values.put("mFirstArticle", g.getFirstArticleLong());
			values.put("mPostingPermission", g.getPostingPermission());
			if(db.insert(Table_Group, null, values)==-1)
				ret=false;
			else{
				// The article table is created only after the group row insert succeeds.
				CreateTable_Article(db,g.getTableName());//创建组下的文章列表
			}
		}
		db.close();		
		return ret;
	}
	
	
	/**
	 * Changes only the group's charset; false when no row matches host and name.
	 */
	public boolean UpdateCharset_Group(GroupInfo g)//更新组的编码方式
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();			
		ContentValues values = new ContentValues();
		values.put("mCharset", g.Charset);		
		int HasUpdate=db.update(Table_Group, values, "mHost=? AND mName=?", new String[]{g.getHost(),g.getNewsgroup()});
		if(HasUpdate==0)
			ret=false;
		db.close();		
		return ret;
	}
	
	/**
	 * Unlike insert_Group, the read position comes from g.LastIndex, so the progress reached by
	 * the caller is kept.
	 */
	public boolean Update_Group(GroupInfo g)//更新组信息
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("mLastArticle", g.getLastArticleLong());
		values.put("mFirstArticle", g.getFirstArticleLong());
		values.put("mNumber", g.getLastArticleLong()-g.getFirstArticleLong());
		g.mUpdateTime=new Date().toGMTString();
		values.put("mUpdateTime", g.mUpdateTime);
		values.put("mLastIndex", g.LastIndex);
		int HasUpdate=db.update(Table_Group, values, "mHost=? AND mName=?", new String[]{g.getHost(),g.getNewsgroup()});
		if(HasUpdate==0)
			ret=false;
		db.close();		
		return ret;
	}
	
	
	/**
	 * Empties the group's article table and zeroes both the GroupInfo and its stored row; always
	 * returns true, errors are only printed.
	 */
	public boolean Reset_Group(GroupInfo g)
	{		
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			db.delete(g.getTableName(), null, null);
			db.close();					
			g.Count_Sub=0;
			g.Count_Notread=0;
			g.LastIndex=0L;
			g._setFirstArticle(0L);
			g._setLastArticle(0L);
			// Runs after the earlier close because Update_Group opens the shared database again on
			// its own.
			this.Update_Group(g);
		}catch(Exception e){
			e.printStackTrace();
		} 
		
		if(db.isOpen())
			db.close();	
		return true;
	}
	
	/**
	 * Drops the group's article table and then its Table_Group row; always returns true.
	 */
	public boolean RemoveFor_MyGroups(GroupInfo g)
	{		
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			String sql="drop table "+g.getTableName();
			this.ExecSql(sql,db);
			db.delete(Table_Group, "mHost=? AND mName=?", new String[]{g.getHost(),g.getNewsgroup()});
			db.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(db.isOpen())
			db.close();	
		return true;
	}
	
	
	
	/**
	 * Builds a GroupInfo from a Table_Group row; any number that fails to parse makes it return
	 * null, so the row is skipped by Select_Groups.
	 */
	private GroupInfo GetGroupInfo(Cursor Cs,ServerInfo s)
	{
		GroupInfo g=null;
		try{
			g=new GroupInfo(s);
			g.ID=GetValue(Cs,"_id");
			g.OrderNum=Integer.valueOf(GetValue(Cs,"mOrderNum"));
			g._setNewsgroup(GetValue(Cs,"mName"));
			g._setLastArticle(Long.valueOf(GetValue(Cs,"mLastArticle")));
			g._setFirstArticle(Long.valueOf(GetValue(Cs,"mFirstArticle")));
			g.LastIndex=Long.valueOf(GetValue(Cs,"mLastIndex"));
			g._setPostingPermission(Integer.valueOf(GetValue(Cs,"mPostingPermission")));
			g.isMyGroup=true;
			g.mUpdateTime=GetValue(Cs,"mUpdateTime");
			g.Charset=GetValue(Cs,"mCharset");
			// A missing group charset falls back to the server's charset.
			if(g.Charset==null||g.Charset.length()<2)
				g.Charset=s.Charset;
		} catch (Exception e) {
			e.printStackTrace();
			g=null;
		}
		return g;
	}
	
	/**
	 * Lists a host's groups with their unread and reply totals.
	 */
	public ArrayList<GroupInfo> Select_Groups(ServerInfo s)
	{
		ArrayList<GroupInfo> List_Groups=new ArrayList<GroupInfo>();
		// A host named like the favorites table gets one synthetic group built without reading
		// Table_Group, so favorites appear like any other group.
		if(!s.Host.equals(TableName_Favorite)){
			SQLiteDatabase db=this.getReadableDatabase();		
			String sql="SELECT * FROM "+Table_Group+" ORDER BY mHostID ASC,mOrderNum ASC,_id ASC";
			if(s.Host!=null)
				sql="SELECT * FROM "+Table_Group+" WHERE mHost='"+s.Host.replace("'", "''")+"' ORDER BY mOrderNum ASC,_id ASC";
			Cursor Cursor_g =db.rawQuery(sql,null);
			while(Cursor_g.moveToNext()){
				GroupInfo g=GetGroupInfo(Cursor_g,s);
				if(g!=null)
				{
					List_Groups.add(g);
				}				
			}
			Cursor_g.close();
			db.close();
			// counted after the cursor is closed: GetCount_FromGroup closes the shared database
			for(GroupInfo g:List_Groups)
				GetCount_FromGroup(g);
		}else{
			GroupInfo g=new GroupInfo(s);
			g._setNewsgroup(TableName_Favorite);			
			g._setLastArticle(0L);
			g._setFirstArticle(0L);
			g.LastIndex=0L;
			g._setPostingPermission(2);
			g.isMyGroup=true;
			g.mUpdateTime="0";
			if(g!=null)
			{
				GetCount_FromGroup(g);					
				List_Groups.add(g);//此处以外的地方不可以这写
			}
		}
		return List_Groups;
	}
	
	
	
	/**
	 * One row per server; Update_Host and Delete_Host find rows by mHost.
	 */
	private boolean CreateTable_Host(SQLiteDatabase db)
	{
		String sql="CREATE TABLE "+Table_Host+
				" (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"mOrderNum INTEGER DEFAULT '0',"+
				"mName TEXT DEFAULT '',"+
				"mHost TEXT,mPort INTEGER,mCharset TEXT,"+
				"isSSL INTEGER,isPlainText INTEGER,isNeedLogin INTEGER,"+//Ssl连接、不安全连接、需要密码登录
				"mLoginName TEXT,mLoginPassword TEXT,mNiceName TEXT,mEmail TEXT,mSignature TEXT,Tag TEXT,mUpdateTime TEXT )";
		return ExecSql(sql,db);
	}
	
	/**
	 * Changes only the display order; it never inserts, so false means no stored host has that
	 * name.
	 */
	public boolean Update_Host(ServerInfo s,int mOrderNum)//更新主机排序
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mOrderNum", mOrderNum);
		
		int HasUpdate=db.update(Table_Host, values, "mHost=?", new String[]{s.Host});
		if(HasUpdate==0)
			ret=false;		
		db.close();		
		return ret;
	}
	
	/**
	 * Upsert keyed by mHost: updates the settings of an existing host or inserts a new row with
	 * mHost added.
	 */
	public boolean Update_Host(ServerInfo s)//更新主机信息
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues values = new ContentValues();		
		values.put("mPort", s.Port);	
		values.put("mCharset", s.Charset);
		values.put("isSSL", s.isSSL?1:0);		
		values.put("isPlainText", s.isPlainText?1:0);
		values.put("isNeedLogin", s.isNeedLogin?1:0);
		values.put("mLoginName", s.LoginName);
		values.put("mLoginPassword", s.LoginPassword);
		values.put("mNiceName", s.NiceName);
		values.put("mEmail", s.Email);
		values.put("mSignature", s.Signature);
		values.put("mUpdateTime", s.UpdateTime);		
		int HasUpdate=db.update(Table_Host, values, "mHost=?", new String[]{s.Host});
		if(HasUpdate==0)//插入
		{
			values.put("mHost", s.Host);
			if(db.insert(Table_Host, null, values)==-1)//插入失败
				ret=false;			
		}
		db.close();		
		return ret;
	}
	
	/**
	 * Removes every group of the host, dropping each article table, before deleting the host row;
	 * Select_Groups runs first because removal needs the group list.
	 */
	public boolean Delete_Host(ServerInfo s)
	{
		boolean ret=true;
		try{
			for(GroupInfo g:this.Select_Groups(s))
				this.RemoveFor_MyGroups(g);		
			SQLiteDatabase db=this.getWritableDatabase();
			db.delete(Table_Host, "mHost=?", new String[]{s.Host});
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret=false;
		}
		return ret;
	}
	
	
	/**
	 * Builds a ServerInfo from a Table_Host row; an mOrderNum that fails to parse throws to the
	 * caller.
	 */
	private ServerInfo GetServerInfo(Cursor Cs)//返回基础数据
	{
		ServerInfo s=new ServerInfo();
		s.ID=GetValue(Cs,"_id");
		s.OrderNum=Integer.valueOf(GetValue(Cs,"mOrderNum"));
		s.Host=GetValue(Cs,"mHost");		
		// If any of these values fails to parse, all of them are reset together to defaults, so a
		// half-read connection setup is never returned.
		try{
			s.Port=Integer.valueOf(GetValue(Cs,"mPort"));
			s.UpdateTime=Long.valueOf(GetValue(Cs,"mUpdateTime"));			
			s.isNeedLogin=GetValue(Cs,"isNeedLogin").equals("1");
			s.isSSL=GetValue(Cs,"isSSL").equals("1");
			s.isPlainText=GetValue(Cs,"isPlainText").equals("1");
		} catch (Exception e) {
			e.printStackTrace();
			s.Port=ServerInfo.DEFAULT_PORT;
			s.UpdateTime=0L;
			s.isNeedLogin=false;
			s.isSSL=false;
			s.isPlainText=false;
		}
		s.Charset=GetValue(Cs,"mCharset");		
		s.LoginName=GetValue(Cs,"mLoginName");
		s.LoginPassword=GetValue(Cs,"mLoginPassword");
		s.NiceName=GetValue(Cs,"mNiceName");
		s.Email=GetValue(Cs,"mEmail");
		s.Signature=GetValue(Cs,"mSignature");		
		return s;
	}
	
	
	/**
	 * Returns hosts by display order, each with its groups attached; null lists every host,
	 * otherwise the name is matched exactly as an escaped literal.
	 */
	public ArrayList<ServerInfo> Select_Host(String mHost)//有序
	{		
		ArrayList<ServerInfo> List_Server=new ArrayList<ServerInfo>();
		String sql;
		if(mHost==null){
			String strFormat="SELECT * FROM %1$s ORDER BY mOrderNum ASC,_id ASC";
			sql=String.format(strFormat, Table_Host);
		}else{
			String strFormat="SELECT * FROM %1$s WHERE mHost='%2$s' ORDER BY mOrderNum ASC,_id ASC";
			sql=String.format(strFormat, Table_Host,mHost.replace("'", "''"));
		}
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor Cs=db.rawQuery(sql,null);
		while(Cs.moveToNext())
		{
			ServerInfo s=GetServerInfo(Cs);
			if(s!=null)
			{
				List_Server.add(s);
			}
		}
		Cs.close();
		db.close();
		// read after the cursor is closed: Select_Groups closes the shared database
		for(ServerInfo s:List_Server)
			s.List_MyGroup=Select_Groups(s);
		return List_Server;
	}
	
	/**
	 * One row per filter rule; rows are addressed by _id.
	 */
	private boolean CreateTable_Filter(SQLiteDatabase db)
	{
		String sql="CREATE TABLE "+Table_Filter+
				" (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "mName TEXT,"
				+ "mSubject TEXT,"
				+ "mFrom TEXT,"
				+ "mEmail TEXT,"
				+ "mGroup TEXT,"				
				+ "mDate INTEGER,"	
				+ "mEnableFlag INTEGER DEFAULT '0',"
				+ "mExecute INTEGER DEFAULT '0',"
				+ "mTag TEXT)";		
		return ExecSql(sql,db);
	}
	
	/**
	 * Upsert keyed by _id: updates the filter or inserts it; on insert _id is generated by SQLite,
	 * so mFilter.id does not set the new row's id.
	 */
	public boolean Update_Filter(NewsFilter mFilter)//更新过滤器
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mName", mFilter.Name);		
		values.put("mSubject", mFilter.Subject);
		values.put("mFrom", mFilter.From);
		values.put("mEmail", mFilter.Email);
		values.put("mGroup", mFilter.Group);
		values.put("mExecute", mFilter.Execute);
		values.put("mEnableFlag", mFilter.EnableFlag);				
		// mDate and mTag are never written here, so they keep their defaults.
		int HasUpdate=db.update(Table_Filter, values, "_id=?", new String[]{mFilter.id});
		if(HasUpdate==0)//插入
		{
			if(db.insert(Table_Filter, null, values)==-1)//插入失败
				ret=false;			
		}
		db.close();		
		return ret;
	}
	
	/**
	 * Deletes one filter by _id; deleting an id that is not stored still returns true.
	 */
	public boolean Delete_Filter(NewsFilter filter)
	{
		boolean ret=true;
		SQLiteDatabase db=this.getWritableDatabase();
		try{
			db.delete(Table_Filter, "_id=?", new String[]{filter.id});
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret=false;
		}
		
		if(db.isOpen())
			db.close();	
		return ret;
	}
	
	
	/**
	 * Maps a Table_Filter row to a NewsFilter; numeric columns go through Global.GetInteger.
	 */
	private NewsFilter GetNewsFilter(Cursor Cs)
	{
		NewsFilter filter=new NewsFilter();
		filter.id=GetValue(Cs,"_id");
		filter.Name=GetValue(Cs,"mName");		
		filter.Subject=GetValue(Cs,"mSubject");
		filter.From=GetValue(Cs,"mFrom");
		filter.Email=GetValue(Cs,"mEmail");		
		filter.Group=GetValue(Cs,"mGroup");
		filter.Execute=Global.GetInteger(GetValue(Cs,"mExecute"));
		filter.EnableFlag=Global.GetInteger(GetValue(Cs,"mEnableFlag"));
		return filter;
	}
	
	
	/**
	 * Returns every filter in insertion order by _id.
	 */
	public ArrayList<NewsFilter> Select_Filter()//有序
	{		
		ArrayList<NewsFilter> List_Filter=new ArrayList<NewsFilter>();
		String strFormat="SELECT * FROM %1$s ORDER BY _id ASC";
		String sql=String.format(strFormat, Table_Filter);
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor cs=db.rawQuery(sql,null);
		while(cs.moveToNext())
		{
			NewsFilter f=GetNewsFilter(cs);
			if(f!=null)
				List_Filter.add(f);
		}
		cs.close();
		db.close();
		return List_Filter;
	}
}
