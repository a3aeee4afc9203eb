/*
 * Builds and fills one list row for an Event, with a fixed set of numeric view ids shared by the
 * building and the filling code. GetView either builds a fresh row through createView or reuses
 * the one it is given, then always runs setupView, which finds each child by id and fills it from
 * the event. setupView shows or hides each action button according to the row mode, the full flag
 * and whether the event has a person, and gives every shown button a ButtonAction tag for the
 * shared click listener. The static laySettings and the two static drawable ids are shared by all
 * rows.
 */
package rd.birthday;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rd.common.Utils;

public class EventItem {
	/**
	 * Drawable resource ids assigned from outside this class; createView uses
	 * Rdrawableimage_button_states as every action button's background, so it must be set before
	 * the first row is built.
	 */
	public static int Rdrawableitem;
	public static int Rdrawableimage_button_states;
	
	/**
	 * Loaded once, on the first createView, and then shared by every item, so each row gets the
	 * same background, transparency, text sizes and colour.
	 */
	public static WidgetSettings laySettings;

	public Event event;
	/**
	 * Each of these is cleared once setupView has put a bitmap into the matching image view.
	 */
	boolean pictureSetImage = true;
	public boolean accountSetImage=true;
	boolean iconSetImage = true;
	public boolean zodiacSetImage = true;
	
	/**
	 * Set from outside to make the next setupView reapply laySettings to a reused row; createView
	 * clears it, because a freshly built row already uses the current settings.
	 */
	public boolean shouldRepaintLayout = false;
	
	/**
	 * expanded decides whether the button panel is visible; full, the inverse of the constructor's
	 * lite flag, is needed for any edit or delete button to be shown.
	 */
	Boolean expanded = false;
	Boolean full = false;
	
	/**
	 * Any mode other than these two leaves only the contact-view button possible, since setupView
	 * tests for each one by exact value.
	 */
	public static final int MODE_NORMAL = 1;
	public static final int MODE_REMIND = 2;
	
	/**
	 * Ids given to the children in createView and looked up again in setupView, so each must stay
	 * unique within one row.
	 */
	public static final int ID_btnCall = 17000;
	public static final int ID_btnSms = 17001;
	public static final int ID_btnEMail = 17002;
	public static final int ID_btnContactView = 17003;
	public static final int ID_btnEditDate = 17004;
	public static final int ID_btnEditPersonEvent = 17005;
	public static final int ID_btnDeletePersonEvent = 17006;
	public static final int ID_btnEditEvent = 17007;
	public static final int ID_btnDeleteEvent = 17008;
	public static final int ID_pnlButtons = 17009;
	public static final int ID_zodiac = 17010;
	public static final int ID_txtHeader = 17011;
	public static final int ID_txtDescription = 17012;
	public static final int ID_txtDate = 17013;
	public static final int ID_picture = 17014;
	public static final int ID_account = 17015;
	public static final int ID_icon = 17016;
	public static final int ID_top = 17017;
	
	/**
	 * References into the row that this item last built or filled; they point at whatever row
	 * setupView was last given.
	 */
	private LinearLayout top;
	private ImageButton btnCall;
	private ImageButton btnSms;
	private ImageButton btnEMail;
	private ImageButton btnContactView;
	private ImageButton btnEditDate;
	private ImageButton btnEditPersonEvent;
	private ImageButton btnDeletePersonEvent;
	private ImageButton btnEditEvent;
	private ImageButton btnDeleteEvent;
	private LinearLayout pnlButtons;
	private ImageView zodiac;
	private TextView txtHeader;
	private TextView txtDescription;
	private TextView txtDate;
	private ImageView picture;
	private ImageView account;
	 private ImageView icon;

	/**
	 * Stored by GetView before setupView runs, which reads it to choose the buttons.
	 */
	private int mode;
	
	
	/**
	 * Tag put on each shown button, so one listener shared by all rows can tell both the action
	 * and the item from the clicked view.
	 */
	public class ButtonAction {
		public eButtonAction Action;
		public EventItem Item;
		public ButtonAction(eButtonAction a, EventItem e)
		{
			this.Action = a;
			this.Item = e;
		}
	}

