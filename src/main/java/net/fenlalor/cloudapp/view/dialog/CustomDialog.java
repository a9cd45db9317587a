/*
 * Shows a styled dialog with a title, a name field and a number field, and hands both entered
 * strings to a registered callback. The constructor loads the layout and wires both buttons. OK
 * runs verify, and only when both fields are filled does it pass the texts to the callback and
 * dismiss. Cancel just dismisses. setDialogCallback must be called before OK can succeed, because
 * the click handler calls the callback directly.
 */
package net.fenlalor.cloudapp.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.fenlalor.cloudapp.R;

public class CustomDialog {
	Context context;
	Dialog dialog;
	TextView titleView;
	Button ok;
	Button cancel;
	EditText name;
	EditText num;
	Dialogcallback dialogcallback;

	public CustomDialog(Context con){
		context=con;
		
		dialog= new Dialog(context,R.style.Dialog);
		dialog.setContentView(R.layout.dialog_custom_01);
		
		titleView=(TextView)dialog.findViewById(R.id.title);
		ok=(Button)dialog.findViewById(R.id.positiveButton);
		cancel=(Button)dialog.findViewById(R.id.negativeButton);
		name=(EditText)dialog.findViewById(R.id.name);
		num=(EditText)dialog.findViewById(R.id.num);
		
		// Failed verification leaves the dialog open with the typed text kept, so the user can
		// fill the missing field and press OK again.
		ok.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(verify()){
					dialogcallback.dialogdo(name.getText().toString(),num.getText().toString());
					dismiss();
				}
				
			}
		});
		
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
	}
	
	/**
	 * Checks name before num, so with both empty only the name prompt appears. TextUtils.isEmpty
	 * tests only for length zero, so a field holding spaces passes.
	 */
	public boolean verify(){
		if(TextUtils.isEmpty(name.getText().toString())){
			Toast.makeText(context, "请输入姓名", Toast.LENGTH_SHORT).show();
			return false;
		}else if(TextUtils.isEmpty(num.getText().toString())){
			Toast.makeText(context, "请输入学号", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void setDialogCallback(Dialogcallback dialogcallback){
		this.dialogcallback=dialogcallback;
	}
	
	public void setTitle(String content){
		titleView.setText(content);
	}
	
	public String getName(){
		return name.getText().toString();
	}
	
	public String getNum(){
		return num.getText().toString();
	}
	
	
	public void show(){
		dialog.show();
	}
	
	/**
	 * Hides the window but keeps the dialog, so show can bring it back; dismiss below ends it.
	 */
	public void hide(){
		dialog.hide();
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
	
	/**
	 * Receives the name field's text first, then the num field's text, both already verified
	 * non-empty.
	 */
	public interface Dialogcallback{
		public void dialogdo(String name,String num);//获取dialog中数据
	}
}
