/*
 * Lets the user scan a barcode with an external scanner app and open the result in a browser when
 * it is a URL. The scan button starts the scanner for a result with request code 0, and
 * onActivityResult writes the returned text into the barcodescanResult view. That view's text is
 * the only state shared between scanning and the URL button. The URL button reads the text back,
 * checks its scheme and fires a view intent. The back button returns to the main menu, since the
 * system back button is disabled.
 */
package com.calretra.qims.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BarcodeScanActivity extends AppCompatActivity {

    // override back button to ensure users cannot be back into certain screens
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcodescan);

        Button backbutton = findViewById(R.id.barcodescanBackButton);
        Button scanbutton = findViewById(R.id.barcodescanScanButton);
        Button scanUrlLaunchButton = findViewById(R.id.barcodescanURLButton);

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra1", "MainMenu");
                intent.putExtra("triggerThread", "N");
                startActivity(intent);
            }
        });
        scanbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // use zxing to scan
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                try {
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    new AlertDialog.Builder(BarcodeScanActivity.this).setTitle("Info").setMessage("No barcode scanner app is installed, so the barcode cannot be scanned.").setPositiveButton("OK, UNDERSTOOD", null).show();
                }
            }
        });
        scanUrlLaunchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // get the text
                TextView tv = findViewById(R.id.barcodescanResult);
                boolean isURL = false;
                if (tv.getText().toString().startsWith("http://")) {
                    isURL = true;
                }
                else if (tv.getText().toString().startsWith("https://")) {
                    isURL = true;
                }
                else if (tv.getText().toString().startsWith("ftp://")) {
                    isURL = true;
                }

                if (!isURL) {
                    // display messagebox
                    AlertDialog.Builder builder = new AlertDialog.Builder(BarcodeScanActivity.this);
                    builder.setTitle("Info");
                    builder.setMessage("This barcode is not a URL (http, https) so it cannot be opened in the web browser.");

                    // add a button
                    builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // don't do anything - let the messagebox close
                        }
                    });

                    // show messagebox
                    builder.show();
                }
                else {
                    String scannedUrl = tv.getText().toString();

                    // Uri.parse does not validate the text. The only failure handled here is
                    // having no app that accepts the view intent.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scannedUrl));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        new AlertDialog.Builder(BarcodeScanActivity.this).setTitle("Info").setMessage("No app on this device can open this URL.").setPositiveButton("OK, UNDERSTOOD", null).show();
                    }
                }
            }
        });

        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 matches the request code used by the scan button. A cancelled scan returns a code
        // other than RESULT_OK and leaves the previous text in place.
        if (requestCode == 0) {

            if (resultCode == RESULT_OK) {
                // SCAN_RESULT is the extra in which the scanner returns the decoded text.
                String contents = data.getStringExtra("SCAN_RESULT");

                TextView tv = findViewById(R.id.barcodescanResult);
                tv.setText(contents);
            }

        }
    }
}
