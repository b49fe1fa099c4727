/*
 * Combines an account selector and a password field into one authentication block for order
 * screens, inflating view_authentication into itself. Callers read the chosen account number and
 * the typed password, and use hasValidAccount and hasValidPassword to check that both are
 * non-empty. clearPassword resets the field, except that it pre-fills the debug electronic
 * password when a debug user is configured and is also the logged-in user.
 */
package br.com.tornebex.mirae.views.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Account;
import br.com.tornebex.mirae.services.models.User;
import br.com.tornebex.mirae.views.AccountSelectorView;
import br.com.tornebex.mirae.views.login.LoginActivity;

/**
 * Authentication view used with orders
 */
public class OrderAuthenticationView extends FrameLayout {

    // Components
    private AccountSelectorView accountSelectorView;
    private EditText passwordEditText;

    public OrderAuthenticationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load layout views
        LayoutInflater.from(context).inflate(R.layout.view_authentication, this, true);
        accountSelectorView = (AccountSelectorView) findViewById(R.id.account_selector);

        // Load edit text views
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);

        // Runs after both fields are bound, so the password starts empty or pre-filled before the
        // view is shown.
        clearPassword();
    }

    public AccountSelectorView getAccountSelectorView() {
        return accountSelectorView;
    }

    public EditText getPasswordEditText() {
        return passwordEditText;
    }

    public AccountSelectorView.OnAccountSelectedListener getOnAccountSelectedListener() {
        return accountSelectorView.getOnAccountSelectedListener();
    }

    public void setOnAccountSelectedListener(AccountSelectorView.OnAccountSelectedListener onAccountSelectedListener) {
        accountSelectorView.setOnAccountSelectedListener(onAccountSelectedListener);
    }

    public String getAccountNumber() {
        Account account = accountSelectorView.getSelectedAccount();
        // When no account is selected this yields null rather than throwing.
        return (account != null) ? account.number : null;
    }

    public boolean hasValidAccount() {
        String accountNumber = getAccountNumber();
        // A null or empty number both count as invalid, so a selected account whose number is
        // empty is still rejected.
        return (accountNumber != null && accountNumber.length() > 0);
    }

    public void clearPassword() {

        // If debug user is being used, automatically fill the password
        if (LoginActivity.hasDebugUser(getContext())) {
            User user = HomeBrokerBusiness.getInstance(getContext()).getUser();
            // Pre-fill applies only when the logged-in user's name exactly matches the debug
            // login; a null user or null name falls through to clearing the field.
            if (user != null && user.name != null && user.name.equals(LoginActivity.getDebugUserLogin(getContext()))) {
                passwordEditText.setText(LoginActivity.getDebugUserElectronicPassword(getContext()));
                return;
            }
        }

        passwordEditText.setText(null);
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    public boolean hasValidPassword() {
        String password = getPassword();
        // Only an empty password is rejected; a password made only of spaces counts as valid.
        return (password != null && password.length() > 0);
    }

}
