/*
 * Shows a prompt dialog with a title, a message and one confirm image. The constructor loads the
 * layout, binds the three views, then sizes the window from the screen width saved in
 * SharedPreferencesUtil. Callers set the texts and the confirm click listener after construction.
 */
package com.belnovex.happyfarmweb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovex.happyfarmweb.R;
import com.belnovex.happyfarmweb.util.SharedPreferencesUtil;

/**
 * Description: 自定义提示信息类
 */
public class CueDialog extends Dialog{

	//标题
	private TextView title_tv;
	//消息
	private TextView message_tv;
	//确认按钮
	private ImageView yes_iv;

	public CueDialog(Context context) {
		super(context, R.style.Dialog);
		super.setContentView(R.layout.cue_dialog);
		// init must run after setContentView, because findViewById only finds views once that
		// layout is loaded.
		init();
		/*窗口尺寸控制部分*/
		int width =  SharedPreferencesUtil.getPhoneWidth(context);
		// A stored width of 0 means no size was saved, so the window keeps its style size; a width
		// of 1080 gives a window of 864 by 648.
		if (width != 0) {
			Window dialogWindow = this.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			p.width = (int) (width * 0.8d);
			p.height = (int) (width * 0.6d);
			dialogWindow.setAttributes(p);
		}
	}
	
	//程序初使化函数
	private void init(){
		title_tv = findViewById(R.id.cue_dialog_title_tv);
		message_tv = findViewById(R.id.cue_dialog_message_tv);
		yes_iv = findViewById(R.id.cue_dialog_yes_iv);
	}
	
	//设置标题内容(Int)
	public void setTitleText(int title_id){
		title_tv.setText(title_id);
	}
	
	//设置标题内容(String)
	public void setTitleText(String title){
		title_tv.setText(title);
	}
	
	//设置信息内容(Int)
	public void setMessageText(int message_id){
		message_tv.setText(message_id);
	}
	
	//设置信息内容（String）
	public void setMessageText(String message){
		message_tv.setText(message);
	}
	
	//设置确认按钮的点击事件
	public void setOnBtnOnClickListener(View.OnClickListener listener){
		yes_iv.setOnClickListener(listener);
	}
	
}
