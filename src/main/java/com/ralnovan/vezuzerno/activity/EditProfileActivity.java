/*
 * Lets a signed-in user view and edit a profile. onCreate fills two spinners from ReferenceData,
 * wires the commit button and starts LoadProfileTask, whose result fillFields puts into the form.
 * Spinner listeners keep regionId and carTypeId in step with the chosen Option. A commit click
 * runs validateFields, which copies the text fields into the password, organization, personName,
 * carCount and city fields; only when it passes does SaveProfileTask send them with the inherited
 * authToken through AccountApi.register. Both tasks show progressBar from onPreExecute to
 * onPostExecute, and a successful save opens PrivateRoomActivity.
 */
package com.ralnovan.vezuzerno.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.api.AccountApi;
import com.ralnovan.vezuzerno.drawer.DateValidator;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Item;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.ArrayList;

public class EditProfileActivity extends DrawerActivity {
    protected Context context;

    protected EditText passwordField, passwordRepeatField, organizationField, nameField, carCountField, cityField;
    protected LinearLayout progressBar;
    private Spinner carTypeSpinner;
    private Spinner regionSpinner;
    protected ArrayList<Option> carTypes = new ArrayList<>();
    protected ArrayList<Option> regions = new ArrayList<>();
    protected ArrayList<Option> options = new ArrayList<>();
    /**
     * Set by the spinner listeners from the selected Option's id, where 0 is the placeholder
     * entry.
     */
    protected Integer regionId, carTypeId;
    /**
     * A snapshot of the form that validateFields takes on the UI thread; SaveProfileTask then
     * reads it in the background.
     */
    protected String password, organization, personName, carCount, city;
    private String serverResponse;
    protected Button commitButton;
    protected TextView errorText, carTypeLabel, carCountLabel;

    /**
     * Set by LoadProfileTask only when getProfile returns, so it stays null while the load is
     * pending or after it fails.
     */
    protected Item profile;
    private Boolean dirty = false;
    private String lastQuery = "", lastMessage = "";
    private Boolean saved = false;

    /**
     * getChildAt(0) is the view of the item now shown, null until the spinner has laid out. Id 0
     * marks the placeholder entry, which the listeners pass in as grey.
     */
    private void setSpinnerTextColor(Spinner spinner, Boolean grey){
        // Any exception, such as a NullPointerException while getChildAt(0) is still null, is
        // swallowed and the colour stays as it was.
        try {
            if (grey) ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColorHint));
            else ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when every check passes; each failing field gets its own setError message,
     * and errorText also shows a general one.
     */
    private Boolean validateFields() {
        errorText.setText("");
        Boolean hasErrors = false;

        // A new password is optional: the repeat is checked only when the first field is
        // non-empty. For example, password "abc" with repeat "" or "abd" fails, while both fields
        // empty passes.
        if (!TextUtils.isEmpty(passwordField.getText()) && (TextUtils.isEmpty(passwordRepeatField.getText()) || !passwordRepeatField.getText().toString().equals(passwordField.getText().toString()))) {
            hasErrors = true;
            passwordRepeatField.setError("Пароли не совпадают!");
        }

        if (TextUtils.isEmpty(organizationField.getText())) {
            hasErrors = true;
            organizationField.setError("Наименование организации обязательно для заполенения!");
        }

        if (TextUtils.isEmpty(nameField.getText())) {
            hasErrors = true;
            nameField.setError("Имя обязательно для заполенения!");
        }

        if (TextUtils.isEmpty(cityField.getText())) {
            hasErrors = true;
            cityField.setError("Нас. пункт обязательно для заполенения!");
        }

        // Id 0 is the placeholder region, so no real region was chosen.
        if (regionId == 0) {
            hasErrors = true;
            ((TextView) regionSpinner.getChildAt(0)).setError("Тип регистрации обязателен для выбора!");
        }

        // The values are copied even when a check failed. This must happen before SaveProfileTask
        // starts, because that task reads these fields rather than the views.
        password = passwordField.getText().toString();
        organization = organizationField.getText().toString();
        personName = nameField.getText().toString();
        carCount = carCountField.getText().toString();
        city = cityField.getText().toString();

        if (!hasErrors) // Все поля заполнены
            return true;
        else {
            errorText.setText("Все поля обязательный для заполнения!");
            return false;
        }
    }

    /**
     * Server fields map onto form fields by these names: personName to name, companyName to organization,
     * city to city, regionId to region. With a null profile nothing changes.
     */
    private void fillFields() {
        if (profile != null) {
            nameField.setText(profile.personName);
            organizationField.setText(profile.companyName);
            cityField.setText(profile.city);
            DateValidator.setSelectionById(regionSpinner, profile.regionId);

            // The car fields start hidden and are shown only for accountType 2.
            carTypeSpinner.setVisibility(View.GONE);
            carCountField.setVisibility(View.GONE);
            carTypeLabel.setVisibility(View.GONE);
            carCountLabel.setVisibility(View.GONE);

            // The null check comes first so that unboxing accountType cannot throw.
            if (profile.accountType != null && profile.accountType == 2) {
                carTypeSpinner.setVisibility(View.VISIBLE);
                carCountField.setVisibility(View.VISIBLE);
                carTypeLabel.setVisibility(View.VISIBLE);
                carCountLabel.setVisibility(View.VISIBLE);

                // carCount is shown as the car count and carTypeId picks the car type.
                carCountField.setText(profile.carCount.toString());

                DateValidator.setSelectionById(carTypeSpinner, profile.carTypeId);
            }
        }
    }

