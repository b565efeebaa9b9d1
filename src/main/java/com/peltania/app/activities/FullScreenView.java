/*
 * Shows one picture full screen. onCreate decodes the JPEG/PNG bytes passed in the "BIG_PIC"
 * intent extra into a bitmap, places it in the image view, and records this instance in
 * Peltania.fullScreenActivity so other code can reach the open viewer.
 */
package com.peltania.app.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.peltania.app.Peltania;
import com.peltania.app.R;

public class FullScreenView extends Activity{

    private static final String LOG = "FullScreenView";
    Context context;
    private ImageView imgView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG, "onCreate()");

        context = getApplicationContext();

        // requestWindowFeature has to run before setContentView, or the platform rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_full_screen_view);
        imgView = (ImageView) findViewById(R.id.imagePreview);
        // The whole byte array is decoded from offset 0 to its length, so the caller must put a
        // byte array under "BIG_PIC".
        Bitmap picture = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("BIG_PIC"),0,getIntent().getByteArrayExtra("BIG_PIC").length);

        imgView.setImageBitmap(picture);
        Peltania.fullScreenActivity = this;
    }
}
