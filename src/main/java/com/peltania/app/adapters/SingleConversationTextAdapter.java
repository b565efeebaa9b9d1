/*
 * Binds text messages to rows with an incoming and an outgoing half, showing the half that matches
 * the sender and capping both message views at two thirds of the display width. The expiry
 * countdown and the read, delivered or sent label are built as for picture rows. An outgoing
 * message that expired unread gets the expired icon and yellow text, which each bind resets first.
 * Binding an unread incoming message sends a read receipt and saves the message as read. Rows with
 * empty or null text are hidden.
 */
package com.peltania.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.ChatMessage;

import java.text.ParseException;
import java.util.List;

/**
 * Adapter class used to manage the display of messages (text) between two
 * users of the application.
 * 
 */
public class SingleConversationTextAdapter extends ArrayAdapter<ChatMessage> {

	private static final String LOG = "SingleConverAdapter";

	private int rowView = 0;
	private List<ChatMessage> items;
	private LayoutInflater vInflater;
	private TextView messageIn;
	private TextView messageOut;
	private TextView viewChatInTime;
	private TextView viewChatOutTime;
	private LinearLayout chatInLayout;
	private LinearLayout chatOutLayout;
	private ImageView chatStatusIcon;
	private AlphaAnimation blinkanimation;
	private LinearLayout chatOutTextLayout;
	private Context ctxt;
	private float dpWidth;


