/*
 * Shows a spinner of account numbers taken from HomeBrokerBusiness. It is filled once at
 * construction and refilled whenever an Accounts answer arrives. The accounts field and the
 * spinner adapter are kept index-aligned, so a spinner position maps straight back to an Account.
 * A user selection goes to the optional OnAccountSelectedListener and, while globalAccountSelector
 * is true, is pushed to HomeBrokerBusiness as the current account. Current-account changes
 * reported by HomeBrokerBusiness come back through onCurrentAccountChanged and move the spinner.
 */
package br.com.tornebex.mirae.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.tornebex.mirae.R;
import br.com.tornebex.mirae.services.HomeBrokerAnswerListener;
import br.com.tornebex.mirae.services.HomeBrokerBusiness;
import br.com.tornebex.mirae.services.models.Account;
import br.com.tornebex.mirae.services.models.AccountsAnswer;
import br.com.tornebex.mirae.services.models.Answer;

import java.util.List;

/*
 * It has two behaviors, when the attribute globalAccountSelector is true, the AccountSelectorView 
 * handles the selection of the spinner and change de global state, on the other side when the  
 * attribute globalAccountSelector is false the behavior delegates to the user of the component the 
 * events of chanded selected accounts.
 * 
 */
public class AccountSelectorView extends LinearLayout implements HomeBrokerAnswerListener, HomeBrokerBusiness.OnCurrentAccountChangedListener {
	
	/**
	 * Called with the chosen account before the global current account is updated, because of the
	 * order in onItemSelected.
	 */
	public interface OnAccountSelectedListener {
		public void onAccountSelected(Account account);
	}
	
	/**
	 * Defaults to true, so a view whose setter is never called drives the global current account.
	 */
	private boolean globalAccountSelector = true;
	
	private Spinner spinner;
	private OnAccountSelectedListener onAccountSelectedListener;
	/**
	 * Index i holds the account shown at spinner position i; it may be null or empty when there
	 * are no accounts.
	 */
	private List<Account> accounts;
	
	public AccountSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_account_selector, this, true);
		
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(new AccountOnItemSelectedListener());
		
		// Registers for current-account changes and Accounts answers, then seeds the spinner with
		// the accounts already known so it is not empty until the next answer.
		HomeBrokerBusiness.getInstance(context).addOnCurrentAccountChangedListener(this);
		HomeBrokerBusiness.getInstance(context).addListener(Answer.Name.Accounts, this);
		updateWithAccounts(HomeBrokerBusiness.getInstance(context).getAccounts());
	}
	
	public boolean isGlobalAccountSelector() {
		return globalAccountSelector;
	}
	
	public void setGlobalAccountSelector(boolean globalAccountSelector) {
		this.globalAccountSelector = globalAccountSelector;
	}
	
	public OnAccountSelectedListener getOnAccountSelectedListener() {
		return onAccountSelectedListener;
	}
	
	public void setOnAccountSelectedListener(OnAccountSelectedListener onAccountSelectedListener) {
		this.onAccountSelectedListener = onAccountSelectedListener;
	}
	
	/**
	 * Returns null when there are no accounts or the spinner has no selection, whose position is
	 * then -1.
	 */
	public Account getSelectedAccount() {
		int index = spinner.getSelectedItemPosition();
		return accounts != null && index >= 0 && index < accounts.size() ? accounts.get(index) : null;
	}
	
	/**
	 * The list is stored even when null or empty, so getSelectedAccount and the selection listener
	 * stop seeing accounts after a failed answer. For example, accounts numbered "123" and "456"
	 * become spinner items 0 and 1.
	 */
	private void updateWithAccounts(List<Account> accounts) {
		this.accounts = accounts;
		if (accounts != null && !accounts.isEmpty()) {
			String[] accountNumbers = new String[accounts.size()];
			int i = 0;
			for (Account account : accounts) {
				accountNumbers[i++] = account.number;
			}
			
			// Centers the text of each drop-down row; the cast assumes the drop-down resource set
			// below inflates a TextView.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, accountNumbers) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View v = super.getDropDownView(position, convertView, parent);
					((TextView)v).setGravity(Gravity.CENTER);
					return v;
				}
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		} else {
			// A null adapter removes every item, leaving the spinner empty.
			spinner.setAdapter(null);
		}
	}

	@Override
	public void onCurrentAccountChanged(Account newAccount) {
		if (accounts != null) {
			// The position is found with Account.equals.
			int accountIndex = accounts.indexOf(newAccount);
			spinner.setSelection(accountIndex);
		}
	}
	
	@Override
	public void answerReceived(Answer answer) {
		// Only Accounts answers are handled; a failed one empties the spinner through
		// updateWithAccounts(null).
		switch (answer.name) {
		case Accounts: {
			if (answer.result == Answer.Result.Success) {
				AccountsAnswer accountsAnswer = (AccountsAnswer) answer;
				updateWithAccounts(accountsAnswer.accounts);
			} else{
				updateWithAccounts(null);
			}
		} break;
		default: break;
		}
	}
	
    private class AccountOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	// Bounds check keeps a position from an older, longer list from indexing past the
        	// current one.
        	if (accounts != null && position >= 0 && position < accounts.size()) {
        		Account account = accounts.get(position);
        		if (account != null) {
        			if (getOnAccountSelectedListener() != null) {
        				getOnAccountSelectedListener().onAccountSelected(account);
        			}
        			
        			if (isGlobalAccountSelector()) {
        				HomeBrokerBusiness.getInstance(getContext()).setCurrentAccount(account);
        			}
        		}
        	}
        }

        /**
         * Nothing to do; the last account set stays in place.
         */
        @Override
		public void onNothingSelected(AdapterView<?> parent) {
        	
        }
        
    }
	
}
