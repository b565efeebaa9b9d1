/*
 * Binds a list of Contact objects to list rows, inflating the row layout given to the constructor
 * or reusing a recycled row. Each bind stores the row's Contact as the row tag. One shared click
 * listener reads that tag back and passes the contact to the registered
 * OnContactClickEventListener, if one is set. The contact bar gets a touch listener that colours
 * it while pressed, and contacts with a new unread message get a bullet after their name.
 */
package com.peltania.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.Contact;

import java.util.List;

/**
 * Suppresses lint's warnings, for the whole class, about calls to APIs newer than the minimum SDK
 * level.
 */
@SuppressLint("NewApi")
public class ConversationListAdapter extends ArrayAdapter<Contact> {
	
	private static final String LOG = "ConversationListAdapter";

	private int rowView = 0;
	private List<Contact> items;
	private Context mContext = null;
	private LayoutInflater vInflater;
	/**
	 * Overwritten on each getView call, so this field and conversationBar only refer to the row
	 * bound last.
	 */
	private TextView contactName;
	private LinearLayout conversationBar;
	private AlphaAnimation blinkanimation;

	public ConversationListAdapter(Context context, int resource, List<Contact> objects) {
		super(context, resource, objects);
		this.mContext = context;
		this.rowView = resource;
		this.items = objects;
		this.vInflater = LayoutInflater.from(context.getApplicationContext());
		// Fades from full to half opacity over 500 ms and plays backwards on each repeat,
		// repeating Peltania.BLINK_REPEAT_AMOUNT times.
		blinkanimation = new AlphaAnimation(1, 0.5f);
		blinkanimation.setDuration(500);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(Peltania.BLINK_REPEAT_AMOUNT);
		blinkanimation.setRepeatMode(Animation.REVERSE);
	}

	/* ---------------------- LISTENERS ---------------------- */

	private OnContactClickEventListener onContactClickEventListener;

	private void fireContactClickEvent(Contact c) {
		// With no listener set, clicks are dropped silently.
		if (this.onContactClickEventListener != null) {
			this.onContactClickEventListener.onContactClickEvent(c);
		}
	}

	public interface OnContactClickEventListener {
		public void onContactClickEvent(Contact c);
	}

	public OnContactClickEventListener getOnContactClickEventListener() {
		return onContactClickEventListener;
	}

	public void setOnContactClickEventListener(OnContactClickEventListener onContactClickEventListener) {
		this.onContactClickEventListener = onContactClickEventListener;
	}

	/* ---- ON CLICK ------------------------------------------ */

	private View.OnClickListener contactOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is rewritten on every bind, so a recycled row reports the contact it
			// currently shows.
			fireContactClickEvent((Contact) v.getTag());
		}
	};

	/* ---------------------- VIEW ---------------------- */

	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d(LOG, "getView()");

		View v;
		if (convertView == null) {
			v = this.vInflater.inflate(rowView, null);
		} else {
			v = convertView;
		}

		// Positions index straight into the list handed to the constructor.
		Contact c = items.get(position);

		v.setTag(c);

		v.setOnClickListener(contactOnClick);
		contactName = (TextView) v.findViewById(R.id.contact_name);
		contactName.setText(c.getDisplayName());
		// The cast requires the application context to be a Peltania instance.
		contactName.setTypeface(((Peltania) this.mContext.getApplicationContext()).getAppFont());
		
		conversationBar =  (LinearLayout) v.findViewById(R.id.contact_bar);
		
		// A new listener replaces the old one on every bind. ACTION_DOWN sets the colour; ACTION_UP
		// and ACTION_CANCEL (a scroll) clear it.
		conversationBar.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {

		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            // PRESSED
		            v.setBackgroundColor(Color.rgb(72, 177, 235));
		        } else if (event.getAction() == MotionEvent.ACTION_UP
		        		|| event.getAction() == MotionEvent.ACTION_CANCEL) {
		            // RELEASED
		        	v.setBackgroundColor(Color.TRANSPARENT);
		        }
		        // Returning false lets the bar's own click and touch handling still receive the
		        // event after the colour change.
		        return false; // NOT CONSUMED
		    }
		});

		/* ----------------------- MARK IF NEW UNREAD MESSAGE ----------------------- */

		if (c.getHasNewUnreadMessage()) {
			// The text was reset to the plain name earlier in this same bind, so the bullet is
			// never carried over to a recycled row.
			contactName.setText(c.getDisplayName() + "\u2022");
		}

		return v;
	}
}
