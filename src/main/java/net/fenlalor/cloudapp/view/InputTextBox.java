/*
 * Drives a comment-entry bar that sits inside a given root view. The constructor looks up the
 * bar's layout, text field and button once. showInputTextBox and hideInputTextBox then switch the
 * layout's visibility, the field's focus and the soft keyboard together. A focus listener links
 * the two, so whenever the field loses focus the whole bar hides. The root view must contain a
 * text field with the expected id, or the constructor throws when it attaches the listener.
 */
package net.fenlalor.cloudapp.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.fenlalor.cloudapp.R;

public class InputTextBox {
	
	private Context mContext = null;
	private View rootView = null;
	private LinearLayout newCommentLayout = null;
	private Button newCommentBtn = null;
	private EditText newCommentText = null;
	
	
	public InputTextBox(Context mContext, View rootView) {
		super();
		this.mContext = mContext;
		this.rootView = rootView;
		this.newCommentLayout = (LinearLayout) rootView.findViewById(R.id.newCommentLayout);
		this.newCommentText = (EditText) rootView.findViewById(R.id.newCommentText);
		// Losing focus for any reason closes the bar and keyboard, so tapping elsewhere needs no
		// separate hide call.
		this.newCommentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideInputTextBox();
				}
			}
		});
		this.newCommentBtn = (Button) rootView.findViewById(R.id.newCommentBtn);
	}
	
	
	public void hideInputTextBox() {
		
		newCommentText.clearFocus();
		newCommentLayout.setVisibility(View.GONE);
		
		InputMethodManager inputManager=(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);   
        // The keyboard is closed through the field's window token, so the field must still be
        // attached to a window for this to take effect.
        inputManager.hideSoftInputFromWindow(newCommentText.getWindowToken(), 0);
	}
	
	
	public void showInputTextBox() {
		
		newCommentLayout.setVisibility(View.VISIBLE);				
        // Focusability is set again before requestFocus, because requestFocus has no effect on a
        // view that cannot take focus.
        newCommentText.setFocusable(true);
        newCommentText.setFocusableInTouchMode(true);
        newCommentText.requestFocus();
		    	InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // This runs after requestFocus so the keyboard opens for the field that now has
                // focus; flag 0 requests no special show mode.
                inputManager.showSoftInput(newCommentText, 0);
	}
	

	public Context getmContext() {
		return mContext;
	}


	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}


	public View getRootView() {
		return rootView;
	}


	public void setRootView(View rootView) {
		this.rootView = rootView;
	}


	public LinearLayout getNewCommentLayout() {
		return newCommentLayout;
	}


	public void setNewCommentLayout(LinearLayout newCommentLayout) {
		this.newCommentLayout = newCommentLayout;
	}


	public Button getNewCommentBtn() {
		return newCommentBtn;
	}

	public void setNewCommentBtn(Button newCommentBtn) {
		this.newCommentBtn = newCommentBtn;
	}

	public EditText getNewCommentText() {
		return newCommentText;
	}


	/**
	 * The focus listener stays on the field looked up in the constructor; a field passed in here
	 * has no listener attached.
	 */
	public void setNewCommentText(EditText newCommentText) {
		this.newCommentText = newCommentText;
	}
	

}
