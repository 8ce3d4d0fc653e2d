/*
 * Shows a two-level list in which each server's host name is followed by that server's subscribed
 * groups. UpdateList rebuilds the flat mTreeNodeList from a server list. getItemViewType tells
 * rows apart by element class: host strings inflate the first layout and GroupInfo items the
 * second. Callers must call notifyDataSetChanged after UpdateList, because UpdateList does not
 * notify the list itself.
 */
package com.velterix.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.velterix.NewsReader.R;

public class Adapter_Server extends BaseAdapter
{						
    /**
     * Holds String host names and GroupInfo objects mixed together, in display order.
     */
    public ArrayList<Object> mTreeNodeList;
    private LayoutInflater mInflater;           
    private int mResource0;  
    private int mResource1;  
    private int ID_SName = -1;
    private int ID_Name = -1;
    private int ID_Host = -1;
    private int ID_State = -1;
    private int ID_PostEn = -1;
    private int ID_Info = -1;
    String strKey = ""; 
	
	public Adapter_Server(Context context, 
			int TextViewResourceId0, int ID_textSName,
			int TextViewResourceId1, int ID_textName, int ID_textHost, int ID_textState, int ID_textPostEn, int ID_textInfo) 
	{
		mTreeNodeList =  new ArrayList<Object>();		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource0 = TextViewResourceId0;
        ID_SName = ID_textSName;
        mResource1 = TextViewResourceId1;
        ID_Name = ID_textName;
        ID_Host = ID_textHost;
        ID_State = ID_textState;
        ID_PostEn = ID_textPostEn;
        ID_Info = ID_textInfo;
	}

	// host names are type 0, subscribed groups type 1
	public int getItemViewType(int position){
		// Compares the exact class, so only GroupInfo items are type 1; every other item is cast
		// to String in getView.
		return (mTreeNodeList.get(position).getClass().equals(GroupInfo.class)) ? 1:0;  
	}
	
	public int getViewTypeCount(){
		// Two types let the list recycle a row only into a row of the same layout, so a
		// convertView below always fits the item's type.
		return 2;
	}
	
	@Override
	public int getCount() {		
		return mTreeNodeList.size(); 
	}

	@Override
	public Object getItem(int position) {
		return mTreeNodeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view; 
		if (convertView == null) {
			if(getItemViewType(position) == 0){
				view = mInflater.inflate(mResource0, parent, false);
			}else{
				view = mInflater.inflate(mResource1, parent, false);
			}
        } else {
            view = convertView;
        }
		
		if(getItemViewType(position) == 0){		
			TextView text1 = (TextView) view.findViewById(ID_SName);        
			text1.setText((String) getItem(position));
        }else{
        	GroupInfo g = (GroupInfo) getItem(position);
        	
        	ImageView imageView = (ImageView)view.findViewById(ID_State);
      	  	// The state icon shows whether the group has any unread articles.
      	  	if(g.Count_Notread > 0){ 
        	  	imageView.setImageResource(R.drawable.has_news_group);
        	}else{
        		imageView.setImageResource(R.drawable.not_news_group);
        	} 
      	  	
      	  	TextView text1 = (TextView)view.findViewById(ID_Host);
      	  	text1.setText(g.Charset);
      	  	text1 = (TextView)view.findViewById(ID_PostEn);
      	  	// The posting field is cleared on each bind so a recycled row shows no leftover text.
      	  	text1.setText("");
      	  	text1 = (TextView)view.findViewById(ID_Name);
      	  	text1.setText(g.getGroupName());
      	  	text1 = (TextView)view.findViewById(ID_Info);
	    	// Shows unread over Count_Sub, for example 3/10.
	    	text1.setText(String.valueOf(g.Count_Notread) + "/" + g.Count_Sub);
        }       
     		
		return(view);
	}
	
	public void UpdateList(ArrayList<ServerInfo> alist, String strkey){
		strKey = strkey;
		// The list is emptied and rebuilt on every call.
		mTreeNodeList.clear();
		
		for(int i=0; i<alist.size(); i++){
			// A server is kept when Host contains strkey as a substring. With key news, hosts
			// news.a (two groups) and b.org give the rows news.a, its first group, its second
			// group.
			if(alist.get(i).Host.contains(strkey)){			
					mTreeNodeList.add(alist.get(i).Host);
					for(int j=0; j<alist.get(i).List_MyGroup.size(); j++){
						mTreeNodeList.add(alist.get(i).List_MyGroup.get(j));
					}
			}
		}	
	}	
	
	@Override
	public void notifyDataSetChanged() {
	    super.notifyDataSetChanged();
	}		
}
