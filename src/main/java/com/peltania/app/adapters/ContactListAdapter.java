/*
 * Fills a list with one row per Contact and turns presses in those rows into callbacks for the
 * owning screen. getView reuses or inflates a row and tags it and its buttons with the contact. It
 * also marks expired pending requests as timed out and saves them, and it shows the edit bar or
 * confirm bar according to the editMode and confirmMode flags. The shared click listeners read the
 * contact back from the pressed view's tag and pass it to the matching fire method, which calls
 * the registered listener if one is set. The view fields hold only the views of the row built
 * last.
 */
package com.peltania.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.ContactStatus;

import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class ContactListAdapter extends ArrayAdapter<Contact> {
	private static final String LOG = "ContactListAdapter";

	/**
	 * The same list handed to ArrayAdapter; getView reads contacts from it by position.
	 */
	private List<Contact> items;

	private LayoutInflater vInflater;

	/**
	 * These view fields are overwritten by each getView call, so they refer to the last row built;
	 * the pressed contact is found through view tags instead.
	 */
	private Button btnDeleteContact;

	private TextView contactName;
	private TextView contactStatus;

	/**
	 * Both modes are read only in getView, so a row takes a new mode when it is next drawn, and
	 * the normal status text and unread marker apply only while both are false.
	 */
	private Boolean editMode = false;
	private Boolean confirmMode = false;

	private LinearLayout editBar;
	private LinearLayout confirmBar;
	private LinearLayout contactBar;

	private int rowView = 0;
	private Context mContext = null;

	private Button btnEditContact;
	private Button btnAcceptContact;
	private Button btnDeclineContact;

	private AlphaAnimation blinkanimation;

	private OnContactClickEventListener onContactClickEventListener;
	private OnAcceptEventListener onAcceptEventListener;
	private OnDeclineEventListener onDeclineEventListener;
	private OnDeleteEventListener onDeleteEventListener;
	private OnEditEventListener onEditEventListener;
	private OnLockUnlockEventListener onLockUnlockEventListener;

	public Boolean getEditMode() {
		return editMode;
	}

	public void setEditMode(Boolean editMode) {
		this.editMode = editMode;
	}

	public Boolean getConfirmMode() {
		return confirmMode;
	}

	public void setConfirmMode(Boolean confirmMode) {
		this.confirmMode = confirmMode;
	}

	public ContactListAdapter(Context context, int resource,
			List<Contact> objects) {
		super(context, resource, objects);
		Log.d(LOG, "ContactListAdapter()");

		this.rowView = resource;
		this.items = objects;
		this.mContext = context;
		// The inflater is built from the application context, not the context passed in.
		vInflater = LayoutInflater.from(context.getApplicationContext());

		// Fades from full to half opacity over 500 ms, reversing direction on each repeat, and
		// repeats Peltania.BLINK_REPEAT_AMOUNT times.
		blinkanimation = new AlphaAnimation(1.0f, 0.5f);
		blinkanimation.setDuration(500);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(Peltania.BLINK_REPEAT_AMOUNT);
		blinkanimation.setRepeatMode(Animation.REVERSE);

	}

	// User presses anywhere on the contact bar
	private void fireContactClickEvent(Contact c) {
		// With no listener registered the event is dropped; each fire method below behaves the
		// same way.
		if (onContactClickEventListener != null) {
			onContactClickEventListener.onContactClickEvent(c);
		}
	}

	// user presses the decline request button
	private void fireDeclineEvent(Contact c) {
		if (onDeclineEventListener != null) {
			onDeclineEventListener.onDeclineEvent(c);
		}
	}

	// User presses the accept request button
	private void fireAcceptEvent(Contact c) {
		if (onAcceptEventListener != null) {
			onAcceptEventListener.onAcceptEvent(c);
		}
	}

	// User presses the delete button
	private void fireDeleteEvent(Contact c) {
		if (onDeleteEventListener != null)
			onDeleteEventListener.onDeleteEvent(c);
	}

	// User presses the edit button
	private void fireEditEvent(Contact c) {
		if (onEditEventListener != null)
			onEditEventListener.onEditEvent(c);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d(LOG, "getView()");
		final int viewPosition = position;
		View v = null;

		// A recycled row keeps whatever its previous contact left, so the status text, bars and
		// click listener are all reset below.
		if (convertView == null) {

			v = vInflater.inflate(rowView, null);

		} else {
			v = convertView;
		}

		Contact c = items.get(viewPosition);
		v.setTag(c);

		contactBar = (LinearLayout) v.findViewById(R.id.contact_bar);
		contactName = (TextView) v.findViewById(R.id.contact_name);
		contactName.setText(c.getDisplayName());
		contactName.setTypeface(((Peltania) mContext.getApplicationContext())
				.getAppFont());

		contactStatus = (TextView) v.findViewById(R.id.contact_status);
		contactStatus.setText("");

		editBar = (LinearLayout) v.findViewById(R.id.edit_bar);
		// Highlights the bar while it is pressed and clears it on release or cancel; returning
		// false leaves the event unconsumed, so the click listener set below still fires.
		contactBar.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundColor(Color.rgb(72, 177, 235));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}

				return false;
			}
		});

		Date now = new Date();

		// Pending requests past their expiry are marked as timed out
		if (c.getExpires().getTime() < now.getTime()) {

			// Example: a received pending request whose expiry time is before now becomes
			// PT_RECEIVED_BUDDY_REQUEST_TIMEDOUT and is saved through c.update(), so drawing the
			// row changes the stored contact; other statuses are left alone.
			if ((c.getStatus()
					.equals(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST))
					|| (c.getStatus().equals(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST))) {
				if (c.getStatus().equals(
						ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST)) {
					c.setStatus(ContactStatus.PT_RECEIVED_BUDDY_REQUEST_TIMEDOUT);
				} else {
					c.setStatus(ContactStatus.PT_INITIATED_BUDDY_REQUEST_TIMEDOUT);
				}
				c.update();
			}
		}

		// Outside edit and confirm mode the row shows status text and the unread marker; in either
		// mode the name is plain and the status empty.
		if (!editMode && !confirmMode) {
			if (c.getStatus().equals(
					ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST)) {
			}

			if (c.getStatus().equals(
					ContactStatus.PT_INITIATED_BUDDY_REQUEST_TIMEDOUT)) {

			}

			if (c.getStatus().equals(
					ContactStatus.PT_RECEIVED_BUDDY_REQUEST_TIMEDOUT)) {

			}

			if (c.getStatus().equals(
					ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST)) {

				// Only requests sent from this side that are still pending get a text; every other
				// status keeps the empty string set above.
				contactStatus.setText("Pending");
			}

			if (c.getHasNewUnreadMessage()) {
				// A trailing bullet marks a contact with an unread message.
				contactName.setText(c.getDisplayName() + "•");
			}

		}

		editBar.setVisibility(editMode ? View.VISIBLE : View.GONE);

		if (editMode) {
			// The edit and delete buttons are looked up and bound only in edit mode; each is
			// tagged with this row's contact, so the shared listener knows which contact was
			// pressed.
			btnEditContact = (Button) v.findViewById(R.id.btnEditContact);
			btnEditContact.setOnClickListener(btnEditContactOnClick);
			btnEditContact.setTag(c);

			btnDeleteContact = (Button) v.findViewById(R.id.btnDeleteContact);
			btnDeleteContact.setOnClickListener(btnDeleteContactOnClick);
			btnDeleteContact.setTag(c);

		}

		confirmBar = (LinearLayout) v.findViewById(R.id.confirm_bar);
		if (confirmMode) {
			// In confirm mode the row shows its accept and decline buttons; the tag tells the
			// handler which contact was pressed.
			confirmBar.setVisibility(View.VISIBLE);
			btnAcceptContact = (Button) v.findViewById(R.id.btnAcceptContact);
			btnAcceptContact.setOnClickListener(btnAcceptContactOnClick);
			btnAcceptContact.setTag(c);

			btnDeclineContact = (Button) v.findViewById(R.id.btnDeclineContact);
			btnDeclineContact.setOnClickListener(btnDeclineContactOnClick);
			btnDeclineContact.setTag(c);
		} else {
			confirmBar.setVisibility(View.GONE);

		}

		// Only accepted contacts can be opened
		contactBar.setOnClickListener(null);
		contactBar.setTag(c);
		// A recycled row may still carry the listener from an earlier accepted contact, hence the
		// clearing above; only these two statuses attach it again, so presses on other rows only
		// change the highlight.
		if (c.getStatus().equals(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST)
				|| c.getStatus().equals(
						ContactStatus.PT_CONTACT_ACCEPTED_REQUEST)) {
			contactBar.setOnClickListener(contactBarOnClick);
		}

		return v;
	}

	// User presses anywhere on the contact bar
	private OnClickListener contactBarOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag set in getView supplies the contact, and the cast relies on it being a
			// Contact.
			fireContactClickEvent((Contact) view.getTag());
		}
	};

	// User presses the decline button
	private OnClickListener btnDeclineContactOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			fireDeclineEvent((Contact) view.getTag());
		}
	};

	// User presses the accept button
	private OnClickListener btnAcceptContactOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			fireAcceptEvent((Contact) view.getTag());
		}
	};
	
	// User presses the edit button
	private OnClickListener btnEditContactOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			fireEditEvent((Contact) view.getTag());
		}
	};

	// User presses the delete button
	private OnClickListener btnDeleteContactOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			fireDeleteEvent((Contact) view.getTag());

		}
	};

	public OnContactClickEventListener getOnContactClickEventListener() {
		return onContactClickEventListener;
	}

	/**
	 * Each setter keeps one listener per event, so a second call replaces the earlier one.
	 */
	public void setOnContactClickEventListener(
			OnContactClickEventListener onContactClickEventListener) {
		this.onContactClickEventListener = onContactClickEventListener;
	}

	public OnAcceptEventListener getOnAcceptEventListener() {
		return onAcceptEventListener;
	}

	public void setOnAcceptEventListener(
			OnAcceptEventListener onAcceptEventListener) {
		this.onAcceptEventListener = onAcceptEventListener;
	}

	public OnDeclineEventListener getOnDeclineEventListener() {
		return onDeclineEventListener;
	}

	public void setOnDeclineEventListener(
			OnDeclineEventListener onDeclineEventListener) {
		this.onDeclineEventListener = onDeclineEventListener;
	}

	public OnDeleteEventListener getOnDeleteEventListener() {
		return onDeleteEventListener;
	}

	public void setOnDeleteEventListener(
			OnDeleteEventListener onDeleteEventListener) {
		this.onDeleteEventListener = onDeleteEventListener;
	}

	public OnEditEventListener getOnEditEventListener() {
		return onEditEventListener;
	}

	public void setOnEditEventListener(OnEditEventListener onEditEventListener) {
		this.onEditEventListener = onEditEventListener;
	}

	public OnLockUnlockEventListener getOnLockUnlockEventListener() {
		return onLockUnlockEventListener;
	}

	public void setOnLockUnlockEventListener(
			OnLockUnlockEventListener onLockUnlockEventListener) {
		this.onLockUnlockEventListener = onLockUnlockEventListener;
	}

	/**
	 * Each interface declares one callback that takes a row's Contact.
	 */
	public interface OnContactClickEventListener {
		public void onContactClickEvent(Contact contact);
	}

	public interface OnDeclineEventListener {
		public void onDeclineEvent(Contact contact);
	}

	public interface OnAcceptEventListener {
		public void onAcceptEvent(Contact contact);
	}

	public interface OnDeleteEventListener {
		public void onDeleteEvent(Contact contact);
	}

	public interface OnEditEventListener {
		public void onEditEvent(Contact contact);
	}

	public interface OnLockUnlockEventListener {
		public void onLockUnlockEvent(Contact contact);
	}

}
