/*
 * Extends the library's newsgroup record with the server it came from, its host, and local
 * bookkeeping such as LastIndex, the last article number already fetched. The article count is
 * measured from LastIndex rather than from the first article. getTableName derives a per-group
 * table name from the host and group.
 */
package com.velterix.lib;

import org.apache.commons.net.nntp.NewsgroupInfo;

public class GroupInfo extends NewsgroupInfo{
	private ServerInfo myServer; 
	public ServerInfo get_Server(){return myServer;}
	public void set_Server(ServerInfo val){myServer = val;}
	
	private String Host = "";
	public String getHost(){return Host;}
	
	public String Charset;
	public String mUpdateTime;
	public Long LastIndex = 0L;
	public boolean isMyGroup = false;
	public int Count_Sub = 0;
	public int Count_Notread = 0;
	public String ID = "-1";
	public Integer OrderNum = 0;
	
	private String TableName = null;
	public GroupInfo(ServerInfo ser){
		super();
		myServer = ser;
		Host = ser.Host;
	}
	
	/**
	 * The name is built once and cached, so a later change of group name is not reflected. Host
	 * and group are joined, with dots and dashes turned into underscores: host h and group
	 * comp.lang-x give hcomp_lang_x. A host equal to the favorites table name is used as is.
	 */
	public String getTableName(){
		if(TableName==null){
			if(Host.equals(DatabaseHelper.TableName_Favorite))
				TableName = Host;
			else{
				TableName = Host +super.getNewsgroup();
				TableName = TableName.replace('.', '_');
				TableName = TableName.replace('-', '_');
			}
		}
		return TableName;
	}
	
	public boolean valueOf(NewsgroupInfo n){
		boolean bRet = false;
		try{
			String strName = n.getNewsgroup();
			super._setNewsgroup(strName);
			Long longLast = n.getLastArticleLong();
			super._setLastArticle(longLast);
			super._setFirstArticle(n.getFirstArticleLong());
			// LastIndex is reset to 0, so the article count set below equals the last article
			// number, e.g. 500 for a last article of 500.
			LastIndex = 0L;
			super._setPostingPermission(n.getPostingPermission());
		    super._setArticleCount(longLast - LastIndex);
			bRet = true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return bRet;
	}
	
	public boolean equ(GroupInfo g){
		if(g.Host.equals(Host)&&g.getNewsgroup().equals(super.getNewsgroup())){
			return true;
		}else{
			return false;
		}
	}
	
	public String getGroupName(){
		String str = Global.ReEncode(super.getNewsgroup(),myServer.Charset);
		return str;
	}
	
	@Override
	public long getArticleCountLong(){
		return super.getLastArticleLong() - LastIndex;
	}
	
	public long getArticleCountLong_Totle(){
		return super.getLastArticleLong() - super.getFirstArticleLong();
	}
}
