/*
 * Login form inflated into this LinearLayout from view_login, offering the entered login and
 * password, the login button, and ways to set the login or clear the password. Done or Enter in
 * the password field clicks the button, so the click listener the activity attaches handles
 * keyboard submits too. With a debug user, the constructor fills both fields and puts the cursor
 * at the end of the password.
 */
package br.com.tornebex.mirae.views.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.tornebex.mirae.R;

public class LoginView extends LinearLayout {

	EditText userEditText;
	EditText passwordEditText;
	Button loginButton;
	
	public LoginView(Context context, AttributeSet attr) {
		super(context, attr);

        LayoutInflater inflater = LayoutInflater.from(context);        
        inflater.inflate(R.layout.view_login, this, true);
        
		// Lookups succeed here because inflate attached the layout to this view.
		this.userEditText = (EditText) this.findViewById(R.id.user_tf);		
		this.passwordEditText = (EditText) this.findViewById(R.id.password_tf);
		this.passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				boolean stop = false;
				
				// IME_NULL covers Enter from a hardware keyboard, whose down and up both come here; only
				// the down clicks. Both route through the button, so submitting from the keyboard takes
				// the same path as a tap.
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {       	 
					if(event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						LoginView.this.loginButton.performClick();
					// Returning true marks the action handled for both the down and the up event,
					// not only the one that clicks.
					stop = true;
				} 
				
				return stop;
			}
		});
		
		// The editor listener reads this field only when an action arrives, by which point it has
		// been assigned.
		this.loginButton = (Button) this.findViewById(R.id.bt_ok);
		
		if(LoginActivity.hasDebugUser(this.getContext())) {
			this.userEditText.setText(LoginActivity.getDebugUserLogin(this.getContext()));
			this.passwordEditText.setText(LoginActivity.getDebugUserPassword(this.getContext()));
			this.passwordEditText.requestFocus();
			this.passwordEditText.setSelection(this.passwordEditText.length());
		}
	}
	
	public Button getLoginButton() {
		return this.loginButton;
	}
	
	public String getLogin() {
		return this.userEditText.getText().toString();
	}
	
	/**
	 * Focus and cursor move to the end of the password, so the user can type it right after the
	 * login is filled.
	 */
	public void setLogin(String login) {
		this.userEditText.setText(login);
		this.passwordEditText.requestFocus();
		this.passwordEditText.setSelection(this.passwordEditText.length());
	}
	
	public String getPassword() {
		return this.passwordEditText.getText().toString();
	}
	
	public void clearPassword() {
		this.passwordEditText.setText(null);
	}

}
