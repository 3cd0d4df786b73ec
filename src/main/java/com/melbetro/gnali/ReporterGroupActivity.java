/*
 * Lists the user's reporter groups from the server and lets the user delete one, or open
 * ReporterGroupAddActivity to add or rename one. Every request is packet 2930 with an action byte,
 * 1 to list or 4 to delete, and every 2930 reply rebuilds the list views from its records. After
 * each rebuild the groups are cached in the config under GROUPLIST as newline-separated "seq;name"
 * lines, the format ReporterActivity parses for its spinner. Deleting the group stored as GROUPSEQ
 * resets that value to 0. selectedGroupSeq carries the group chosen for deletion from the dialog
 * to the reply handler.
 */
package com.melbetro.gnali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.attributes.PacketListener;
import app.attributes.PacketManager;

import ui.MessageDialog;

public class ReporterGroupActivity extends Activity implements View.OnClickListener, PacketListener {
    public Context context=this;
    public MessageDialog dialog=null;

    public ConfigStore config=new ConfigStore(this);
    public PacketManager packetManager=new PacketManager(this);

    /**
     * Set when a delete dialog opens and read when a reply with action 4 arrives; it is -1 until
     * then.
     */
    public int selectedGroupSeq=-1;

    /**
     * Body layout: action byte at 50, login sequence at 51–54, target group at 55–58, 50 zero
     * bytes at 59–108 and a zero int at 109–112, for 113 bytes in total. List requests pass 0 as
     * the group.
     */
    public void requestGroupList(byte tagAction, int tagGroupSeq) {
        byte[] data=new byte[113];
        Arrays.fill(data, (byte)0);
        ByteBuffer buffer=ByteBuffer.wrap(data);
        // body follows the 50-byte packet header
        buffer.position(50);
        buffer.put(tagAction);
        buffer.putInt(config.loginSeq);
        buffer.putInt(tagGroupSeq);
        for(int i=0; i<50; i++) buffer.put((byte)0);
        buffer.putInt(0);
        packetManager.makeHeader(config, data, (short)113, (short)2930, (byte)0);
        new SocketTask(this, this, true, config, packetManager, data, config.minNo, false).execute();
    }
	
