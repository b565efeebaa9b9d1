/*
 * Runs the screen for one chat with a single contact: a text tab and a pictures tab show the same
 * message list, and a second flipper layer previews a chosen photo. onResume resolves the contact
 * from Peltania.currentContact or the CONVERSATIONWITH intent extra. displayConversationWith then
 * rebinds the views, reloads that contact's messages and gives both lists fresh adapters, which
 * onPause detaches again. A text message is stored locally, sent as a chat packet whose custom
 * extension carries its id, signed TTL and send time, and followed by a push notification; a
 * picture follows the same path after it is picked or shot, downsampled, rotated and uploaded.
 * Static fields hold the active flag, the chosen tab, the camera file Uri and the last shown
 * contact, so other classes and later instances can read them.
 */
package com.peltania.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.adapters.SingleConversationPicAdapter;
import com.peltania.app.adapters.SingleConversationTextAdapter;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.Contact;
import com.peltania.app.model.Conversation;
import com.peltania.app.model.PTCustomMessageExtension;
import com.peltania.app.model.PTFactoryMessage;
import com.peltania.utils.OnSwipeTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SingleConversation extends PeltaNiaBaseActivity {
    private static final String LOG = "SingleConversation";

    /**
     * Set true in onStart and onResume and false in onPause and onStop, so getActive reports
     * whether this screen is in front. It is static so other classes can ask without an instance.
     */
    private static boolean active = false;
    /**
     * Records the tab last chosen: false means the text list (flipper child 0), true means
     * pictures (child 1). It is static, so onResume in a new instance restores the same tab.
     */
    private static boolean isShowingPicture = false;

    /**
     * Id of the notification that is cancelled each time this screen resumes.
     */
    public static final int NOTIFICATION_ID = 121212;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static int GALLERY_PICTURE = 2000;
    private static int CAMERA_REQUEST = 2001;

    private Intent pictureActionIntent;
    /**
     * File Uri the camera app writes to. It is static, so it stays set if this activity instance
     * is recreated while the camera is in front, as long as the process lives. onActivityResult
     * reads the image and its EXIF data from it and then deletes the file.
     */
    private static Uri imageUri;

    private Button btnSendPic;
    private Button btnCancelSendPic;
    private Button btnTextTab;
    private Button btnPicTab;
    private Button btnClear;
    private Button btnSendMessage;

    private ImageButton btnSendPicture;

    private EditText editSendMessage;

    private Contact currentConversation;
    /**
     * Last contact shown here. It is static so getThisConversation can hand it to other classes,
     * and displayCurrentConversation falls back to it when currentConversation is null.
     */
    private static Contact thisConversation;
    private ArrayList<ChatMessage> chatMessages;
    private Intent intent;
    private ViewFlipper viewFlipperRoot;
    private ViewFlipper viewFlipper;
    private ImageView viewPreviewImage;

    private ListView convoTextListView;
    private ListView convoPicListView;

    private SingleConversationTextAdapter convoTextAdapter;
    private SingleConversationPicAdapter convoPicAdapter;

    private TextView textHeader;

    private ProgressDialog progress;

    /**
     * Both JIDs are set by displayConversationWith. sendMessage uses them as they were left by the
     * last display, while uploadPhotoAndSendMessage refreshes them itself.
     */
    private String toJID;
    private String fromJID;
    /**
     * Picture waiting to be sent. onActivityResult sets it after decoding, scaling and rotation,
     * previewImage shows it, and uploadPhotoAndSendMessage clears it once it has been stored and
     * uploaded.
     */
    private Bitmap bitmap;

    /**
     * Any message posted here clears the preview, dismisses the progress dialog and goes back to
     * the conversation layer. The message contents are not read.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            viewPreviewImage.setImageBitmap(null);
            progress.dismiss();

            returnToPicView();
        }
    };

    private View.OnClickListener btnCancelSendPicOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            returnToPicView();
        }
    };

    /**
     * Sends the previewed gallery picture. The early return happens only when the last status is
     * not connected while the device still reports a network. When no network is reported, the
     * call goes ahead and haveInternet inside uploadPhotoAndSendMessage decides whether anything
     * is sent.
     */
    private View.OnClickListener btnSendPicOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {

            if (!(Peltania.lastStatusCode == Peltania.COMM_STATUS_CONNECTED)) {
                if (Peltania.getInstance().isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(),
                            "No Internet Serivce.  Please wait a moment and try again, or switch to Wifi.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            uploadPhotoAndSendMessage();
        }
    };

    private View.OnClickListener sendMessageOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {

            if (!(Peltania.lastStatusCode == Peltania.COMM_STATUS_CONNECTED)) {
                if (Peltania.getInstance().isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(),
                            "No Internet Serivce.  Please wait a moment and try again, or switch to Wifi.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Empty text is ignored. Text made only of spaces or newlines is not empty, so it is
            // sent as it stands.
            if (!editSendMessage.getText().toString().isEmpty()) {
                sendMessage();
            }
        }
    };

    /**
     * Only opens the source chooser. The chosen picture is handled later in onActivityResult.
     */
    private View.OnClickListener sendPictureOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            sendPictureMessage();
        }

    };

    /**
     * The contact is handed to Conversation.clear. The lists on screen are not rebuilt by this
     * handler.
     */
    private View.OnClickListener btnClearOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            if (currentConversation != null) {
                Conversation.clear(currentConversation);
            }
        }
    };

    /**
     * Highlights the text tab, removes any new-message bullet from its label and shows flipper
     * child 0. onResume repeats this styling for a restored tab, so a change to the look must be
     * made there as well.
     */
    private View.OnClickListener btnTextTabOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            btnTextTab.setBackgroundResource(R.drawable.button_white_ios);
            btnTextTab.setTextColor(getResources().getColor(R.color.peltania_blue));
            btnPicTab.setBackgroundResource(R.drawable.button_blue_ios);
            btnPicTab.setTextColor(getResources().getColor(R.color.white));
            btnTextTab.setText("text");
            viewFlipper.setDisplayedChild(0);
            isShowingPicture = false;
        }
    };

    /**
     * Mirrors the text tab handler for child 1. It also hides the soft keyboard, because the
     * message box is not used on the pictures list.
     */
    private View.OnClickListener btnPicTabOnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            btnTextTab.setBackgroundResource(R.drawable.button_blue_ios);
            btnTextTab.setTextColor(getResources().getColor(R.color.white));
            btnPicTab.setBackgroundResource(R.drawable.button_white_ios);
            btnPicTab.setTextColor(getResources().getColor(R.color.peltania_blue));
            btnPicTab.setText("pics");
            viewFlipper.setDisplayedChild(1);
            isShowingPicture = true;

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editSendMessage.getWindowToken(), 0);
        }
    };


    /**
     * Back always returns to the conversations list: this screen finishes and the list activity is
     * started.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        startConvosActivity();
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG, "onCreate()");
        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.convo_single_tabs);
        TextView textStatusBar=(TextView)findViewById(R.id.textStatusBar);
        textStatusBar.setText(Peltania.lastStatus);
        // The contact is resolved only in onResume, so nothing set up here depends on it.
        currentConversation = null;

        this.editSendMessage = (EditText) findViewById(R.id.editSendMessage);
        editSendMessage.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editSendMessage.setSingleLine(false);

        final ListView lv = (ListView) findViewById(R.id.conversation_text_list_view);
        // Swiping right on either list acts like pressing the conversations button, and the other
        // directions do nothing. onTouch passes each event to the listener's gesture detector and
        // returns its result.
        lv.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
            }

            public void onSwipeRight() {
                final ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
                btnConvos.performClick();
            }

            public void onSwipeLeft() {
            }

            public void onSwipeBottom() {
            }

            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        final ListView lv2 = (ListView) findViewById(R.id.conversation_pic_list_view);
        lv2.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeTop() {
            }

            public void onSwipeRight() {
                final ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
                btnConvos.performClick();
            }

            public void onSwipeLeft() {
            }

            public void onSwipeBottom() {
            }

            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        textHeader = (TextView) findViewById(R.id.text_header);
        textHeader.setTypeface(((Peltania) getApplication()).getAppFont());
        // Touching the title also goes back to the conversations list.
        textHeader.setOnTouchListener(labelClickListener);
    }


    /**
     * Order matters here. Expired messages are purged first, then the views are bound, then the
     * contact is chosen and its messages are loaded, so the lists are built without the purged
     * rows.
     */
    public void onResume() {
        Log.d(LOG, "onResume");

        // Dismisses the incoming-message notification, since the chat screen is now open.
        NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);

        // deleteExpired removes expired messages and returns their ids. If the picture open in the
        // full-screen view is among them, that screen is closed and the stored id is reset to -1.
        deletedPicIds = ChatMessage.deleteExpired();
        if (deletedPicIds.size() > 0){
            boolean isShowingPic = deletedPicIds.contains(Peltania.currentFullScreenPictureId);

            if(isShowingPic){
                Peltania.currentFullScreenPictureId = -1;
                Peltania.goingToCamera = false;
                Peltania.fullScreenActivity.finish();
            }
        }

        super.onResume();
        bindControls();

        // -1 marks that no full-screen picture is open from this screen.
        Peltania.currentFullScreenPictureId = -1;

        Bundle bundle = this.getIntent().getExtras();

        // Peltania.currentContact wins over the intent extra, and Peltania.currentContact is the
        // fallback when both are absent.
        currentConversation = getCurrentConversation();

        if (currentConversation == null) {
            currentConversation = Peltania.currentContact;
        }

        if (currentConversation != null) {
            displayConversationWith(currentConversation);
        }

        // Stored statically even when null, so getThisConversation reflects what this resume
        // resolved.
        thisConversation = currentConversation;

        // Restores the tab chosen before leaving. Each branch applies the same styling as the
        // matching tab click handler.
        if (isShowingPicture) {
            viewFlipper.setDisplayedChild(1);
            btnTextTab.setBackgroundResource(R.drawable.button_blue_ios);
            btnTextTab.setTextColor(getResources().getColor(R.color.white));
            btnPicTab.setBackgroundResource(R.drawable.button_white_ios);
            btnPicTab.setTextColor(getResources().getColor(R.color.peltania_blue));
            btnPicTab.setText("pics");
        } else {
            btnTextTab.setBackgroundResource(R.drawable.button_white_ios);
            btnTextTab.setTextColor(getResources().getColor(R.color.peltania_blue));
            btnPicTab.setBackgroundResource(R.drawable.button_blue_ios);
            btnPicTab.setTextColor(getResources().getColor(R.color.white));
            btnTextTab.setText("text");
            viewFlipper.setDisplayedChild(0);
        }

        // When the screen is opened from a message notification, the contact with the CONTACT_JID
        // extra becomes current and the unread bullets are applied. If no contact has that JID,
        // Peltania.currentContact is kept.
        if (bundle.getBoolean("BUN_INCOMMING_MESSAGE_FROM_NOTIFICATION"))
        {
            final Contact contact = Contact.findByJID(bundle.getString("CONTACT_JID"));
            displayIncomingConversation(contact);
        }

        active = true;
    }

    /**
     * Looks up every view again and reattaches the click listeners. displayConversationWith calls
     * it each time, so the fields always point at views in the current layout. The font is loaded
     * from assets on every call.
     */
    public void bindControls() {
        final Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/helveticaNeueThin.ttf");

        viewFlipperRoot = (ViewFlipper) findViewById(R.id.view_flipper_root);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        textHeader = (TextView) findViewById(R.id.text_header);
        viewPreviewImage = (ImageView) findViewById(R.id.view_preview_image);

        btnSendPic = (Button) findViewById(R.id.btnSendPic);
        btnSendPic.setOnClickListener(btnSendPicOnClickListener);

        btnCancelSendPic = (Button) findViewById(R.id.btnCancelSendPic);
        btnCancelSendPic.setOnClickListener(btnCancelSendPicOnClickListener);

        btnTextTab = (Button) findViewById(R.id.btnTextTab);
        btnTextTab.setOnClickListener(btnTextTabOnClickListener);
        btnTextTab.setTypeface(myTypeface);

        btnPicTab = (Button) findViewById(R.id.btnPicTab);
        btnPicTab.setOnClickListener(btnPicTabOnClickListener);
        btnPicTab.setTypeface(myTypeface);

        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(btnClearOnClickListener);
        btnClear.setTypeface(myTypeface);

        btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
        btnSendMessage.setOnClickListener(sendMessageOnClickListener);

        btnSendPicture = (ImageButton) findViewById(R.id.btnSendPicture);
        btnSendPicture.setOnClickListener(sendPictureOnClickListener);

        editSendMessage = (EditText) findViewById(R.id.editSendMessage);

        convoTextListView = (ListView) findViewById(R.id.conversation_text_list_view);
        convoPicListView = (ListView) findViewById(R.id.conversation_pic_list_view);
    }

    public void onStart() {
        super.onStart();
        active = true;
    }

    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * The adapters are detached here and rebuilt by displayConversationWith on the next resume or
     * activity result.
     */
    public void onPause() {
        super.onPause();

        convoTextListView.setAdapter(null);
        convoPicListView.setAdapter(null);

        active = false;
    }

    /**
     * Builds the outgoing picture message from the bitmap field in a fixed order. It stores the
     * message locally with its expiry flags, uploads the picture to get an image id, sends a chat
     * packet whose extension carries that id, sends a push notification and returns to the
     * conversation layer. Nothing happens when haveInternet returns false.
     */
    private void uploadPhotoAndSendMessage() {
	    Log.d(LOG, "uploadPhotoAndSendMessage()");
        if (haveInternet()) {
            ChatMessage cm = new ChatMessage();

            // A saved conversation is used only when the current one is null. In every other case
            // Peltania.currentContact replaces the current conversation.
            if (currentConversation == null && thisConversation != null) {
                currentConversation = thisConversation;
            } else {
                currentConversation = Peltania.currentContact;
            }

            // Needs a resolved contact at this point. Both JIDs are taken afresh rather than from
            // the last display.
            toJID = currentConversation.getJID();
            fromJID = Peltania.getInstance().getJID();

            cm.setFromJID(fromJID);
            cm.setToJID(toJID);

            Date nowMM;
            try {
                nowMM = Peltania.getDateCurrentUTCTime();
            } catch (ParseException e) {
                nowMM = new Date();
                e.printStackTrace();
            }
            // The message id is the current UTC time in milliseconds. If the UTC lookup throws,
            // the device clock is used instead.
            cm.setMessageId(Long.toString(nowMM.getTime()));
            cm.setTextMessage("");
            cm.setPicture(bitmap);

            //Process Expiration
            int exp = Peltania.getInstance().getIntPref("msg_exp");
            long lngnow;
            try {
                lngnow = Peltania.getLongCurrentUTCTime();
            } catch (ParseException e) {
                lngnow = System.currentTimeMillis();
                e.printStackTrace();
            }

            String cst = Peltania.XMLDateFormat.format(lngnow); //our desired time

            cm.setMessageSendTime(lngnow);
            // The long literal 1000l makes the multiplication long, so a large seconds value
            // cannot overflow int. For example, exp = 60 gives 60000 ms, an expiry one minute
            // after the send time and a logged value of 60 seconds. The delete-when-read setting
            // is further multiplied by MESSAGE_DELETE_AFTER_READ_TIME.
            long expireMS = exp * 1000l;

            if (exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ) {
                expireMS = expireMS * Peltania.MESSAGE_DELETE_AFTER_READ_TIME;
            }

            cm.setExpires( lngnow + expireMS );
            Log.d(LOG, "expiry value " + cm.getExpires());
            Log.d(LOG, "currentTime " + cst);
            long seconds = (cm.getExpires() - lngnow)/1000l;
            Log.d(LOG, "seconds " + seconds);

            //set pic delete ttl flag
            cm.setDwr(exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ ? 1 : 0);

            //set exp-after-read
            boolean expAfterRead = Peltania.getInstance().getBoolPref("exp_after_read");
            cm.setExpAftRead(expAfterRead ? 1 : 0);

            // The returned id is stored as the picture id and sent as the image reference. The
            // packet itself carries no picture data, only this id.
            int imageId = PTAPI.getInstance().uploadPhoto(toJID, cm.getPicture());

            Log.d(LOG, "uploadPhotoAndSendMessage() --> imageId = " + imageId);

            cm.setPictureId(imageId);
            cm.setMessageType(ChatMessage.MessageType.SEND);
            cm.save();


            //-- Posting an XMPP Packet
            bitmap = null;

            org.jivesoftware.smack.packet.Message pm = new org.jivesoftware.smack.packet.Message();
            pm.setFrom(fromJID);
            pm.setTo(toJID);
            PTCustomMessageExtension extMessage = new PTCustomMessageExtension();
            // The packet id is the sender's plain JID, an underscore and the local message id. For
            // example, a message id of 12345 gives the plain JID followed by _12345.
            String msgId = Peltania.getInstance().getPlainJID() + "_" + cm.getMessageId();
            extMessage.setMessageID(msgId);
            pm.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            // The body is a single space, because the picture is identified only through the
            // extension.
            pm.addBody(org.jivesoftware.smack.packet.Message.getDefaultLanguage(), " ");
            extMessage.setImageRefID(Integer.toString(imageId));

            //set pic delete ttl flag
            int msgTTL = Peltania.getInstance().getIntPref("msg_exp");

            // The sign of the TTL carries the expire-after-read flag: a setting of 30 is sent as
            // -30 when the flag is on.
            if (expAfterRead)
                msgTTL = msgTTL * -1;

            extMessage.setMessageTTL(Integer.toString(msgTTL));
            extMessage.setMessageSendTime(Peltania.XMLDateFormat.format(lngnow));
            pm.addExtension(PTFactoryMessage.setElementEntries(extMessage.toHashMap()));

            Log.d(LOG, "uploadPhotoAndSendMessage() --> sendXMPPPacket() ");
            Peltania.getInstance().getService().sendXMPPPacket(pm);

            Log.d(LOG, "uploadPhotoAndSendMessage() --> sendPushNotification() ");
            //-- Sending Push Notification
            PTAPI.getInstance().sendPushNotification(toJID, "You have a new message.");

            // Leaves the preview for the conversation layer and reloads the lists so the new
            // picture appears.
            returnToPicView();

        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(LOG, "***back from camera");
        super.onActivityResult(requestCode, resultCode, data);
        Peltania.getInstance().getService();
        // A recreated screen can get the result before onResume has restored its contact
        if (currentConversation == null) {
            displayConversationWith(getCurrentConversation());
        }
        boolean haveError = false;
        if (requestCode == GALLERY_PICTURE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The content Uri is queried for its file path so the image can be decoded
                    // with size sampling in decodeFile.
                    final Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                    if (cursor != null) {
                        // Only the first row of the cursor is read.
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        // A provider may keep no file path in its data column
                        String fileSrc = idx != -1 ? cursor.getString(idx) : null;
                        cursor.close();
                        if (fileSrc != null) {
                            // reject remote (non-Photos) sources
                            if (fileSrc.startsWith("http")) {
                                Toast.makeText(getApplicationContext(),
                                        "Please select a picture from your Photos only.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                bitmap = decodeFile(fileSrc);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Could Not Load Picture", Toast.LENGTH_SHORT).show();
                            haveError = true;
                        }
                    } else {
                        // Without a cursor, the Uri path is treated as a file path and decoded at
                        // full size, skipping the sampling in decodeFile. scaleImage below still
                        // shrinks the result.
                        final BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(),data.getData().getPath());
                        bitmap = bmpDrawable.getBitmap();
                    }
                    if (bitmap == null) {
                        haveError = true;
                    }
                    if (!haveError) {
                        // Scaled to fit IMAGE_RESIZE_TARGET before the preview, so the upload
                        // later uses the smaller bitmap.
                        bitmap = scaleImage(bitmap);
                        // display the image preview
                        previewImage();
                    } else {
                        Toast.makeText(getApplicationContext(), "Gallery picture error",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // the user cancelled the operation
                    Toast.makeText(getApplicationContext(), "Cancelled",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Cancelled",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The camera wrote to the imageUri chosen in sendPictureMessage, so the result
                // intent is not read.
                final String fileSrc = imageUri.getPath();
                try {
                    bitmap = decodeFile(fileSrc);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    Toast.makeText(getApplicationContext(), "Camera picture error",
                            Toast.LENGTH_SHORT).show();
                } else {
                    bitmap = this.scaleImage(bitmap);
                    try {
                        // EXIF is read from the file itself, so this has to run before the temp
                        // file is deleted below. Rotation is applied after scaling, so it works on
                        // the smaller bitmap.
                        final int exifOrientation = new ExifInterface(imageUri.getPath())
                                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // Other orientation values leave the bitmap as it is.
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            bitmap = rotateImage(bitmap, 90);
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            bitmap = rotateImage(bitmap, 180);
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            bitmap = rotateImage(bitmap, 270);
                        }
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }

                //clean up the temp file
                File filePath = new File(imageUri.getPath());
                if (filePath.exists()) {
                    filePath.delete();
                }
                // Camera pictures skip the preview and are sent immediately.
                if (bitmap != null) {
                    uploadPhotoAndSendMessage();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Cancelled",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error",
                        Toast.LENGTH_SHORT).show();
            }
        }

        Log.d(LOG, "***going back to conversation");
        // Rebuilds the lists for the current contact. displayConversationWith reads c.getJID(), so
        // the contact must be set by this point.
        displayConversationWith(currentConversation);
    }

    /**
     * Marks goingToCamera and asks for a picture source. Photos starts an ACTION_GET_CONTENT pick
     * for any image type. Camera starts the capture app, writing to temp.jpg in the photo
     * directory. Both answers come back to onActivityResult under their request codes.
     */
    private void sendPictureMessage() {

        Peltania.goingToCamera = true;

        final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle("Send Photo");
        myAlertDialog.setMessage("Send your photo from:");

        myAlertDialog.setPositiveButton("Photos", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                pictureActionIntent.setType("image/*");
                pictureActionIntent.putExtra("return-data", true);
                startActivityForResult(pictureActionIntent, GALLERY_PICTURE);
            }
        });

        myAlertDialog.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                File photoDir = getPhotoDirectory();
                File file = new File(photoDir, "temp.jpg");
                // Every capture uses the same file name, so a file left from an earlier capture is
                // overwritten.
                imageUri = Uri.fromFile(file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                Log.d(LOG, "***STARTING CAMERA");
                startActivityForResult(intent, CAMERA_REQUEST);
            }
        });

        myAlertDialog.show();
    }

    /**
     * Returns an app-named folder under the public Pictures directory, creating it when needed. It
     * returns null when external storage is not mounted or the folder cannot be created, and shows
     * a toast in the second case.
     */
    private File getPhotoDirectory()
    {
        File outputDir = null;
        String externalStorageState = Environment.getExternalStorageState();
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            outputDir = new File(file, getString(R.string.app_name));
            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    Toast.makeText(this, "Failed to create directory " + outputDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    outputDir = null;
                }
            }
        }
        return outputDir;
    }

    /**
     * Stores the text with the same expiry and flag rules as pictures and appends it to the text
     * list at once. It then sends the text as a chat packet, pushes a notification and clears the
     * input box last, because the box is read both for storage and for the packet body.
     */
    private void sendMessage() {
        // Marks the last sent message as text, which displayCurrentConversation checks when
        // choosing a tab.
        Peltania.isPictureMessage = false;

        if (haveInternet()) {
            final ChatMessage cm = new ChatMessage();

            Date nowMM;
            try {
                nowMM = Peltania.getDateCurrentUTCTime();
            } catch (ParseException e) {
                nowMM = new Date();
                e.printStackTrace();
            }

            cm.setMessageId(Long.toString(nowMM.getTime()));
            cm.setFromJID(fromJID);
            cm.setToJID(toJID);
            cm.setTextMessage(editSendMessage.getText().toString());

            //Process Expiration
            int exp = Peltania.getInstance().getIntPref("msg_exp");

            long lngnow;
            try {
                lngnow = Peltania.getLongCurrentUTCTime();
            } catch (ParseException e) {
                lngnow = System.currentTimeMillis();
                e.printStackTrace();
            }

            cm.setMessageSendTime(lngnow);
            long expireMS = exp * 1000l;

            if (exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ) {
                expireMS = expireMS * Peltania.MESSAGE_DELETE_AFTER_READ_TIME;
            }

            cm.setExpires( lngnow + expireMS );
            Log.d(LOG, "expiry value " + cm.getExpires());
            Log.d(LOG, "currentTime " + lngnow);
            long seconds = (cm.getExpires() - lngnow)/1000l;
            Log.d(LOG, "seconds " + seconds);

            //set pic delete after read ttl flag
            cm.setDwr(exp == Peltania.TIME_INDICATING_DELETE_WHEN_READ ? 1 : 0);

            //set exp-after-read
            boolean expAfterRead = Peltania.getInstance().getBoolPref("exp_after_read");
            cm.setExpAftRead(expAfterRead ? 1 : 0);

            cm.setMessageType(ChatMessage.MessageType.SEND);
            cm.save();

            // Added to the adapter directly, so the message shows without reloading the lists.
            convoTextAdapter.add(cm);
            convoTextAdapter.notifyDataSetChanged();

            // send the message over the network
            org.jivesoftware.smack.packet.Message pm = new org.jivesoftware.smack.packet.Message();
            pm.setFrom(fromJID);
            pm.setTo(toJID);
            pm.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            pm.addBody(org.jivesoftware.smack.packet.Message.getDefaultLanguage(), editSendMessage.getText().toString());

            // create extension
            String messageID = Peltania.getInstance().getPlainJID() + "_" + cm.getMessageId();

            //set pic delete ttl flag
            int msgTTL = Peltania.getInstance().getIntPref("msg_exp");

            if (expAfterRead)
                msgTTL = msgTTL * -1;

            String mst = Peltania.XMLDateFormat.format(lngnow);
            // Unlike the picture path, the extension is built through its constructor, from the
            // packet id, "0", the signed TTL and the formatted send time.
            PTCustomMessageExtension extMessage = new PTCustomMessageExtension(messageID, "0", Integer.toString(msgTTL), mst);
            pm.addExtension(PTFactoryMessage.setElementEntries(extMessage.toHashMap()));
            Peltania.getInstance().getService().sendXMPPPacket(pm);

            //-- Sending Push Notification
            String plainToJID = toJID.substring(0, toJID.indexOf("@"));
            PTAPI.getInstance().sendPushNotification(plainToJID, "You have a new message.");

            // Cleared only after both the stored message and the packet body have read the text.
            editSendMessage.getText().clear();
        }
    }

    /**
     * Reloads the lists and shows the conversation layer (root child 0) in place of the preview
     * (child 1).
     */
    private void returnToPicView() {
        displayConversationWith(currentConversation);
        viewFlipperRoot.setDisplayedChild(0);
    }

    /**
     * Switches the root flipper to the preview layer and shows the pending bitmap there. The send
     * and cancel buttons on that layer decide what happens next.
     */
    private void previewImage() {
        viewFlipperRoot.setDisplayedChild(1);
        viewPreviewImage.setImageBitmap(bitmap);
    }

    /**
     * A null contact leaves Peltania.currentContact unchanged.
     */
    public void displayIncomingConversation(final Contact contact) {
        if (contact != null) {
            Peltania.currentContact = contact;
        }
        displayIncomingConversation();
    }

    /**
     * Adopts Peltania.currentContact as this screen's contact, both here and statically, when it
     * is set, then refreshes the display.
     */
    public void displayIncomingConversation() {
        if (Peltania.currentContact != null) {
            currentConversation = Peltania.currentContact;
            thisConversation = currentConversation;
        }
        displayCurrentConversation();
    }

    /**
     * When new messages of a kind arrived, a bullet is added to the label of that kind's tab if it
     * is not the one shown. Both flags are cleared either way, so each arrival marks a tab at most
     * once. The pictures tab is forced when a picture message came through GCM or pictures were
     * already chosen, and isGCM is reset so the GCM case applies once.
     */
    public void displayCurrentConversation() {
        if (Peltania.hasNewTextMessage && viewFlipper.getDisplayedChild() == 1) {
            btnTextTab.setText("text" + "\u2022");
        }
        if (Peltania.hasNewPicMessage && viewFlipper.getDisplayedChild() == 0) {
            btnPicTab.setText("pics" + "\u2022");
        }
        Peltania.hasNewTextMessage = false;
        Peltania.hasNewPicMessage = false;

        if (currentConversation != null) {
            displayConversationWith(currentConversation);
        } else if (thisConversation != null) {
            displayConversationWith(thisConversation);
        }
        if ((Peltania.isPictureMessage && Peltania.isGCM) || isShowingPicture) {
            Peltania.isGCM = false;
            viewFlipper.setDisplayedChild(1);
            btnTextTab.setBackgroundResource(R.drawable.button_blue_ios);
            btnTextTab.setTextColor(getResources().getColor(R.color.white));
            btnPicTab.setBackgroundResource(R.drawable.button_white_ios);
            btnPicTab.setTextColor(getResources().getColor(R.color.peltania_blue));
        }
    }

    /**
     * Requires a non-null contact. Rebinds the views, makes c current both here and statically,
     * loads its messages by JID and gives both lists new adapters built over the same message
     * list.
     */
    private void displayConversationWith(final Contact c) {
        bindButtons("Convos");
        bindControls();

        currentConversation = c;
        thisConversation = c;
        toJID = c.getJID();
        fromJID = Peltania.getInstance().getJID();
        chatMessages = ChatMessage.getMessagesWith(toJID);

        textHeader.setText(c.getDisplayName());

        chatMessages = ChatMessage.getMessagesWith(c.getJID());
        convoTextAdapter = new SingleConversationTextAdapter(Peltania.getContext(), R.layout.convo_single_text_row, chatMessages);
        convoPicAdapter = new SingleConversationPicAdapter(Peltania.getContext(), R.layout.convo_single_pic_row, chatMessages);

        convoTextListView.setAdapter(convoTextAdapter);
        convoPicListView.setAdapter(convoPicAdapter);

        convoTextAdapter.notifyDataSetChanged();
        convoPicAdapter.notifyDataSetChanged();
    }

    /**
     * Logs each time it is asked.
     */
    public static boolean getActive() {
        Log.d(LOG, "getActive() --> Active = " + active);
        return active;
    }

    /**
     * Peltania.currentContact takes precedence. The CONVERSATIONWITH extra is read only when it is
     * null and is then cached in Peltania.currentContact.
     */
    public Contact getCurrentConversation() {
        if (Peltania.currentContact != null) {
            return Peltania.currentContact;
        }

        intent = getIntent();
        if (!intent.hasExtra("CONVERSATIONWITH"))
            return null;

        Peltania.currentContact = (Contact) intent.getSerializableExtra("CONVERSATIONWITH");
        return Peltania.currentContact;
    }

    // resize image to IMAGE_RESIZE_TARGET
    private Bitmap scaleImage(Bitmap image) {
        Bitmap workImage = image;
        float scaleFactor;
        int curWidth = image.getWidth();
        int curHeight = image.getHeight();
        if (curWidth > curHeight) {
            if (curWidth > Peltania.IMAGE_RESIZE_TARGET) {
                Log.d(LOG, "current size = " + curWidth + "X" + curHeight);
                scaleFactor = (float) Peltania.IMAGE_RESIZE_TARGET / curWidth;
                int newWidth = Math.round(curWidth * scaleFactor);
                int newHeight = Math.round(curHeight * scaleFactor);
                Log.d(LOG, "scale factor = " + scaleFactor + ", new size = " + newWidth + "X" + newHeight);
                // A filter flag of false means nearest-neighbour scaling, without smoothing.
                workImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
            }
        } else {
            if (curHeight > Peltania.IMAGE_RESIZE_TARGET) {
                Log.d(LOG, "current size = " + curWidth + "X" + curHeight);
                scaleFactor = (float) Peltania.IMAGE_RESIZE_TARGET / curHeight;
                int newWidth = Math.round(curWidth * scaleFactor);
                int newHeight = Math.round(curHeight * scaleFactor);
                Log.d(LOG, "scale factor = " + scaleFactor + ", new size = " + newWidth + "X" + newHeight);
                workImage = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
            }
        }
        return workImage;
    }

    @SuppressLint("NewApi")
    public void blinkPicButton() {
        //Blinks the button if API level is 11 or higher
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
            // Runs only from API 11 on, so older devices get no blink. The button is looked up
            // again before it is animated.
            btnPicTab = (Button) findViewById(R.id.btnPicTab);
            btnPicTab.startAnimation(blinkanimation);
        }

    }

    @SuppressLint("NewApi")
    public void blinkTextButton() {
        //Blinks the button if API level is 11 or higher
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
            // Same version check and lookup as blinkPicButton, applied to the text tab.
            btnTextTab = (Button) findViewById(R.id.btnTextTab);
            btnTextTab.startAnimation(blinkanimation);
        }

    }

    /**
     * Last contact shown by any instance of this screen, or null if none has been shown.
     */
    public static Contact getThisConversation() {
        return thisConversation;
    }

    /*
     * decodes the file downsampled by a power of two towards the target size to save memory
     */
    private Bitmap decodeFile(final String path) throws Throwable {
        // get original dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // rescale w/o loading in memory all image pixels
        int scale = 1;
        if (options.outHeight > Peltania.IMAGE_RESIZE_TARGET || options.outWidth > Peltania.IMAGE_RESIZE_TARGET) {
            // The exponent is log base 2 of longest side over target, rounded. A longest side 4
            // times the target gives exactly 2, so scale is 4. At 3 times it gives 1.58, which
            // rounds to 2, so scale is 4 and the result falls under the target. At 2.8 times it
            // gives 1.49, so scale is 2. The decoded size can land above or below the target, and
            // scaleImage does the final fit.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(Peltania.IMAGE_RESIZE_TARGET / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        // load into memory with new inSample type
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, sampleOptions);
    }

    /**
     * Rotates the whole bitmap about its origin with filtering. createBitmap sizes the result to
     * hold the rotated image, so 90 and 270 degrees swap width and height.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /*
     * decodes a downsampled bitmap from the given content uri
     */
    public Bitmap readBitmap(final Uri selectedImage) {
        Bitmap bm = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } finally{
            try {
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

                // rescale w/o loading in memory all image pixels
                int scale = 1;
                if (options.outHeight > Peltania.IMAGE_RESIZE_TARGET || options.outWidth > Peltania.IMAGE_RESIZE_TARGET) {
                    scale = (int) Math.pow(2, (int) Math.round(Math.log(Peltania.IMAGE_RESIZE_TARGET / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                }
                // load into memory with new inSample type
                final BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                sampleOptions.inSampleSize = scale;
                bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, sampleOptions);
                fileDescriptor.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }


    // ***** Tap Label To Go Back To Conversations *****
    private View.OnTouchListener labelClickListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
            btnConvos.performClick();
            return false;
        }
    };


}