	/**
	 * Links the event back to this item through event.viewItem, so code holding only the event can
	 * reach its row item.
	 */
	public EventItem(Event e, Boolean lite) {
		this.full = !lite;
		this.event = e;
		this.event.viewItem = this;
	}
	
	public Boolean getExpanded()
	{
		return expanded;
	}
	/**
	 * Until a row has been built or filled, pnlButtons is null and only the flag changes;
	 * setupView later applies it.
	 */
	public void setExpanded(Boolean expanded)
	{
		this.expanded = expanded;
		if(this.pnlButtons != null)
			this.pnlButtons.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}
	/**
	 * Takes effect at the next setupView, which decides whether edit and delete buttons may
	 * appear.
	 */
	public void setFull(Boolean value)
	{
		full = value;
	}

	/**
	 * Builds the row tree: a vertical top holding an event strip (picture with account badge, icon
	 * column, texts) and a button panel with one right-aligned row of nine image buttons. Nothing
	 * is filled with event data here; GetView calls setupView straight after.
	 */
	public View createView(Context ctx, View.OnClickListener btnclick)
	{
		if(laySettings == null) {
			laySettings = new WidgetSettings(ctx, 0, WidgetSettings.WIDGET_TYPE_LIST_ITEM);
			laySettings.Load();
		}
		
		shouldRepaintLayout = false;
		
        // first create contents
        top = new LinearLayout(ctx);
        top.setId(ID_top);
		AbsListView.LayoutParams lp_fw = new AbsListView.LayoutParams(
		        AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		
		top.setLayoutParams(lp_fw);
		top.setOrientation(LinearLayout.VERTICAL);
		
		// background with configured transparency
		Drawable d = ctx.getResources().getDrawable(laySettings.backgroundId);
		// Alpha is 255 minus the configured transparency, so a transparency of 0 draws the
		// background opaque and 55 gives alpha 200.
		d.setAlpha(255 - laySettings.transparency);
		top.setBackgroundDrawable(d);
		
		LinearLayout pnlEvent = new LinearLayout(ctx);
		LinearLayout.LayoutParams pnlEvent_lp = new  LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pnlEvent.setLayoutParams(pnlEvent_lp);
		pnlEvent.setOrientation(LinearLayout.HORIZONTAL);
		
		pnlEvent.setGravity(Gravity.CENTER_VERTICAL);
		top.addView(pnlEvent);
		
		RelativeLayout pnlPictures = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams pictures_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		pnlPictures.setLayoutParams(pictures_lp);
		
		pnlPictures.setGravity(Gravity.CENTER_HORIZONTAL);
		pnlEvent.addView(pnlPictures);

		picture = new ImageView(ctx);
		picture.setId(ID_picture);
		// Sizes go through Utils.getPixels with these numbers, not straight into the layout
		// parameters.
		int dip56 = Utils.getPixels(ctx, 56);
		picture.setLayoutParams(new LinearLayout.LayoutParams(dip56, dip56));

		account = new ImageView(ctx);
		account.setId(ID_account);
		int dip20 = Utils.getPixels(ctx, 20);
		RelativeLayout.LayoutParams account_lp = new RelativeLayout.LayoutParams(dip20, dip20);
		// The badge sits on the picture's bottom-right corner; these rules find the picture by
		// ID_picture, so that id must be set on the picture.
		account_lp.addRule(RelativeLayout.ALIGN_BOTTOM, ID_picture);
		account_lp.addRule(RelativeLayout.ALIGN_RIGHT, ID_picture);
		account.setLayoutParams(account_lp);
		
		pnlPictures.addView(picture);
		pnlPictures.addView(account);

		LinearLayout pnlIcons = new LinearLayout(ctx);
		LinearLayout.LayoutParams pnlIcons_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int dip6 = Utils.getPixels(ctx, 6);
		// Equal left and right margins keep the icon column apart from the picture and the texts.
		pnlIcons_lp.setMargins(dip6,0,dip6,0);
		pnlIcons.setLayoutParams(pnlIcons_lp);
		pnlIcons.setOrientation(LinearLayout.VERTICAL);
		
		pnlEvent.addView(pnlIcons);

		icon = new ImageView(ctx);
		icon.setId(ID_icon);
		int dip22 = Utils.getPixels(ctx, 22);
		icon.setLayoutParams(new LinearLayout.LayoutParams(dip22, dip22));

		pnlIcons.addView(icon);

		zodiac = new ImageView(ctx);
		zodiac.setId(ID_zodiac);
		
		int dip3 = Utils.getPixels(ctx, 3);
		LinearLayout.LayoutParams zodiac_lp = new LinearLayout.LayoutParams(dip22, dip22);
		// The zodiac sign gets the same size as the icon and sits a small offset below it in the
		// vertical column.
		zodiac_lp.setMargins(0, dip3,0,0);
		zodiac.setLayoutParams(zodiac_lp);
		
		pnlIcons.addView(zodiac);

		LinearLayout pnlTexts = new LinearLayout(ctx);
		pnlTexts.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		pnlTexts.setOrientation(LinearLayout.VERTICAL);

		pnlEvent.addView(pnlTexts);

		// One parameter object, with weight 1, is shared by header, description and date.
		LinearLayout.LayoutParams text_lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		text_lp.weight = 1f;

		txtHeader = new TextView(ctx);
		txtHeader.setId(ID_txtHeader);
		txtHeader.setLayoutParams(text_lp);
		txtHeader.setGravity(Gravity.CENTER_VERTICAL);
		txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, laySettings.txtHeaderSize);
		txtHeader.setTextColor(laySettings.txtColor);
		
		txtDescription = new TextView(ctx);
		txtDescription.setId(ID_txtDescription);
		txtDescription.setLayoutParams(text_lp);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, laySettings.txtDescSize);
		txtDescription.setSingleLine(true);
		// Marquee ellipsizing on a single line lets long descriptions and dates scroll rather than
		// wrap.
		txtDescription.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txtDescription.setTextColor(laySettings.txtColor);

