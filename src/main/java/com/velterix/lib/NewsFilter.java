/*
 * Holds one filter rule and checks an article against it. EnableFlag bits select subject (1),
 * sender name (2) and sender email (4); the group test is on whenever Group is not "All". Filter
 * returns Execute only if at least one test is on and every enabled test matches by substring.
 */
package com.velterix.lib;

import org.apache.commons.net.nntp.Article;

public class NewsFilter
{
	public final static int EXEC_NO_ACTION=0;
	public final static int EXEC_DELETE=1;
	public final static int EXEC_MARKREAD=2;
	public final static int EXEC_WATCH=3;

    public String id;

	public String Name;
	public String Subject;
    public String From;
    public String Email;
    public String Group;

    public int Execute;
    public int EnableFlag;



	public NewsFilter()
	{
		super();

		id="-1";
		Execute=EXEC_NO_ACTION;
		EnableFlag=0;
	}

    /**
     * Rebuilds EnableFlag from zero, setting only the subject and sender bits.
     */
    public void SetEnableFlag(boolean FilterEnable_Subject,boolean FilterEnable_From,boolean FilterEnable_Group)
    {
        EnableFlag=0;
        EnableFlag=EnableFlag+(FilterEnable_Subject?1:0);
        EnableFlag=EnableFlag+(FilterEnable_From?2:0);
    }

    /**
     * Example: EnableFlag 3 with Group "All" gives "|Subject|From|".
     */
    public String GetStr_FilterEnable()
	{
		String s="|";

		s+=getFilterEnable_Subject()?"Subject|":"";
		s+=getFilterEnable_From()?"From|":"";
		s+=getFilterEnable_Email()?"Email|":"";
		s+=getFilterEnable_Group()?"Group|":"";

		return s;
	}

    public boolean getFilterEnable_Subject()
    {
        return (EnableFlag & 1)>0;
    }

    public boolean getFilterEnable_From()
    {
        return (EnableFlag & 2)>0;
    }

    public boolean getFilterEnable_Email()
    {
        return (EnableFlag & 4)>0;
    }

	public boolean getFilterEnable_Group()
	{
		return !Group.equals("All");
	}

	/**
	 * Any enabled test that fails returns EXEC_NO_ACTION at once.
	 */
	public int Filter(GroupInfo groupInfo,Article article)
	{
		boolean HasFilter=false;

		if(getFilterEnable_Group())
		{
			HasFilter=true;

			if(!groupInfo.getNewsgroup().equals(Group))
				return EXEC_NO_ACTION;
		}

        if (getFilterEnable_Subject())
        {
			HasFilter=true;

			if(!article.getSubject().contains(Subject))
				return EXEC_NO_ACTION;
		}

        if (getFilterEnable_From())
        {
			HasFilter=true;

			if (!article.getFrom(1).contains(From))
				return EXEC_NO_ACTION;
        }

        if (getFilterEnable_Email())
        {
			HasFilter=true;

			if (!article.getFrom(2).contains(Email))
				return EXEC_NO_ACTION;
        }

		return (HasFilter)? Execute:EXEC_NO_ACTION;
	}
}
