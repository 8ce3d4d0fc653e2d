/*
 * Builds a standalone subscribed GroupInfo for a favorite group name, with a zero article range
 * and posting allowed.
 */
package com.velterix.lib;

public class Favorite {
	
	public GroupInfo Get_GFavorite(String strFavorite){
		GroupInfo gFavorite = null;
		try{
			
			gFavorite = new GroupInfo(null);
			gFavorite._setNewsgroup(strFavorite);	
			gFavorite._setLastArticle(0L);
			gFavorite._setFirstArticle(0L);
			gFavorite.LastIndex = 0L;
			// 2: posting permitted
			gFavorite._setPostingPermission(2);
			gFavorite.isMyGroup = true;
			gFavorite.mUpdateTime = "0";
			
		}catch(Exception e){
			e.printStackTrace();
			// Any failure yields null.
			gFavorite = null;
		}
		
		return gFavorite;
	}
}
