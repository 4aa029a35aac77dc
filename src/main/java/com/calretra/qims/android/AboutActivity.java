/*
 * Shows a fixed about and terms text and offers a single button back to the main menu. The system
 * back button does nothing here, so that button is the only way out of this screen.
 */
package com.calretra.qims.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    // override back button to ensure users cannot be back into certain screens
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tv = findViewById(R.id.aboutText);
        // The text is hard-coded here rather than read from resources, so any change to the
        // displayed wording or version string must be made in this literal.
        tv.setText("Acme Field App for Android v1.10. \n\n" +
        "By using this application, you agree to the Acme Field App Terms, Conditions and Privacy policy. \n\n" +
                "This can be viewed at https://vendor.example/terms-conditions-privacy-policy/ \n\n" +
                "©" + " Copyright Example Holdings Pty. Ltd. t/as as Acme Field App - ACN 000 000 000. \n\n" +
                "All rights reserved.");

        Button backbutton = findViewById(R.id.aboutBackButton);

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP closes any activities above an existing main menu instance.
                // triggerThread is "N" here, unlike the "Y" sent after initialisation.
                Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra1", "MainMenu");
                intent.putExtra("triggerThread", "N");
                startActivity(intent);
            }
        });
    }
}
