/*
 * Binds picture messages to rows that hold an incoming and an outgoing half, and shows only the
 * half that matches the sender. Each bind turns the message's expiry time and the current UTC time
 * into a short countdown label. Outgoing rows prefix that label with a read, delivered or sent
 * state. Incoming unread rows send a read receipt, mark the message read and save it. Both halves
 * show a fixed placeholder image; tapping it JPEG-encodes the message bitmap and opens
 * FullScreenView with the bytes.
 */
package com.peltania.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.FullScreenView;
import com.peltania.app.model.ChatMessage;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.List;

/**
 * Adapter class used to manage the display of messages (image) between two
 * users of the application.
 * 
 */
public class SingleConversationPicAdapter extends ArrayAdapter<ChatMessage> {

	private static final String LOG = "SingleConverPicAdapt";

	private int rowView = 0;
	private List<ChatMessage> items;
	private LayoutInflater vInflater;
	/**
	 * These view fields are reassigned on every getView call, so they only point into the row
	 * bound last.
	 */
	private LinearLayout chatInLayout;
	private LinearLayout chatOutLayout;
	private LinearLayout chatOutImgLayout;
	private ImageView imageIn;
	private ImageView imageOut;
	private LinearLayout chatImageContainer;
	private ImageView chatImage;
	private ImageView chatStatusIcon;
	private TextView viewChatInTime;
	private TextView viewChatOutTime;
	private AlphaAnimation blinkanimation;
	Context ctxt;

	public SingleConversationPicAdapter(Context context, int resource, List<ChatMessage> objects) {
		super(context, resource, objects);
		this.rowView = resource;
		this.items = objects;
		this.vInflater = LayoutInflater.from(context.getApplicationContext());
		this.ctxt = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d(LOG, "getView()");

		View v;
		if (convertView == null) {
			v = this.vInflater.inflate(rowView, null);
		} else {
			v = convertView;
		}

		final ChatMessage c = items.get(position);

		v.setTag(c);

		chatInLayout = (LinearLayout) v.findViewById(R.id.chat_in_layout);
		chatOutLayout = (LinearLayout) v.findViewById(R.id.chat_out_layout);
		// The status icon, time and outgoing image are looked up inside chatOutLayout, and the
		// incoming views inside chatInLayout, so the row layout must nest them there.
		chatStatusIcon = (ImageView) chatOutLayout.findViewById(R.id.chat_status_icon);
		chatOutImgLayout = (LinearLayout) chatOutLayout.findViewById(R.id.chat_out_img_layout);
		imageIn = (ImageView) chatInLayout.findViewById(R.id.chat_in_image);
		viewChatInTime = (TextView) chatInLayout.findViewById(R.id.view_chat_in_time);
		imageOut = (ImageView) chatOutImgLayout.findViewById(R.id.chat_out_image);
		viewChatOutTime = (TextView) chatOutLayout.findViewById(R.id.view_chat_out_time);


		Long lnNow;
		try {
			// Falls back to the device clock, also in milliseconds since the epoch, when the UTC
			// lookup throws ParseException.
			lnNow = Peltania.getLongCurrentUTCTime();
		} catch (ParseException e) {
			lnNow = System.currentTimeMillis();
			e.printStackTrace();
		}
		// Milliseconds left before the message expires; zero or less counts as expired.
		long expireIn = c.getExpires() - lnNow;

		//expire after read is a message meant to be deleted once is read,
		//therefore it has an expire time ONLY after reading by the receiver
		if (c.getExpAftRead() == 1 && c.getRead() == false) {
			// An unread expire-after-read message shows its whole TTL instead. The minus one stops
			// an exact unit from rounding up: a TTL of 3600000 gives 3599999, so hoursLeft is 0
			// and minutesLeft is 59, shown as 60 m rather than 2 h.
			expireIn = c.getTTL() - 1;
		}

		// Integer division truncates and Math.round on a long changes nothing, so the added one
		// rounds up: 5400000 ms gives hoursLeft 1 and the label 2 h, 90 s gives 2 m, 45 s gives 1
		// m and 10 s gives :30.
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

		if (expired) {
			expireText = ":" + "00";
		}

		// Dwr value 2 overrides both the label and the expired flag.
		if (c.getDwr() == 2) {
			expireText = ":" + "15";
			expired = false;
		}

		if (c.getPicture() != null) {
			DisplayMetrics displaymetrics = ctxt.getResources().getDisplayMetrics();

			// The longer side of the picture is scaled to 40% of the screen width and the aspect
			// ratio is kept: on a 1080 px screen factor is 432, and a 2000 by 1000 bitmap gets
			// factorWH 0.216 and becomes 432 by 216.
			int factor = (int) Math.round(displaymetrics.widthPixels * 0.4);

			Bitmap pictureIn = c.getPicture();
			int width = pictureIn.getWidth();
			int height = pictureIn.getHeight();

			int newWidth;
			int newHeight;
			double factorWH;

			if (width > height) {
				factorWH = factor / (double) width;
			} else {
				factorWH = factor / (double) height;
			}

			newWidth = (int) Math.round(pictureIn.getWidth() * factorWH);
			newHeight = (int) Math.round(pictureIn.getHeight() * factorWH);
			Bitmap scaledPic = Bitmap.createScaledBitmap(pictureIn, newWidth, newHeight, false);
		}


		/* ----------------------- OUT MESSAGES ----------------------- */

		if (c.getFromJID().equals(Peltania.getInstance().getJID())) {
			// Reached for messages whose sender JID equals the local user's; the row shows the
			// bundled pt_pic drawable, not the message bitmap.
			Bitmap bm = BitmapFactory.decodeResource(Peltania
					.getContext().getResources(), R.drawable.pt_pic);
			imageOut.setImageBitmap(bm);
			imageOut.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {

						Intent i = new Intent(ctxt, FullScreenView.class);
						Bitmap bitmap = c.getPicture();
						Peltania.currentFullScreenPictureId = c.getPictureId(); 
						ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
						// Needed for startActivity to work when ctxt is not an Activity.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("BIG_PIC", byteArrayOS.toByteArray());
						Peltania.goingToCamera = true;
						ctxt.startActivity(i);
				}});
			chatOutLayout.setVisibility(View.VISIBLE);
			// A recycled row may still show another message's status icon.
			chatStatusIcon.setImageDrawable(null);
			// Checks run in the order read, delivered, sent. Only an unread, undelivered message
			// that has expired, with Dwr 0 and expire-after-read 0, reaches the expired icon and
			// the text "deleted before read".
			if (c.getRead()) {
				expireText = "read " + "  " + expireText;
				viewChatOutTime.setText(expireText);
			} else if (c.getReceived()) {
				expireText = "delivered " + "  " + expireText;
				viewChatOutTime.setText(expireText);
				// Dwr value 1 replaces the whole label, state and countdown included.
				if (c.getDwr() == 1) {
					viewChatOutTime.setText("Dwr");
				}
			} else if ((c.getRead() && c.getReceived()) || !expired
					|| c.getDwr() != 0 || c.getExpAftRead() != 0) {
				expireText = "sent " + "  " + expireText;
				chatStatusIcon.setImageResource(R.drawable.icon_sent);
				viewChatOutTime.setText(expireText);
				if (c.getDwr() == 1) {
					viewChatOutTime.setText("Dwr");
				}
			} else {
				chatStatusIcon.setImageResource(R.drawable.icon_expired);
				expireText = "deleted before read";
				viewChatOutTime.setText(expireText);
			}
			chatInLayout.setVisibility(View.GONE);