    @Override
    public void onPacketReceived(int resultCode, byte[] response, String msg) {
        // A communication failure is shown and logged but, unlike on the settings screen, the
        // screen stays open with its current list.
        if (resultCode < 0) {
            String error = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", resultCode, msg);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            logMessage(error);
            return;
        }
        ByteBuffer header = ByteBuffer.wrap(response);
        short packetID = header.getShort(9);
        byte resultCD = header.get(49);
        // 69: error message, 73: informational message
        if (resultCD==69 || resultCD==73) {
            short msgCode=header.getShort(50);
            short msgLength=header.getShort(52);
            String message=new String(response, 54, msgLength).trim();
            if(resultCD==69) {
                message+="["+msgCode+"]";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                logMessage(message);
            } else if(resultCD==73) {
                AppUtils.showMessage(context, message, false);
            }
            return ;
        }
        // Once message replies have been handled, any packet ID other than 2930 is treated as a
        // protocol error.
        if (packetID != 2930) {
            Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
            return;
        }
		
        // The reply body holds the action echoed at 50, the result at 51, and the group count as
        // one unsigned byte at 56.
        byte tagAction=header.get(50);
        byte tagResult=header.get(51);
        byte loginSeq=header.get(52);
        int tagCount=AppUtils.toUnsigned(header.get(56));
        if(tagResult==1) { /* GOOD */
            // each group record is 62 bytes, starting at offset 57
            int k=57;
            LinearLayout layoutContainer = (LinearLayout)findViewById(R.id.bodycontainer);
            // Old rows are removed before rebuilding, so each reply fully replaces the displayed
            // list.
            layoutContainer.removeAllViewsInLayout();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String groupCache="";
			if(tagCount==0) {
                TextView textResult=new TextView(this);
                textResult.setText("\n\n\n"+getString(R.string.reportergroup_txt_result)+"\n\n\n\n");
                textResult.setTextSize(16);
                textResult.setTextColor(Color.parseColor("#4A4A4A"));
                textResult.setTypeface(Typeface.DEFAULT_BOLD);
                textResult.setGravity(Gravity.CENTER);
                layoutContainer.addView(textResult);
            }
            // Record i starts at 57 + 62*i: group sequence (4 bytes), name (50), registration time
            // (4) and 4 more bytes that are skipped. The second record therefore starts at 119.
            for (int i = 0; i < tagCount; i++) {
                int groupSeq = header.getInt(k);
                k += 4;
                String groupName = new String(response, k, 50).trim();
                k += 50;
                int regDate=header.getInt(k);
                k += 4;
                header.getInt(k);
                k += 4;
				
                if(groupName==null) groupName="";
                LinearLayout group = (LinearLayout) inflater.inflate(R.layout.activity_reportergroup_data, null);
                int itemIndex = i + 1;
                TextView itemNo = (TextView) group.findViewById(R.id.txt_no);
                itemNo.setText("No." + itemIndex);
                TextView itemName = (TextView) group.findViewById(R.id.txt_name);
                itemName.setText(groupName);
                String tagDate=AppUtils.timeToString(regDate);
                // Assumes timeToString yields at least 12 digits in year, month, day, hour, minute
                // order; substring throws on anything shorter.
                String textDate=String.format("%s-%s-%s %s:%s", tagDate.substring(0, 4), tagDate.substring(4, 6), tagDate.substring(6, 8), tagDate.substring(8, 10), tagDate.substring(10, 12));
                TextView itemTime = (TextView) group.findViewById(R.id.txt_regdate);
                itemTime.setText(textDate);
				
			    View modButton = group.findViewById(R.id.btn_mod);
			    // The tag stores "seq;name" so that each button carries its own group into the
			    // click handler. Splitting with limit 2 keeps any ';' inside the name.
			    modButton.setTag(String.format("%d;%s", groupSeq, groupName));
                modButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] tags=((String)v.getTag()).split(";", 2);
                        int _groupSeq=Integer.parseInt(tags[0]);
                        String _groupName=tags[1];
                        Bundle bundle = new Bundle(); 
                        bundle.putInt("GROUP_SEQ", _groupSeq);
                        bundle.putString("GROUP_NAME", _groupName);
                        Intent intent = new Intent(context, ReporterGroupAddActivity.class);
                        intent.putExtras(bundle);
                        // Request code 1 is shared with the add button, and onActivityResult
                        // reloads the list when the child returns RELOAD_YN "Y".
                        startActivityForResult(intent, 1);
                        overridePendingTransition(0, 0);
                    }
                });
				
                View delButton = group.findViewById(R.id.btn_del);
			    delButton.setTag(String.format("%d;%s", groupSeq, groupName));
                delButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] tags=((String)v.getTag()).split(";", 2);
                        // The chosen group is kept in a field so that the reply handler can
                        // compare it with config.groupSeq after the delete.
                        selectedGroupSeq=Integer.parseInt(tags[0]);
                        String _groupName=tags[1];
                        dialog = new MessageDialog(ReporterGroupActivity.this);
                        dialog.setTitle(getString(R.string.reportergroup_diag_del_title));
                        dialog.setMessage(String.format(getString(R.string.reportergroup_diag_del_content), _groupName));
                        dialog.setNegativeButton(getString(R.string.reportergroup_diag_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setPositiveButton(getString(R.string.reportergroup_diag_remove), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The delete reply comes back through onPacketReceived like a list
                                // reply and redraws the rows it carries.
                                requestGroupList((byte)4, selectedGroupSeq); /* DEL */
                            }
                        });
                        dialog.show();
                    }
				});
				
				// Lines are joined with "\n" and have no trailing newline, e.g. "3;Home\n7;Work",
				// which ReporterActivity splits back into sequence and name.
				if(!groupCache.equals("")) groupCache+="\n";
				groupCache+=groupSeq+";"+groupName;
                layoutContainer.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
			
			// The config is written only when the list has changed. config.groupList is updated
			// only after upsertRows reports more than zero rows, so a failed save also keeps the
			// old value in memory.
			if(!groupCache.equals(config.groupList)) {
			    String[] keys={"GROUPLIST"};
                String[] values={groupCache};
                long upResult=config.upsertRows(keys, values);
		        if(upResult<=0) {
                    Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
		        } else {
		            config.groupList=groupCache;
		        }
			}
			// Deleting the group currently stored as GROUPSEQ resets it to 0, the no-group code,
			// so it no longer names the removed group.
			if(tagAction==4 && selectedGroupSeq==config.groupSeq) {
			    String[] keys={"GROUPSEQ"};
                String[] values={"0"};
                long upResult=config.upsertRows(keys, values);
		        if(upResult<=0) {
                    Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
		        } else {
		            config.groupSeq=0;
		        }
			}
        } else { /* BAD */
            // Any result other than 1 leaves the previous rows in place and shows the result
            // value.
            Toast.makeText(this, getString(R.string.reportergroup_txt_fail)+" ERR:"+tagResult, Toast.LENGTH_SHORT).show();
        }
    }
    
    public void logMessage(String message) {
        ((GNaliApplication) context.getApplicationContext()).writeLog("[GROUP]"+message);
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from the add and edit screens. Without data, or without a
        // RELOAD_YN of "Y", the list is left as is.
        if(requestCode==1) {
            if(data==null) return ;
            String reloadYN=data.getStringExtra("RELOAD_YN");
            if(reloadYN==null || !reloadYN.equals("Y")) return ;
            requestGroupList((byte)1, 0); /* LIST */
        }
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.init();
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((GNaliApplication) getApplicationContext()).crashHandler);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reportergroup);
		
        // On a load failure the activity shows a toast and returns without finishing, so the
        // screen stays open with no click listeners and no list request.
        int result=config.loadAll();
        if(result<0) {
            Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
            return ;
        }
        result=packetManager.load();
        if(result<0) {
            Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+result, Toast.LENGTH_SHORT).show();
            return ;
        }
		
        findViewById(R.id.ico_back).setOnClickListener(this);
        findViewById(R.id.linear_btn_add).setOnClickListener(this);
		
        // The first list request is sent only here, so later refreshes come from onActivityResult
        // or from delete replies.
        requestGroupList((byte)1, 0); /* LIST */
    }
	
    @Override
    public void onClick(View v) {
        if (v == findViewById(R.id.ico_back)) {
            finish();
        } else if (v == findViewById(R.id.linear_btn_add)) {
            // Adding passes sequence 0 and an empty name, where editing passes the row's own
            // sequence and name.
            Bundle bundle = new Bundle(); 
            bundle.putInt("GROUP_SEQ", 0);
            bundle.putString("GROUP_NAME", "");
            Intent intent = new Intent(this, ReporterGroupAddActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
            overridePendingTransition(0, 0);
        }
    }
}