    public void showError(String error) {
        errorText.setText(error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editprofile);

        // Kept so that the background tasks can build AccountApi with this activity.
        context = this;

        carTypeSpinner = (Spinner) findViewById(R.id.typeCar);
        // ArrayAdapter shows each Option through its toString, and the listener below maps the
        // chosen position back to an Option to read its id.
        carTypes = ReferenceData.getMachineTypes();
        ArrayAdapter<Option> adapter = new ArrayAdapter<>(this, R.layout.custom_spinner, carTypes);
        carTypeSpinner.setAdapter(adapter);
        carTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, final View selectedItemView, int position, long id) {
                Option type = (Option) parentView.getItemAtPosition(position);
                carTypeId = type.getId();
                setSpinnerTextColor(carTypeSpinner, carTypeId == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        progressBar = (LinearLayout) findViewById(R.id.progressbar_view);
        progressBar.setVisibility(View.GONE);

        carTypeLabel = (TextView)findViewById(R.id.typeCarL);
        carCountLabel = (TextView)findViewById(R.id.countCarL);

        regionSpinner = (Spinner) findViewById(R.id.region);
        regions = ReferenceData.getRegions();
        ArrayAdapter<Option> regionAdapter = new ArrayAdapter<Option>(this, R.layout.custom_spinner, regions);
        regionSpinner.setAdapter(regionAdapter);
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, final View selectedItemView, int position, long id) {
                Option region = (Option) parentView.getItemAtPosition(position);
                regionId = region.getId();
                setSpinnerTextColor(regionSpinner, regionId == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        passwordField = (EditText) findViewById(R.id.password);
        passwordRepeatField = (EditText) findViewById(R.id.passwordRepeat);
        organizationField = (EditText) findViewById(R.id.nameOrganization);
        nameField = (EditText) findViewById(R.id.name);
        carCountField = (EditText) findViewById(R.id.countCar);
        cityField = (EditText) findViewById(R.id.city);
        errorText = (TextView) findViewById(R.id.textViewerror);

        // serverResponse therefore holds the token before any save, until saveProfile clears it.
        serverResponse = authToken;

        commitButton = (Button) findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs on the UI thread and fills the snapshot fields before the task
                // starts; a failed check sends no request.
                if (validateFields()) new SaveProfileTask().execute();
            }
        });
        setupToolbar();

        // The form keeps its empty layout values until this load finishes and fillFields runs.
        new LoadProfileTask().execute();
    }

    /**
     * Sends the form snapshot to AccountApi.register off the UI thread and reports the outcome on
     * it. doInBackground and onPostExecute only forward to saveProfile and showSaveResult.
     */
    private class SaveProfileTask extends AsyncTask<Void, Void, String> {

        /**
         * Returns "" on success, or the message of whatever exception was thrown while building
         * the API object or calling register.
         */
        protected String saveProfile(Void... arg0) {
            String error = "";
            // A reply of an earlier save must not count for this one.
            serverResponse = null;

            try {
                AccountApi accountApi = new AccountApi(context);

                // regionId and carTypeId are sent as their decimal text, so region 5 becomes "5";
                // several other arguments are sent as empty strings.
                serverResponse = accountApi.register("", password, organization, personName, regionId.toString(), carCount, "", carTypeId.toString(), "", city, authToken);

                saved = true;
            } catch (Exception e) {
                error = e.getMessage();
            }
            return error;
        }

        protected void showSaveResult(String error) {
            super.onPostExecute(error);

            // Success is judged by serverResponse rather than by the error string. saveProfile
            // clears it first, and only a register call that returns sets it.
            if (!TextUtils.isEmpty(serverResponse)) {
                Intent i = new Intent(EditProfileActivity.this, PrivateRoomActivity.class);
                startActivity(i);
            } else {
                // On failure the form stays open and shows the message from saveProfile.
                EditProfileActivity.this.showError(error);
            }

            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return saveProfile(arg0);
        }

        @Override
        protected void onPostExecute(String error) {
            showSaveResult(error);
        }
    }

    /**
     * Fetches the profile in the background with the inherited authToken and fills the form with
     * it afterwards.
     */
    private class LoadProfileTask extends AsyncTask<Void, Void, String> {

        protected String loadProfile(Void... arg0) {
            String error = "";

            try {
                AccountApi accountApi = new AccountApi(context);

                // AsyncTask makes this write visible to onPostExecute on the UI thread, where
                // fillFields reads profile.
                profile = accountApi.getProfile(authToken);
            } catch (Exception e) {
                error = e.getMessage();
            }
            return error;
        }

        protected void showLoadResult(String error) {
            super.onPostExecute(error);

            // The drawer is rebuilt here only when the load fails.
            if (!TextUtils.isEmpty(error)) {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                buildNavDrawer();
            }

            // This runs after a failure too; with profile still null, the form is left as it was.
            fillFields();
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return loadProfile(arg0);
        }

        @Override
        protected void onPostExecute(String error) {
            showLoadResult(error);
        }
    }
}