			/* ----------------------- IN MESSAGES ----------------------- */

		} else { 
			Bitmap bm = BitmapFactory.decodeResource(Peltania
					.getContext().getResources(), R.drawable.pt_pic);
			imageIn.setImageBitmap(bm);
			imageIn.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					Intent i = new Intent(ctxt, FullScreenView.class);
					Bitmap bitmap = c.getPicture();
					Peltania.currentFullScreenPictureId = c.getPictureId(); 
					ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("BIG_PIC", byteArrayOS.toByteArray());
					Peltania.goingToCamera =true;
					ctxt.startActivity(i);
			}});
			viewChatInTime.setText(expireText);
			chatInLayout.setVisibility(View.VISIBLE);
			chatOutLayout.setVisibility(View.GONE);
			// The receipt goes out when the row is bound, so scrolling an unread incoming picture
			// into view marks it read. Exceptions are swallowed; if sending throws, read stays
			// false and the next bind tries again.
			if (!c.getRead()) {
				try {
					Peltania.getInstance().getService()
							.sendReadMessage(c.getFromJID(), c.getMessageId());
					c.setRead(true);
					if (c.getExpAftRead() == 1) {
						// Here expireIn still holds TTL minus one from the unread case above, so
						// the countdown starts now.
						c.setExpires(lnNow + expireIn); // TTL
					}
					c.update();
				} catch (Exception e) {
				}
			}
		}
		// Runs after the read receipt, so an incoming message without a picture is still marked
		// read even though its row is hidden.
		if (c.getPicture() == null) {
			chatInLayout.setVisibility(View.GONE);
			chatOutLayout.setVisibility(View.GONE);
		}

		return v;
	}
	
	

}
