/*
 * Binds one of four kinds of list rows (servers, groups, filters or news articles) into a single
 * row layout whose view IDs are passed to the constructor. A SetList_ call stores the list and
 * picks the mode. getView uses that mode to cast each item and fill the title, summary, image and
 * two info fields. Calling a different SetList_ switches the mode for the whole list. Articles
 * come in a flat thread mode and an indented article mode that shifts the icon by tree depth.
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

import org.apache.commons.net.nntp.Article;

public class Adapter_Object extends BaseAdapter
{
	Context mContext;
    private LayoutInflater mInflater;           
    private int mResource;                   
    private static final int MODE_SERVER = 0;
    private static final int MODE_GROUP = 1;    
    private static final int MODE_FILTER = 2;       
    private static final int MODE_THREAD = 3;     
    private static final int MODE_ARTICLE = 4;
    /**
     * Shared by every mode; its element type must match the mode set with it, since getView casts
     * items without checking.
     */
    private ArrayList<?> mTreeNodeList;
    /**
     * Starts at 0, which is MODE_SERVER, until a SetList_ call changes it.
     */
    private int mode; 
    private int ID_Title = -1;
    private int ID_Summary = -1;
    private int ID_Image = -1;
    private int ID_InfoLeft = -1;
    private int ID_InfoRight = -1;
    private int ID_Watch = -1;
    /**
     * Pixels of left icon padding per tree level, read only in MODE_ARTICLE; stays 0 until the
     * three-argument SetList_Article sets it.
     */
    private int Tree_SpaceSize = 0;
    
	
	public Adapter_Object(
			Context context, 
			int textViewResourceId, 
			int ID_textTitle,
			int ID_textSummary, 
			int ID_image, 
			int ID_textInfoLeft,
			int ID_textInfoRight,
			int ID_watch) 
	{
		mContext = context;
		// The inflater is fetched once here and reused for every row that has no recycled view.
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = textViewResourceId;
        ID_Title = ID_textTitle;
        ID_Summary = ID_textSummary;
        ID_Image = ID_image;
        ID_InfoLeft = ID_textInfoLeft;
        ID_InfoRight = ID_textInfoRight;
        ID_Watch = ID_watch;
	}


	@Override
	public int getCount() {
		// With no list set, the adapter reports zero rows.
		return (mTreeNodeList == null) ? 0 : mTreeNodeList.size(); 
	}

	@Override
	public Object getItem(int position) {
		return (mTreeNodeList == null) ? null : mTreeNodeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		if(mTreeNodeList == null) return null;
		
		View view; 
		// A recycled row still carries the previous item's content, so the branches below
		// overwrite the fields they show.
		if (convertView == null) {
            view = mInflater.inflate(mResource, parent, false);
        } else {
            view = convertView;
        }
		
		ImageView IV_Watch = (ImageView)view.findViewById(ID_Watch);
		ImageView IV_Image = (ImageView)view.findViewById(ID_Image);
		TextView TV_Summary = (TextView)view.findViewById(ID_Summary);
		TextView TV_InfoLeft = (TextView)view.findViewById(ID_InfoLeft);
		TextView TV_InfoRight = (TextView)view.findViewById(ID_InfoRight);
		TextView TV_Title = (TextView)view.findViewById(ID_Title);
		if(mode == MODE_GROUP){
			GroupInfo g = (GroupInfo) getItem(position);
			TV_Title.setText(g.getGroupName());
			if(g.isMyGroup){
				IV_Image.setImageResource(R.drawable.mygroup);
				TV_Summary.setText(R.string.str_isMyGroup);		
			}else{
				IV_Image.setImageResource(R.drawable.group);
				TV_Summary.setText(R.string.str_NotMyGroup);
			}
			// posting permission 2 means posting is permitted
			TV_InfoLeft.setText(
					(g.getPostingPermission() == 2) ?
						"PostEn" : "PostDis");
			TV_InfoRight.setText("(" + String.valueOf((g.getArticleCountLong_Totle())) + ")");
		}else if(mode == MODE_SERVER){
			ServerInfo s = (ServerInfo) getItem(position);
			TV_Title.setText(s.Host);
			TV_Summary.setText(String.valueOf(s.Port));
			IV_Image.setImageResource(R.drawable.server);
			TV_InfoLeft.setText("");
			TV_InfoRight.setText(s.Charset);
		}else if(mode == MODE_FILTER){
			NewsFilter f = (NewsFilter) getItem(position);
			TV_Title.setText(f.Name);
			TV_Summary.setText(f.GetStr_FilterEnable());
			IV_Image.setImageResource(R.drawable.server);
			TV_InfoLeft.setText("");
			// Execute is used as an index into the filter_execute_entries string array, so a value
			// of 1 shows that array's second entry.
			TV_InfoRight.setText(mContext.getResources().getStringArray(R.array.filter_execute_entries)[f.Execute]);			
		}else if((mode == MODE_THREAD) || (mode == MODE_ARTICLE)){
			Article a = (Article) getItem(position);			
			if(a.downLoaded){
				// The row counts as unread if the article itself is unread or, in thread mode
				// only, if its Count_Notread is above zero; downLoaded picks between the two icon
				// sets.
				if(a.isNotRead || ((a.Count_Notread > 0) && (mode == MODE_THREAD))) {
					IV_Image.setImageResource(R.drawable.down_notread);
				}else{
					IV_Image.setImageResource(R.drawable.down_read);
				}
			}else{
				if(a.isNotRead || ((a.Count_Notread > 0) && (mode == MODE_THREAD))) {
					IV_Image.setImageResource(R.drawable.notdown_notread);
				}else{
					IV_Image.setImageResource(R.drawable.notdown_read);
				}				
			}
			if(mode == MODE_ARTICLE){
	            int marginLeft;
	            int marginTop;
	            int marginRight;
	            int marginBottom;
	            int level;		            
		            // Level 1 gets no indent. With Tree_SpaceSize 20, a Level 3 article gets 20 *
		            // 2 = 40 pixels of left padding, while top and bottom padding keep their
		            // current values.
		            level = a.Level - 1;           
		            marginLeft = (Tree_SpaceSize * level);  
		            marginTop = IV_Image.getPaddingTop() ; 
		            marginRight = 0; 
		            marginBottom = IV_Image.getPaddingBottom();  
		            IV_Image.setPadding(marginLeft, marginTop, marginRight, marginBottom);				
			}
			TV_Summary.setText(a.getFrom(1));
			TV_InfoRight.setText(a.getDate(null));	
			TV_Title.setText(a.getSubject());
			// findViewById returns null when the layout lacks the ID, so these two views are
			// treated as optional while the others are used unchecked.
			if(TV_InfoLeft != null){
				TV_InfoLeft.setText(String.valueOf(a.Count_Notread) + "/" + a.Count_Sub);
			}
			if(IV_Watch != null){
				// The marker shows isWatch in thread mode and isDisplay in article mode; otherwise
				// it is hidden but still takes its space.
				if(a.isWatch && (mode == MODE_THREAD)){					
					IV_Watch.setVisibility(View.VISIBLE);
				}else if(a.isDisplay && (mode == MODE_ARTICLE)){					
					IV_Watch.setVisibility(View.VISIBLE);
				}else{
					IV_Watch.setVisibility(View.INVISIBLE);
				}
			}
		}
				
		return view;
	}
	
	public void SetList_ServerInfo(ArrayList<ServerInfo> list){
		mTreeNodeList = list;
		mode = MODE_SERVER;
	}
	
	public void SetList_GroupInfo(ArrayList<GroupInfo> list){
		mTreeNodeList = list;
		mode = MODE_GROUP;
	}
	
	public void SetList_Filter(ArrayList<NewsFilter> list){
		mTreeNodeList = list;
		mode = MODE_FILTER;
	}
	
	public void SetList_Article(ArrayList<Article> list, String Charset){
		// Selects flat thread mode, so no indent is applied.
		mTreeNodeList = list;
		mode = MODE_THREAD;
	}	
	
	public void SetList_Article(ArrayList<Article> list, String Charset, int tree_spaceSize){
		mTreeNodeList = list;
		mode = MODE_ARTICLE;
		Tree_SpaceSize = tree_spaceSize;
	}	
}
