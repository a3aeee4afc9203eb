/*
 * Presents a dialog listing accounts for the user to pick one, with a Cancel button below the
 * list. The constructor builds the layout once; show then fills the list, optionally prepending
 * the device's own phone account, and opens the dialog. Tapping a row stores the account in
 * selected, calls the caller's listener with the row position and closes the dialog, while Cancel
 * only closes it. Rows are drawn by the inner adapter, which picks an icon and a provider label
 * from Person.AccountType.
 */
package rd.birthday;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import rd.common.StringManager;
import rd.common.Utils;

public class AccountPicker extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener
{
  private Button buttonCancel;  
  private ListView listAccounts;
  private AccountAdapter mAdapter;
  /**
   * Called after a row is chosen; may be null, in which case the choice is only stored.
   */
  private DialogInterface.OnClickListener mListener;
  /**
   * Stays null until a row is tapped; Cancel does not reset it, so it keeps any earlier choice.
   */
  public Account selected = null;

  public AccountPicker(Context context, DialogInterface.OnClickListener listener)
  {
    super(context);
    
    mListener = listener;
    setLayout(context);
  }
  
  public Account getSelected()
  {
    return selected;
  }
  
  private LinearLayout setLayout(Context context)
  {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);      
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    layout.setLayoutParams(lp);
    
    LinearLayout layContent = new LinearLayout(context);
    // Weight 1.0 lets the list area take all height left over after the button row.
    layContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
    layContent.setOrientation(LinearLayout.VERTICAL);
    layContent.setPadding(8, 0, 8, 0);
    layout.addView(layContent);
    
    listAccounts = new ListView(context);
    listAccounts.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    listAccounts.setSelector(android.R.drawable.list_selector_background);
    layContent.addView(listAccounts);
    
    LinearLayout layButton = new LinearLayout(context);
    layButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    layButton.setOrientation(LinearLayout.HORIZONTAL);
    layButton.setPadding(0, 6, 0, 0);
    layout.addView(layButton);

    buttonCancel = new Button(context);
    buttonCancel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    layButton.addView(buttonCancel);
    
    this.setContentView(layout);
    listAccounts.setOnItemClickListener(this);
    
    buttonCancel.setText(StringManager.getText("menu_cancel"));
    buttonCancel.setOnClickListener(this);
    
    return layout;  
  }
  
  /**
   * Inserts into the caller's list itself, so the phone entry becomes position 0 and that list
   * keeps it after the call. Empty values in Const.PHONE_ACCOUNT_NAME or PHONE_ACCOUNT_TYPE fall
   * back to "emulator"; Const.recognizeDefaultAccountNameAndType leaves them empty on emulator
   * builds.
   */
  public void show(String Title, ArrayList<Account> accounts, boolean addPhone)
  {
    if (addPhone)
      accounts.add(0, new Account(Utils.isNullOrEmpty(Const.PHONE_ACCOUNT_NAME) ? "emulator" : Const.PHONE_ACCOUNT_NAME, Utils.isNullOrEmpty(Const.PHONE_ACCOUNT_TYPE) ? "emulator" : Const.PHONE_ACCOUNT_TYPE));
    mAdapter = new AccountAdapter(accounts);
    listAccounts.setAdapter(mAdapter);
    this.setTitle(Title);
    show();
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    selected = (Account) mAdapter.getItem(position);
    // The listener's second argument is the row position, which lines up with the list passed to
    // show, including a prepended phone entry.
    if (mListener != null)
      mListener.onClick(this, position);

    dismiss();    
  }
  
  /**
   * Wraps the list handed in without copying it, so add and clear act on the caller's list.
   */
  class AccountAdapter extends BaseAdapter
  {
    ArrayList<Account> accounts = new ArrayList<Account>();
    
    public AccountAdapter(ArrayList<Account> accounts)
    {
      this.accounts = accounts;
    }
    
    public int getCount()
    {
      return accounts.size();
    }
    
    public void add(Account account)
    {
      accounts.add(account);
    }
    
    public void clear()
    {
      accounts.clear();
    }
    
    public Object getItem(int position)
    {
      return accounts.get(position);
    }
    
    public long getItemId(int position)
    {
      return position;
    }
    
    /**
     * Builds a fresh row on every call and does not reuse convertView: an icon sized by
     * Utils.getPixels for 40, then the provider name in large text over the account name in small
     * text.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Context context = getContext();
      
      LinearLayout row = new LinearLayout(context);
      row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      
      LinearLayout image = new LinearLayout(context);
      image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      image.setOrientation(LinearLayout.HORIZONTAL);
      
      ImageView icon = new ImageView(context);
      int dip40 = Utils.getPixels(getContext(), 40);
      icon.setLayoutParams(new ViewGroup.LayoutParams(dip40, dip40));
      icon.setPadding(4, 0, 0, 0);
      image.addView(icon);
      row.addView(image);
      
      LinearLayout texts = new LinearLayout(context);
      texts.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      texts.setOrientation(LinearLayout.VERTICAL);
      texts.setPadding(0, 0, 0, 4);
      
      TextView provider = new TextView(context);
      provider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      provider.setPadding(4, 0, 0, 0);
      provider.setTextAppearance(context, android.R.style.TextAppearance_Large);
      provider.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      texts.addView(provider);

      TextView name = new TextView(context);
      name.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      name.setPadding(4, 0, 0, 0);
      name.setTextAppearance(context, android.R.style.TextAppearance_Small);
      name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      texts.addView(name);
      
      row.addView(texts);      
      
      Account account = accounts.get(position);
      Person.AccountType accountType = Person.AccountType.recognizeAccount(account.type);
      
      icon.setImageBitmap(Person.AccountType.GetAccountPicture(accountType));
      provider.setText(Person.AccountType.GetAccountTypeName(accountType));
      
      // Phone accounts show only the provider label; the account name line is removed from the
      // layout.
      if (accountType == Person.AccountType.Phone)
      {
        name.setVisibility(View.GONE);
      }
      else
      {
        name.setText(account.name);
      }
            
      return row;
    }
  }

  public void onClick(View v)
  {
    dismiss();
  }    
}