		txtDate = new TextView(ctx);
		txtDate.setId(ID_txtDate);
		txtDate.setLayoutParams(text_lp);
		txtDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, laySettings.txtDateSize);
		txtDate.setSingleLine(true);
		txtDate.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txtDate.setTextColor(laySettings.txtColor);

		pnlTexts.addView(txtHeader);
		pnlTexts.addView(txtDescription);
		pnlTexts.addView(txtDate);


		/* buttons */
		pnlButtons = new LinearLayout(ctx);
		pnlButtons.setId(ID_pnlButtons);
		LinearLayout.LayoutParams pnlButtons_pl = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		pnlButtons.setLayoutParams(pnlButtons_pl);
		pnlButtons.setOrientation(LinearLayout.VERTICAL);

		top.addView(pnlButtons);

		LinearLayout pnlrow = new LinearLayout(ctx);
		pnlrow.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		pnlrow.setOrientation(LinearLayout.HORIZONTAL);
		
		// Buttons are right-aligned within their row; hidden ones are GONE, so the shown ones
		// close up to the right edge.
		pnlrow.setGravity(Gravity.RIGHT);

		pnlButtons.addView(pnlrow);

		int dip60 = Utils.getPixels(ctx, 60);
        int dip2 = Utils.getPixels(ctx, 2);

		// Every button is square with a small right gap and shares this parameter object.
		LinearLayout.LayoutParams button_pl = new LinearLayout.LayoutParams(
				dip60, dip60);
		button_pl.setMargins(0, 0, dip2, 0);

		// Each button loads its own background, since a Drawable keeps its own state, such as
		// pressed, and cannot be shared by several views.
		Drawable btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		
		btnCall = getButton(ctx, button_pl, btnbkg);
		btnCall.setId(ID_btnCall);
		btnCall.setImageBitmap(Images.getIconCall());
		// Buttons are made non-focusable so that, inside a list row, they do not keep the row
		// itself from receiving item clicks.
		btnCall.setFocusable(false);
		btnCall.setOnClickListener(btnclick);
		pnlrow.addView(btnCall);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnSms = getButton(ctx, button_pl, btnbkg);
		btnSms.setId(ID_btnSms);
		btnSms.setImageBitmap(Images.getIconSMS());
		btnSms.setFocusable(false);
		btnSms.setOnClickListener(btnclick);
		pnlrow.addView(btnSms);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnEMail = getButton(ctx, button_pl, btnbkg);
		btnEMail.setId(ID_btnEMail);
		btnEMail.setImageBitmap(Images.getIconEMail());
		btnEMail.setFocusable(false);
		btnEMail.setOnClickListener(btnclick);
		pnlrow.addView(btnEMail);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnContactView = getButton(ctx, button_pl, btnbkg);
		btnContactView.setId(ID_btnContactView);
		btnContactView.setImageBitmap(Images.getIconContactView());
		btnContactView.setFocusable(false);
		btnContactView.setOnClickListener(btnclick);
		pnlrow.addView(btnContactView);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnEditDate = getButton(ctx, button_pl, btnbkg);
		btnEditDate.setId(ID_btnEditDate);
		btnEditDate.setImageBitmap(Images.getIconEditDate());
		btnEditDate.setFocusable(false);
		btnEditDate.setOnClickListener(btnclick);
		pnlrow.addView(btnEditDate);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnEditPersonEvent = getButton(ctx, button_pl, btnbkg);
		btnEditPersonEvent.setId(ID_btnEditPersonEvent);
		btnEditPersonEvent.setImageBitmap(Images.getIconEditPersonEvent());
		btnEditPersonEvent.setFocusable(false);
		btnEditPersonEvent.setOnClickListener(btnclick);
		pnlrow.addView(btnEditPersonEvent);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnDeletePersonEvent = getButton(ctx, button_pl, btnbkg);
		btnDeletePersonEvent.setId(ID_btnDeletePersonEvent);
		btnDeletePersonEvent.setImageBitmap(Images.getIconDeletePersonEvent());
		btnDeletePersonEvent.setFocusable(false);
		btnDeletePersonEvent.setOnClickListener(btnclick);
		pnlrow.addView(btnDeletePersonEvent);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnEditEvent = getButton(ctx, button_pl, btnbkg);
		btnEditEvent.setId(ID_btnEditEvent);
		btnEditEvent.setImageBitmap(Images.getIconEditEvent());
		btnEditEvent.setFocusable(false);
		btnEditEvent.setOnClickListener(btnclick);
		pnlrow.addView(btnEditEvent);

		btnbkg = ctx.getResources().getDrawable(Rdrawableimage_button_states);
		btnDeleteEvent = getButton(ctx, button_pl, btnbkg);
		btnDeleteEvent.setId(ID_btnDeleteEvent);
		btnDeleteEvent.setImageBitmap(Images.getIconDeleteEvent());
		btnDeleteEvent.setFocusable(false);
		btnDeleteEvent.setOnClickListener(btnclick);
		pnlrow.addView(btnDeleteEvent);

		// All buttons leave here visible; setupView hides or shows each one.
		return top;
	}
	
	
	/**
	 * Fills a built or reused row from this item's event. Every button is hidden first, because a
	 * reused row still shows the buttons of the item it last held; each rule below then reveals
	 * only what applies. With accIcon false the account badge is hidden.
	 */
	private void setupView(View v, boolean accIcon)
	{
		// Finding ID_top on the row itself returns the row, since findViewById also matches the
		// view it is called on.
		top = (LinearLayout)v.findViewById(ID_top);
		
		zodiac = (ImageView) v.findViewById(ID_zodiac);
		txtHeader = (TextView)v.findViewById(ID_txtHeader);
		txtDescription  = (TextView)v.findViewById(ID_txtDescription);
		txtDate = (TextView)v.findViewById(ID_txtDate);
		account = (ImageView) v.findViewById(ID_account);
		
		pnlButtons = (LinearLayout) v.findViewById(ID_pnlButtons);
		btnCall = (ImageButton)v.findViewById(ID_btnCall);
		btnSms = (ImageButton)v.findViewById(ID_btnSms);
		btnEMail = (ImageButton)v.findViewById(ID_btnEMail);
		btnContactView = (ImageButton)v.findViewById(ID_btnContactView);
		btnEditDate = (ImageButton)v.findViewById(ID_btnEditDate);
		btnEditPersonEvent = (ImageButton)v.findViewById(ID_btnEditPersonEvent);
		btnDeletePersonEvent = (ImageButton)v.findViewById(ID_btnDeletePersonEvent);
		btnEditEvent = (ImageButton)v.findViewById(ID_btnEditEvent);
		btnDeleteEvent = (ImageButton)v.findViewById(ID_btnDeleteEvent);
		btnCall.setVisibility(View.GONE);
		btnSms.setVisibility(View.GONE);
		btnEMail.setVisibility(View.GONE);
		btnContactView.setVisibility(View.GONE);
		btnEditDate.setVisibility(View.GONE);
		btnEditPersonEvent.setVisibility(View.GONE);
		btnDeletePersonEvent.setVisibility(View.GONE);
		btnEditEvent.setVisibility(View.GONE);
		btnDeleteEvent.setVisibility(View.GONE);
		
		// Only a row marked for repaint gets the layout settings again; others keep what was
		// applied when they were built.
		if(shouldRepaintLayout) {
			Drawable d = v.getContext().getResources().getDrawable(laySettings.backgroundId);
			d.setAlpha(255 - laySettings.transparency);
			top.setBackgroundDrawable(d);
						
			txtHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, laySettings.txtHeaderSize);
			txtHeader.setTextColor(laySettings.txtColor);
			
			txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, laySettings.txtDescSize);
			txtDescription.setTextColor(laySettings.txtColor);
			
			txtDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, laySettings.txtDateSize);
			txtDate.setTextColor(laySettings.txtColor);
			
			shouldRepaintLayout = false;
		}
		
		// In reminder mode, call and SMS need person with Phones, and email needs person with
		// EMails. Each shown button's tag tells the click listener the action and the item.
		if(this.mode == MODE_REMIND){
			if(this.event.person != null && this.event.person.Phones != null)
			{
				btnCall.setVisibility(View.VISIBLE);
				btnCall.setTag(new ButtonAction(eButtonAction.Call, this));
			}
			
			if(this.event.person != null && this.event.person.Phones != null)
			{
				btnSms.setVisibility(View.VISIBLE);
				btnSms.setTag(new ButtonAction(eButtonAction.Sms, this));
			}
			
			if(this.event.person != null && this.event.person.EMails != null)
			{
				btnEMail.setVisibility(View.VISIBLE);
				btnEMail.setTag(new ButtonAction(eButtonAction.eMail, this));
			}
			
			
		}
		
		// The contact-view button is the only one not tied to a mode: any event with a person
		// shows it.
		if (this.event.person != null) {
			btnContactView.setVisibility(View.VISIBLE);
			btnContactView.setTag(new ButtonAction(eButtonAction.ViewContact,
					this));
		}

		// Edit and delete buttons need normal mode and a full item. For example, a Birthday with a
		// person shows edit-date and delete-person-event, a GMail_Custom with a person shows
		// edit-person-event and delete-person-event, and an event with no person shows edit-event
		// and delete-event.
		if (this.mode == MODE_NORMAL) {
			if (full && this.event.person != null && (this.event.type == EventType.Birthday || this.event.type == EventType.Anniversary)) {
				btnEditDate.setVisibility(View.VISIBLE);
				btnEditDate.setTag(new ButtonAction(eButtonAction.EditDate, this));
			}

			if (full && this.event.person != null && (this.event.type == EventType.GMail_Custom || this.event.type == EventType.GMail_Other)) {
				btnEditPersonEvent.setVisibility(View.VISIBLE);
				btnEditPersonEvent.setTag(new ButtonAction(eButtonAction.EditPersonEvent, this));
			}

			if (full && this.event.person != null) {
				btnDeletePersonEvent.setVisibility(View.VISIBLE);
				btnDeletePersonEvent.setTag(new ButtonAction(eButtonAction.DeletePersonEvent, this));
			}

			if (full && this.event.person == null) {
				btnEditEvent.setVisibility(View.VISIBLE);
				btnEditEvent.setTag(new ButtonAction(eButtonAction.EditEvent, this));
			}

			if (full && this.event.person == null) {
				btnDeleteEvent.setVisibility(View.VISIBLE);
				btnDeleteEvent.setTag(new ButtonAction(eButtonAction.DeleteEvent, this));
			}

		}

		// Applied on every fill, so a reused row takes this item's expansion and not that of its
		// previous item.
		if (this.expanded) {
			pnlButtons.setVisibility(View.VISIBLE);
		} else {
			pnlButtons.setVisibility(View.GONE);
		}
		
		// update labels & date
		if (txtHeader != null) {
			txtHeader.setText(event.GetHeaderText());
		}
		
		if (txtDescription != null) {
			txtDescription.setText(event.GetDescriptionText());
		}

		if (txtDate != null) {
			txtDate.setText(event.GetDateText());
		}
		
		// Picture and icon are looked up here because they are not among the lookups at the top of
		// this method.
		picture = (ImageView)v.findViewById(ID_picture);
		picture.setImageBitmap(event.GetPicture());
		pictureSetImage = false;
		
		// The account badge is filled and shown only when the caller asks for it; otherwise it
		// takes no space.
		if(accIcon) {
			account.setImageBitmap(event.GetAccountPicture());
			accountSetImage = false;
			account.setVisibility(View.VISIBLE);
		} else {
			account.setVisibility(View.GONE);
		}
		
		icon = (ImageView)v.findViewById(ID_icon);
		icon.setImageBitmap(Images.getIcon(event.iconKey));
		iconSetImage = false;

		// The sign is shown only when the event allows it and the global ZodiacType is not 2; it
		// comes from the first occurrence, not the next one.
		if (event.ShowZodiac && Settings.getSettings().ZodiacType != 2) {
			zodiac.setImageBitmap(ZodiacSign.GetSign(event.FirstOccurence));
			zodiacSetImage = false;
			zodiac.setVisibility(View.VISIBLE);
		} else {
			zodiac.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shared builder for the action buttons; the caller sets id, image, focus and listener.
	 */
	private ImageButton getButton(Context ctx, LinearLayout.LayoutParams layout, Drawable background) {
		ImageButton result = new ImageButton(ctx);
		result.setLayoutParams(layout);
		result.setBackgroundDrawable(background);
		return result;
	}
	
	/**
	 * Entry point for the adapter. convertView may be null, in which case a new row is built, or a
	 * row to reuse; either way setupView fills it, so callers never get a stale row.
	 */
	public View GetView(View convertView, LayoutInflater vi,
			View.OnClickListener btnclick, int m, Context ctx, boolean accIcon) {
		View v = convertView;

		// Must be stored before setupView, which reads mode to pick the buttons.
		this.mode = m;
		
		if (v == null) {
			v = createView(ctx, btnclick);
			v.setTag(Boolean.valueOf(false));
		}
		setupView(v,accIcon);

		return v;
}
}
