/*
 * Holds one news server's address, login, posting identity, charset and subscribed groups. The
 * constructor sets empty strings, false flags, port 119 and ISO-8859-1.
 */
package com.velterix.lib;

import java.util.ArrayList;

public class ServerInfo
{
	public String ID;
	public int OrderNum;

	public String Host;

	public static int DEFAULT_PORT=119;
	public int Port=DEFAULT_PORT;

	public boolean isNeedLogin;
	public String LoginName;
	public String LoginPassword;
	public boolean isSSL;
	public boolean isPlainText;
	
	public String NiceName;
	public String Email;
	public String Signature;

	public String Charset;
	
	public Long UpdateTime;
	
	public ArrayList<GroupInfo> List_MyGroup;
	
	public ServerInfo()
	{
		super();

		LoginName="";
		LoginPassword="";

		UpdateTime=0L;

		isNeedLogin=false;
		isSSL=false;
		isPlainText=false;

		NiceName="";
		Email="";
		Signature="";

		Charset="ISO-8859-1";
	}

	/**
	 * NiceName "N" and Email "E" give "N" in quotes followed by <E>.
	 */
	public String GetFrom()
	{
		return "\""+NiceName+"\""+"<"+Email+">";
	}
}