	public SingleConversationTextAdapter(Context context, int resource, List<ChatMessage> objects) {
		super(context, resource, objects);
		this.rowView = resource;
		this.items = objects;
		this.vInflater = LayoutInflater.from(context.getApplicationContext());
		// Fades to half opacity over 500 ms, then plays back once in reverse.
		blinkanimation = new AlphaAnimation(1, 0.5f);
		blinkanimation.setDuration(500);
		blinkanimation.setInterpolator(new LinearInterpolator());
		blinkanimation.setRepeatCount(1);
		blinkanimation.setRepeatMode(Animation.REVERSE);	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d(LOG, "getView()");

		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// The integer arithmetic runs before the float conversion, and the value is in pixels, as
		// setMaxWidth expects: a display 1080 px wide gives 720.
		float dpWidth = metrics.widthPixels * 2 / 3;
		int textViewWidth = (int)dpWidth;
		

		View v;
		if (convertView == null) {
			v = this.vInflater.inflate(rowView, null);
		} else {
			v = convertView;
		}

		ChatMessage c = items.get(position);
		Log.d(LOG, "getView() --> c.getMessageId() --> " + c.getMessageId());

		v.setTag(c);
		

		chatInLayout = (LinearLayout) v.findViewById(R.id.chat_in_layout);
		chatOutLayout = (LinearLayout) v.findViewById(R.id.chat_out_layout);
		chatStatusIcon = (ImageView) chatOutLayout.findViewById(R.id.chat_status_icon);
		// findViewById checks the view it is called on first, so searching chatOutLayout for its
		// own id returns chatOutLayout itself.
		chatOutTextLayout = (LinearLayout) chatOutLayout.findViewById(R.id.chat_out_layout);
		messageIn = (TextView) chatInLayout.findViewById(R.id.view_chat_in);
		messageIn.setMaxWidth(textViewWidth);
		viewChatInTime = (TextView) chatInLayout.findViewById(R.id.view_chat_in_time);
		messageOut = (TextView) chatOutTextLayout.findViewById(R.id.view_chat_out);
		messageOut.setMaxWidth(textViewWidth);
		viewChatOutTime = (TextView) chatOutTextLayout.findViewById(R.id.view_chat_out_time);


		Long lnNow;
		try {
			lnNow = Peltania.getLongCurrentUTCTime();
		} catch (ParseException e) {
			lnNow = System.currentTimeMillis();
			e.printStackTrace();
		}
		long expireIn = c.getExpires() - lnNow;

		//expire after read is a message meant to be deleted once is read,
		//therefore it has an expire time ONLY after reading by the receiver
		if (c.getExpAftRead() == 1 && c.getRead() == false) {
			// Same rule as for picture rows: an unread expire-after-read message shows its full
			// TTL, less one, so a one-minute TTL of 60000 ms shows 1 m rather than 2 m.
			expireIn = c.getTTL() - 1;
		}

		long hoursLeft = expireIn / (60 * 60 * 1000);
		long minutesLeft = expireIn / (60 * 1000);
		long secondsLeft = expireIn / (1000);
		Boolean expired = expireIn <= 0;
		String expireText;
		if (hoursLeft >= 1) {
			expireText = Long.toString(Math.round(hoursLeft) + 1) + " h";
		} else if (minutesLeft >= 1) {
			expireText = Long.toString(Math.round(minutesLeft) + 1) + " m";
		} else if (secondsLeft >= 30) {
			expireText = "1" + " m";
		} else {
			expireText = ":" + "30";
		}

		// A message at or past its expiry shows :00, unless the Dwr 2 case below overrides it.
		if (expired) {
			expireText = ":" + "00";
		}
		
		if (c.getDwr() == 2) {
			expireText = ":" + "15";
			expired = false;
		}

		/* ----------------------- OUT MESSAGES ----------------------- */

		if (c.getFromJID().equals(Peltania.getInstance().getJID())) {
			messageOut.setText(c.getTextMessage());
			// A recycled row may have shown an expired message: clear its icon and yellow text.
			chatStatusIcon.setImageDrawable(null);
			// Copies the time label's colours back, undoing the yellow set for expired messages.
			messageOut.setTextColor(viewChatOutTime.getTextColors());
			chatOutLayout.setVisibility(View.VISIBLE);
			if (c.getRead()) {
				expireText = "read " + "  " + expireText;
				viewChatOutTime.setText(expireText);
			} else if (c.getReceived()) {
				expireText = "delivered " + "  " + expireText;
				viewChatOutTime.setText(expireText);
				if (c.getDwr() == 1) {
					viewChatOutTime.setText("Dwr");
				}
			} else if ((c.getRead() && c.getReceived()) || (!expired || c.getDwr() != 0 || c.getExpAftRead() != 0)) {
				expireText = "sent " + "  " + expireText;
				viewChatOutTime.setText(expireText);
				if (c.getDwr() == 1) {
					viewChatOutTime.setText("Dwr");
				}
			} else {
				chatStatusIcon.setImageResource(R.drawable.icon_expired);
				messageOut.setTextColor(Color.YELLOW);
				expireText = "deleted before read";
				viewChatOutTime.setText(expireText);
			}
			chatInLayout.setVisibility(View.GONE);

			/* ----------------------- IN MESSAGES ----------------------- */

		} else { 
			Log.d(LOG, "getView() Receiver side --> Text Message");
			messageIn.setText(c.getTextMessage());
			viewChatInTime.setText(expireText);
			chatInLayout.setVisibility(View.VISIBLE);
			chatOutLayout.setVisibility(View.GONE);
			chatOutTextLayout.setVisibility(View.GONE);
			Log.d(LOG, "getView() Receiver side --> Read status"  + c.getRead());
			if (!c.getRead()) {
				Log.d(LOG, "getView() Receiver side Inside if");
				try {
					// Sent on bind, so showing an unread incoming message marks it read. If
					// sending throws, the exception is swallowed and the next bind retries.
					Peltania.getInstance().getService().sendReadMessage(c.getFromJID(), c.getMessageId());
					c.setRead(true);
					if (c.getExpAftRead() == 1) {
						// expireIn still holds TTL minus one here, so the expiry counts from now.
						c.setExpires(lnNow + expireIn); // TTL
					}  c.update();
				} catch (Exception e) {
				}
			}
		}
		// The null test must come first because the later calls would throw on null; the equals
		// and isEmpty tests both match the empty string.
		if (c.getTextMessage() == null || c.getTextMessage().equals("") || c.getTextMessage().isEmpty()) {
			chatInLayout.setVisibility(View.GONE);
			chatOutLayout.setVisibility(View.GONE);
			chatOutTextLayout.setVisibility(View.GONE);
		}
		return v;
	}

}
