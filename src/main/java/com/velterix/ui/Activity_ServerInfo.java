/*
 * Edits one news server's settings on a form and saves them through NewsService. onCreate wires
 * the views, hides the login block and binds the service, and the form is filled in InitValue only
 * once onServiceConnected delivers the service. If the service has a current ServerInfo its values
 * fill the form; otherwise the host and port come from the Intent extras. The OK button copies the
 * form back into that ServerInfo (or a new one), stores it with Update_Host, refreshes the
 * service's server list and closes the screen.
 */
package com.velterix.ui;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Global;
import com.velterix.lib.ServerInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.velterix.NewsReader.R;

public class Activity_ServerInfo extends Activity {
    EditText ET_NiceName;
    EditText ET_Host;
    EditText ET_Port;
    CheckBox CB_isPlainText;
    CheckBox CB_NeedLogin;
    EditText ET_LoginName;
    EditText ET_LoginPassword;
    EditText ET_Email;
    EditText ET_Signature;
    CheckBox CB_SSL;
    LinearLayout LL_NeedLogin;
    /**
     * Height of the login block as given by the layout, captured in onCreate before it is set to
     * 0, and restored when CB_NeedLogin is checked.
     */
    int height_LL_NeedLogin;
    String strValue;
    String strHost;
    String strPort;
    TextView TV_Title;
    private Spinner SP_Charset;
    /**
     * Backing list for Adapter_Spinner; GetAllCharSets appends charset names to it and nothing
     * clears it.
     */
    private List<String> List_Spinner = new ArrayList<String>();
    /**
     * Null until onServiceConnected runs and again after a disconnect; OnClick_Update returns
     * early while it is null.
     */
    private NewsService MyService = null;
    private ArrayAdapter<String> Adapter_Spinner;
    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(Global.Theme_ID);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activety_serverinfo);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);
        TV_Title = (TextView)findViewById(R.id.TV_Title);
        ImageButton IB_LogoImg=(ImageButton) findViewById(R.id.IB_LogoImg);
        IB_LogoImg.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Activity_ServerInfo.this.finish();
            }});
        ImageButton IB_OK=(ImageButton) findViewById(R.id.IB_Function);
        IB_OK.setBackgroundResource(R.drawable.bt_ok);
        IB_OK.setOnClickListener(OnClick_Update);
        Intent intent = getIntent();
        // The extras serve as placeholders: strHost shows until InitValue replaces it, and strPort
        // is used only when the service has no current ServerInfo.
        strHost=intent.getStringExtra( "strHost" );
        strPort=intent.getStringExtra( "strPort" );
        TV_Title.setText(strHost);
        CB_NeedLogin=(CheckBox)findViewById(R.id.CB_NeedLogin);
        CB_NeedLogin.setOnCheckedChangeListener(OnCheckedChange_NeedLogin);
        CB_SSL=(CheckBox)findViewById(R.id.CB_SSL);
        CB_isPlainText=(CheckBox)findViewById(R.id.CB_isPlainText);
        ET_Host=(EditText)findViewById(R.id.ET_Host);
        ET_Port=(EditText)findViewById(R.id.ET_Port);
        ET_LoginName=(EditText)findViewById(R.id.ET_LoginName);
        ET_LoginPassword=(EditText)findViewById(R.id.ET_LoginPassword);
        ET_NiceName=(EditText)findViewById(R.id.ET_NiceName);
        ET_Email=(EditText)findViewById(R.id.ET_Email);
        ET_Signature=(EditText)findViewById(R.id.ET_Signature);
        LL_NeedLogin=(LinearLayout)findViewById(R.id.LL_NeedLogin);
        // Collapse the login block to zero height and hide it so it takes no space;
        // OnCheckedChange_NeedLogin, already attached above, expands it again.
        LayoutParams params =LL_NeedLogin.getLayoutParams();
        height_LL_NeedLogin=params.height;
        params.height=0;
        LL_NeedLogin.setLayoutParams(params);
        LL_NeedLogin.setVisibility(LinearLayout.INVISIBLE);
        ET_Host.setText(strHost);
        // Binding is asynchronous, so the form stays unfilled until conn.onServiceConnected calls
        // InitValue.
        if (MyService == null) {
            Intent intent_s = new Intent();
            intent_s.setAction("VelteRix.NewsReader");
            intent_s.setPackage(getPackageName());
            bindService(intent_s, conn, Service.BIND_AUTO_CREATE);
        }
    }
    /**
     * Requires MyService to be non-null, which holds because it runs only from onServiceConnected
     * right after the field is set.
     */
    private void InitValue(){
        String defaultCharse=getString(R.string.str_DefaultCharset);
        if(MyService.Cur_ServerInfo!=null){
            ServerInfo s=MyService.Cur_ServerInfo;
            ET_Host.setText(s.Host);
            TV_Title.setText(s.Host);
            ET_Port.setText(String.valueOf(s.Port));
            ET_LoginName.setText(s.LoginName);
            ET_LoginPassword.setText(s.LoginPassword);
            ET_NiceName.setText(s.NiceName);
            ET_Email.setText(s.Email);
            ET_Signature.setText(s.Signature);
            // setChecked fires OnCheckedChange_NeedLogin, so a stored server that needs login
            // opens the login block here.
            CB_NeedLogin.setChecked(s.isNeedLogin);
            CB_SSL.setChecked(s.isSSL);
            CB_isPlainText.setChecked(s.isPlainText);
            defaultCharse=s.Charset;
            ET_NiceName.requestFocus();
        }else{
            ET_Port.setText(strPort);
            // The box is checked exactly when the AdvancedReadingDefault string equals "false".
            CB_isPlainText.setChecked(getString(R.string.AdvancedReadingDefault).equals("false"));
            ET_NiceName.requestFocus();
        }
        GetAllCharSets(defaultCharse);

        // Attached only after the stored values are in place, so setChecked on the SSL box above
        // does not overwrite the stored port with 563 or the default.
        CB_SSL.setOnCheckedChangeListener(OnCheckedChange_SSL);
    }
    private ServiceConnection conn = new ServiceConnection() {
        /**当活动与服务绑定成功的时候调用*/
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the binder returned for this action is a NewsService.MyBinder; any other
            // binder would throw ClassCastException here.
            MyService = ((NewsService.MyBinder) (service)).getService();
            InitValue();
        }
        /**当与服务的连接断开的时候调用*/
        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyService = null;
        }

    };
    private OnCheckedChangeListener OnCheckedChange_NeedLogin=new OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                LayoutParams params =LL_NeedLogin.getLayoutParams();
                params.height=height_LL_NeedLogin;
                LL_NeedLogin.setLayoutParams(params);
                LL_NeedLogin.setVisibility(LinearLayout.VISIBLE);
            }else{
                LayoutParams params =LL_NeedLogin.getLayoutParams();
                params.height=0;
                LL_NeedLogin.setLayoutParams(params);
                LL_NeedLogin.setVisibility(LinearLayout.INVISIBLE);
            }
        }};
    private OnCheckedChangeListener OnCheckedChange_SSL=new OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                // 563 is the standard port for NNTP over TLS; toggling the box replaces whatever
                // port the user had typed.
                ET_Port.setText( "563");
            }else{
                ET_Port.setText(String.valueOf(ServerInfo.DEFAULT_PORT));
            }
        }};
    private OnClickListener OnClick_Update=new OnClickListener(){
        @Override
        public void onClick(View v) {
            // Before the service binds the form is not filled yet, and there is nothing to save.
            if(MyService==null)
                return;
            ServerInfo s;
            // An existing server is edited in place on the service's own object, so its fields
            // change even before Update_Host runs.
            if(MyService.Cur_ServerInfo!=null){
                s=MyService.Cur_ServerInfo;
            }else{
                s=new ServerInfo();
            }
            s.Host=ET_Host.getText().toString().trim();
            try{
                // An empty or non-numeric entry such as "abc" throws NumberFormatException, and
                // the catch below stores DEFAULT_PORT instead.
                s.Port=Integer.parseInt(ET_Port.getText().toString().trim());
            }catch(Exception e){
                e.printStackTrace();
                s.Port=ServerInfo.DEFAULT_PORT;//不指定nntp端口，则用缺省端口
            }
            // SP_Charset is created in GetAllCharSets, which has run by now because MyService is
            // set just before InitValue is called.
            s.Charset=SP_Charset.getSelectedItem().toString().trim();
            s.isNeedLogin=CB_NeedLogin.isChecked();
            s.isSSL=CB_SSL.isChecked();
            s.isPlainText=CB_isPlainText.isChecked();
            s.LoginName=ET_LoginName.getText().toString();
            s.LoginPassword=ET_LoginPassword.getText().toString();
            s.NiceName=ET_NiceName.getText().toString();
            s.Email=ET_Email.getText().toString();
            s.Signature=ET_Signature.getText().toString();
            s.UpdateTime=0L;
            // The record is stored first and the service's server list is rebuilt afterwards, so
            // the list reflects the saved values.
            MyService.nntpUtils.mySQLData.Update_Host(s);
            MyService.Update_ListServer();
            Activity_ServerInfo.this.finish();
        }};
    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate.
        unbindService(conn);
        super.onDestroy();
    }
    /**
     * Builds the charset spinner from the registered charsets in Charset.availableCharsets order
     * and selects the one whose display name matches defaultCharset. A null or unknown name makes
     * forName throw, so the match falls back to "ISO-8859-1"; if nothing matches, sel stays 0 and
     * the first entry is selected. For example, a stored "utf-8" resolves to the display name
     * "UTF-8", and sel becomes that entry's position among the registered names.
     */
    private void GetAllCharSets(String defaultCharset) {
        SP_Charset=(Spinner)findViewById(R.id.SP_Charset);
        Adapter_Spinner = new ArrayAdapter<String> (this,android.R.layout.simple_spinner_item,List_Spinner);
        Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SP_Charset.setAdapter(Adapter_Spinner);
        int index=0;
        int sel=0;
        String defaultCharsetName="ISO-8859-1";
        try{
            defaultCharsetName=Charset.forName(defaultCharset).displayName();
        }catch(Exception e){
            e.printStackTrace();
        }
        Map<?, ?> charsets = Charset.availableCharsets();
        Iterator<?> iterator = charsets.values().iterator();
        Charset cs;
        while(iterator.hasNext()) {
            cs = (Charset)iterator.next();
            if (cs.isRegistered()){
                List_Spinner.add(cs.displayName());
                // index advances only for added entries, so sel is a position in List_Spinner and
                // not in the full charset map.
                if(cs.displayName().equals(defaultCharsetName)) sel=index;
                index++;
            }
        }
        SP_Charset.setSelection(sel);
        // The list was filled after setAdapter, so the adapter is told its data changed.
        Adapter_Spinner.notifyDataSetChanged();
    }

}
