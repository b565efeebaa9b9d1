/*
 * Sends pictures from a conversation through Photos and the camera, then shows one that a peer
 * sent, full screen. Each pick or capture leaves the app as an intent that Host records for other
 * apps. The test answers it with receiveResult on the conversation activity, as the other app
 * would. Cloud answers a picture query with a null file path, so the gallery error case can be
 * checked. A peer then deposits a picture, messages its id and opens it from the list.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peltania.app.R;
import com.peltania.app.activities.FullScreenView;
import com.peltania.app.activities.SingleConversation;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.PTCustomMessageExtension;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Picture messages out through Photos and the camera, and in from a peer. */
public class PictureTest extends AppTest {
    @Test
    public void pictureIsPreviewedSentReceivedAndShownFullScreen() throws Exception {
        String me = register(newUsername());
        Peer peer = friend(me);
        openConversation();
        click(R.id.btnPicTab);

        click(R.id.btnSendPicture);
        // The positive button leads to the gallery pick checked below, and the negative one later
        // leads to the camera.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent pick = Host.lastToOtherApp();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real JPEG of 40 by 30 red pixels, so that the app and the later decode both have real
        // image data to read.
        File photo = File.createTempFile("photo", ".jpg");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Kept so a second SingleConversation can be built later from the same intent.
        Activity conversation = Host.top();
        shadowOf(conversation).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Host.idle();
        // Child 1 of the flipper is taken as the preview page, which must show the chosen picture.
        assertEquals(1, ((ViewFlipper) view(R.id.view_flipper_root)).getDisplayedChild());
        assertNotNull(((ImageView) view(R.id.view_preview_image)).getDrawable());

        click(R.id.btnSendPic);
        // The picture message carries no action, and receive(null) matches only a message whose
        // action is null.
        PTCustomMessageExtension sent = peer.receive(null, 10);
        // "0" is the image reference that Peer.answer sends when there is no picture, so any other
        // value means an attachment was deposited.
        assertNotEquals("0", sent.getImageRefID());
        // Fetching as the receiving peer and decoding the first attachment shows that the upload
        // holds a readable image.
        String fetched = Peer.api("/attachments/fetch?jid=" + peer.jid + "&username=" + peer.username + "&id=" + sent.getImageRefID());
        assertNotNull(ChatMessage.decodeImageFromString(new JSONObject(fetched).getJSONArray("attachments").getJSONObject(0).getString("data")));

        click(R.id.btnSendPicture);
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent capture = Host.lastToOtherApp();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app picks the output file, and the test writes the JPEG there as a camera app would;
        // Host's media scanner turns its path into a URI.
        File shot = new File(capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result intent, because a camera that was given EXTRA_OUTPUT returns the picture
        // through that file.
        shadowOf(Host.top()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Host.idle();
        String shotRef = peer.receive(null, 10).getImageRefID();
        assertNotEquals("0", shotRef);
        // A different id shows that the capture was deposited as a new attachment.
        assertNotEquals(sent.getImageRefID(), shotRef);
        // The captured file is expected to be removed once it has been sent.
        assertFalse(shot.exists());

        ShadowContentResolver.registerProviderInternal("cloud", Robolectric.setupContentProvider(Cloud.class));
        shadowOf(Host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud/1")));
        Host.idle();
        // A null DATA column leaves the app without a file path, and it answers with this toast.
        assertEquals("Gallery picture error", ShadowToast.getTextOfLatestToast());
        // Created and started but never resumed or put on Host's stack, like an activity that
        // Android rebuilt while the camera ran; a cancelled result must leave its header naming
        // the peer.
        SingleConversation recreated = Robolectric.buildActivity(SingleConversation.class, conversation.getIntent()).create().start().get();
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(peer.nickname, ((TextView) recreated.findViewById(R.id.text_header)).getText().toString());

        // The id that deposit returns goes out as the message's image reference.
        String ref = peer.deposit(me, ChatMessage.encodeImageToString(picture));
        peer.send(me, null, " ", "9", "600", ref);
        // The app confirms that the message arrived with RECEIVEDMSG, before the stored copy is
        // awaited.
        peer.receive("RECEIVEDMSG", 10);
        // Waits until the stored message holds a decoded picture under the deposited id.
        waitUntil("the stored picture", () -> ChatMessage.getMessagesWith(peer.fullJid()).stream().anyMatch(m -> m.getPicture() != null && m.getPictureId() == Integer.parseInt(ref)));
        ((SingleConversation) Host.top()).displayCurrentConversation();
        // Position 2 is expected to hold the incoming picture, after the two pictures this user
        // sent earlier.
        ImageView in = row(R.id.conversation_pic_list_view, 2).findViewById(R.id.chat_in_image);
        in.performClick();
        Host.idle();
        waitForScreen(FullScreenView.class);
        assertTrue(((ImageView) view(R.id.imagePreview)).getDrawable() != null);
    }

    /** A provider, such as a cloud one, that keeps no file path for its pictures. */
    public static class Cloud extends ContentProvider {
        /**
         * One row whose DATA is null: the picture exists, but it has no file path.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[] {null});
            return cursor;
        }

        /**
         * The remaining operations are never used here and answer nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
