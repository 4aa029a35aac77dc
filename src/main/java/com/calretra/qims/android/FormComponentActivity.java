package com.calretra.qims.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in one section of a working form. Every item of the section's field list
 * (formComponentOut, a JSON array of objects) gets a row with its p_name and p_value. A d_image
 * item holds the path of an image picked on the device and copied into the app's files folder.
 */
public class FormComponentActivity extends AppCompatActivity {

    /**
     * Request code of the image picker; the permission request uses
     * Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
     */
    private static final int REQUEST_PICK_IMAGE = 1;

    private String formMode = "";
    private String formListerMode = "";
    private String formId = "";
    private String formComponentId = "";
    /**
     * Index of the d_image item whose button asked for an image.
     */
    private int imageItemIndex = -1;

    private TextView txtFormComponentTitleBar;
    private TextView txtFormComponentSubTitleBar;
    private LinearLayout layoutFormComponentFields;

    private Button btnFormComponentSave;
    private Button btnFormComponentBack;

    ArrayList<FormComponentStructure> arrWorkingFormComponents = new ArrayList<>();
    JSONArray fieldItems = new JSONArray();
    /**
     * One value view per field item, in the same order as fieldItems.
     */
    ArrayList<TextView> txtFieldValues = new ArrayList<>();

    DataManager objDataManager = new DataManager(this); //Data access point

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_formcomponent);

        if (getIntent().hasExtra("formmode")) {
            formMode = getIntent().getExtras().getString("formmode");
        }
        if (getIntent().hasExtra("formlistermode")) {
            formListerMode = getIntent().getExtras().getString("formlistermode");
        }
        if (getIntent().hasExtra("formid")) {
            formId = getIntent().getExtras().getString("formid");
        }
        if (getIntent().hasExtra("strWorkingFormComponentID")) {
            formComponentId = getIntent().getExtras().getString("strWorkingFormComponentID");
        }

        boolean readOnly = formMode.equals("READ");

        txtFormComponentTitleBar = findViewById(R.id.formComponentTitleBar);
        txtFormComponentSubTitleBar = findViewById(R.id.formComponentSubTitleBar);
        layoutFormComponentFields = findViewById(R.id.formComponentFields);
        btnFormComponentSave = findViewById(R.id.btnFormComponentSave);
        btnFormComponentBack = findViewById(R.id.btnFormComponentBack);

        txtFormComponentTitleBar.setText(getIntent().getStringExtra("strWorkingFormTitle"));

        arrWorkingFormComponents = objDataManager.getWorkingFormComponentByFormComponentId(formComponentId);
        txtFormComponentSubTitleBar.setText(arrWorkingFormComponents.get(0).formComponentTitle);

        try {
            fieldItems = new JSONArray(arrWorkingFormComponents.get(0).formComponentOut);

            for (int i = 0; i < fieldItems.length(); i++) {
                JSONObject fieldItem = fieldItems.getJSONObject(i);

                TextView txtLabel = new TextView(this);
                txtLabel.setText(fieldItem.optString("p_name") + (isRequired(fieldItem) ? " (REQUIRED)" : ""));
                layoutFormComponentFields.addView(txtLabel);

                TextView txtValue;
                if (fieldItem.optString("p_datatype").equals("d_image")) {
                    // The path is shown, and only the button below changes it.
                    txtValue = new TextView(this);
                    layoutFormComponentFields.addView(txtValue);

                    Button btnImage = new Button(this);
                    btnImage.setText("Select Image");
                    btnImage.setEnabled(!readOnly);
                    final int index = i;
                    btnImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageItemIndex = index;
                            // Without the permission yet, the picker opens from
                            // onRequestPermissionsResult once it is granted.
                            if (Utility.checkPermission(FormComponentActivity.this)) {
                                pickImage();
                            }
                        }
                    });
                    layoutFormComponentFields.addView(btnImage);
                } else {
                    txtValue = new EditText(this);
                    txtValue.setEnabled(!readOnly);
                    layoutFormComponentFields.addView(txtValue);
                }
                txtValue.setText(fieldItem.optString("p_value"));
                txtFieldValues.add(txtValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (readOnly) {
            btnFormComponentSave.setVisibility(View.GONE);
        }

        // Handle SAVE button
        btnFormComponentSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Valid only when every required item has a value.
                String valid = "Y";
                try {
                    for (int i = 0; i < txtFieldValues.size(); i++) {
                        JSONObject fieldItem = fieldItems.getJSONObject(i);
                        String value = txtFieldValues.get(i).getText().toString();
                        fieldItem.put("p_value", value);
                        if (isRequired(fieldItem) && value.equals("")) {
                            valid = "N";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                objDataManager.setWorkingFormComponentFormComponentOutByFormComponentIDAndValid(fieldItems.toString(), formComponentId, valid, formId);
                returnToForm();
            }
        });

        // Handle BACK button, which leaves without saving
        btnFormComponentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToForm();
            }
        });
    }

    // back button is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    /**
     * The same rule FormActivity uses: p_required "Y" or "true".
     */
    private boolean isRequired(JSONObject fieldItem) {
        String itemRequired = fieldItem.optString("p_required");
        return itemRequired.equals("Y") || itemRequired.equals("true");
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        }
    }

    /**
     * Copies the picked image into the app's files folder, since the upload reads p_value as a
     * file path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null && imageItemIndex >= 0) {
            File imageFile = new File(getFilesDir(), "image-" + UUID.randomUUID().toString());
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(imageFile);
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                out.close();
                in.close();
                txtFieldValues.get(imageItemIndex).setText(imageFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns to the form's section list with the form and lister context it came with.
     */
    private void returnToForm() {
        Intent intent = new Intent(getApplicationContext(), FormActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("formid", formId);
        intent.putExtra("formmode", formMode);
        intent.putExtra("formlistermode", formListerMode);
        startActivity(intent);
        finish();
    }
}
