/*
 * Collects sign-up details on one screen, validates them, and runs a two-step registration through
 * AccountApi. The get-code button validates the form and copies the field text into the string
 * fields. It then starts CodeRequestTask, whose register call stores a token in
 * registrationResponse. The register button sends that token with the typed SMS code to checkSms
 * in RegisterTask. Three spinners mirror the selected Option id into carTypeId, regionId and
 * registrationType, with id 0 as the hint entry; messages go to errorText, and a successful check
 * returns to the login screen after about a second.
 */
package com.ralnovan.vezuzerno.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.api.AccountApi;
import com.ralnovan.vezuzerno.drawer.PhoneMaskWatcher;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.ArrayList;

/**
 * Activity for user registration
 */

public class RegistrationActivity extends AppCompatActivity {

    protected ProgressBar progressBar;
    protected Button getCodeButton;
    protected Button registerButton;

    protected EditText loginEdit;
    protected EditText passwordEdit;
    protected EditText passwordRepeatEdit;
    protected EditText organizationEdit;
    protected EditText nameEdit;
    protected EditText carCountEdit;
    protected EditText cityEdit;
    protected EditText codeEdit;
    /**
     * errorText shows both the validation summary and any server or status message passed to
     * showError.
     */
    protected TextView errorText, typeCarLabel, carCountLabel, phoneLabel;

    /**
     * Set only by the spinner listeners: 0 means the hint entry is selected, and the value stays
     * null until the first selection callback fires.
     */
    protected Integer carTypeId;
    protected Integer regionId;
    protected Integer registrationType;

    /**
     * Snapshots of the field text taken by validateForm; CodeRequestTask reads them on its worker
     * thread.
     */
    protected String login;
    protected String password;
    protected String organizationName;
    protected String personName;
    protected String carCount;
    protected String city;

    /**
     * carTypes and regions are replaced in onCreate by lists from ReferenceData, while
     * registrationTypes is filled in place.
     */
    protected ArrayList<Option> carTypes = new ArrayList<Option>();
    protected ArrayList<Option> regions = new ArrayList<Option>();
    protected ArrayList<Option> registrationTypes = new ArrayList<Option>();
    private Spinner typeRegistrationSpinner;
    private Spinner typeCarSpinner;
    private Spinner regionSpinner;
    /**
     * Token returned by AccountApi.register; the register button refuses to send the SMS code
     * while it is empty.
     */
    private String registrationResponse;
    private Boolean busy = false;
    private String smsCode = "";
    private String resultMessage = "";
    /**
     * Becomes true only when checkSms returns without throwing, and RegisterTask.onPostExecute
     * uses it to decide whether to leave for the login screen.
     */
    private Boolean registered = false;

    /**
     * Cleared when each code request finishes.
     */
    public Boolean sending = false;

    /**
     * Written on the worker thread by CodeRequestTask and read in its onPostExecute; it is reset
     * at the start of each request so an earlier failure is not shown again.
     */
    private String errorMessage = "";

    protected Context context;

    /**
     * Colours the spinner's selected-item view (child 0) with the hint colour or black, using the
     * themed getColor on API 23 and later. Any exception, such as the child view not existing yet,
     * is caught and the tint is simply skipped.
     */
    private void tintSpinnerText(final Spinner spinner, final Boolean isHint) {
        try {
            final int resId = isHint ? R.color.textColorHint : R.color.black;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(resId, getTheme()));
            } else {
                ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(resId));
            }
        } catch (final Exception e) {

        }
    }

    /**
     * Every rule is checked before returning, so each invalid field gets its own error marker at
     * once. Car count, city, region and car type are not checked.
     */
    private Boolean validateForm() {
        errorText.setText("");

        Boolean hasErrors = false;

        // 18 is the full length of the mask "+7 (###) ###-##-##": the prefix "+7 (" is 4
        // characters, plus 10 digits and 4 separators. A partly typed number fails.
        if (TextUtils.isEmpty(loginEdit.getText()) || loginEdit.getText().toString().length() != 18) {
            hasErrors = true;
            loginEdit.setError("Телефон обязателен для заполенения!");
        }

        if (TextUtils.isEmpty(passwordEdit.getText())) {
            hasErrors =true;
            passwordEdit.setError("Пароль обязателен для заполенения!");
        }

        if (TextUtils.isEmpty(passwordRepeatEdit.getText()) || !passwordRepeatEdit.getText().toString().equals(passwordEdit.getText().toString())) {
            hasErrors =true;
            passwordRepeatEdit.setError("Пароли не совпадают!");
        }

        if (TextUtils.isEmpty(organizationEdit.getText())) {
            hasErrors =true;
            organizationEdit.setError("Наименование организации или фамилия обязательно для заполенения!");
        }

        if (TextUtils.isEmpty(nameEdit.getText())) {
            hasErrors =true;
            nameEdit.setError("Имя обязательно для заполенения!");
        }


        // registrationType is unboxed here, and the hint entry with id 0 fails. The error is
        // attached to the spinner's selected-item TextView.
        if (registrationType == 0) {
            ((TextView)typeRegistrationSpinner.getChildAt(0)).setError("Тип регистрации обязателен для выбора!");
            hasErrors = true;
        }

        // Values are copied even when validation fails, but CodeRequestTask only runs after a true
        // result.
        login = loginEdit.getText().toString();
        password = passwordEdit.getText().toString();
        organizationName = organizationEdit.getText().toString();
        personName = nameEdit.getText().toString();
        carCount = carCountEdit.getText().toString();
        city = cityEdit.getText().toString();

        if (hasErrors) {
            errorText.setText("Все поля обязательный для заполнения!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Inflates the toolbar layout at index 0 of action_bar_root and makes it the support action
     * bar. The title is moved into toolbar_title and the default title is hidden, so it is not
     * drawn twice. If the root is absent, the existing action bar is used. The up arrow is enabled
     * either way.
     */
    private void setupToolbar() {
        final ViewGroup bar = (ViewGroup) findViewById(R.id.action_bar_root);
        if (bar != null) {
            final LayoutInflater inflater = getLayoutInflater();
            final View v = inflater.inflate(R.layout.toolbar, bar, false);
            bar.addView(v, 0);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            final TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            title.setText(toolbar.getTitle());
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Also used for success messages, not only errors.
     */
    public void showError(final String message) {
        errorText.setText(message);

    }

    /**
     * Sleeps in ten steps of 100 ms (counter 0 → 1000), about one second, then opens
     * LoginActivity. Because finish sits in finally, the activity closes even when an interrupt
     * skips starting the login screen.
     */
    public void goToLoginDelayed() {
        // Jump to login activity
        Thread timer = new Thread() {
            public void run() {

                try {
                    int counter = 0;
                    while (counter < 1000) {
                        sleep(100);
                        counter += 100;
                    }

                    Intent openLogin = new Intent(RegistrationActivity.this, LoginActivity.class);
                    startActivity(openLogin);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }

            }
        };
        timer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Kept so the background tasks can construct AccountApi.
        this.context = this;

        progressBar = (ProgressBar) findViewById(R.id.progressbarh_view);

        typeCarSpinner = (Spinner)findViewById(R.id.typeCar);
        carTypes = ReferenceData.getMachineTypes();

        // ArrayAdapter renders each Option through its toString.
        ArrayAdapter<Option> adapterMachine = new ArrayAdapter<Option>(this, R.layout.custom_spinner, carTypes);
        typeCarSpinner.setAdapter(adapterMachine);
        typeCarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Id 0 is the placeholder, so the text is tinted as a hint.
                carTypeId = ((Option)parent.getItemAtPosition(position)).getId();
                tintSpinnerText(typeCarSpinner, carTypeId == 0);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });
        typeCarLabel = (TextView) findViewById(R.id.typeCarL);
        carCountLabel = (TextView) findViewById(R.id.countCarL);
        phoneLabel = (TextView) findViewById(R.id.phoneValueText);

        regionSpinner = (Spinner)findViewById(R.id.region);
        regions = ReferenceData.getRegions();

        ArrayAdapter<Option> adapterRegion = new ArrayAdapter<Option>(this, R.layout.custom_spinner, regions);
        regionSpinner.setAdapter(adapterRegion);
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Stored, but not sent by either request task.
                regionId = ((Option)parent.getItemAtPosition(position)).getId();
                tintSpinnerText(regionSpinner, regionId == 0);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });

        typeRegistrationSpinner = (Spinner)findViewById(R.id.typeRegistartion);

        // Id 0 is the placeholder that validateForm rejects. Ids 1 and 2 are the two real types,
        // and their id is sent to register as a string.
        registrationTypes.add(new Option(0, "Тип регистрации..."));
        registrationTypes.add(new Option(1, "Грузовладелец"));
        registrationTypes.add(new Option(2, "Перевозчик"));

        ArrayAdapter<Option> adapterRegistration = new ArrayAdapter<Option>(this, R.layout.custom_spinner, registrationTypes);
        typeRegistrationSpinner.setAdapter(adapterRegistration);
        typeRegistrationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                registrationType = ((Option)parent.getItemAtPosition(position)).getId();
                tintSpinnerText(typeRegistrationSpinner, registrationType == 0);

                // Every selection, the placeholder included, hides the car type spinner, the car
                // count field and their labels. Nothing in this class shows them again.
                typeCarSpinner.setVisibility(View.GONE);
                carCountEdit.setVisibility(View.GONE);
                typeCarLabel.setVisibility(View.GONE);
                carCountLabel.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });

        setupToolbar();

        loginEdit = (EditText)findViewById(R.id.login);
        passwordEdit = (EditText)findViewById(R.id.password);
        passwordRepeatEdit = (EditText)findViewById(R.id.passwordRepeat);
        organizationEdit = (EditText)findViewById(R.id.nameOrganization);
        nameEdit = (EditText)findViewById(R.id.name);
        carCountEdit = (EditText)findViewById(R.id.countCar);
        cityEdit = (EditText)findViewById(R.id.city);
        codeEdit = (EditText)findViewById(R.id.code);
        errorText = (TextView)findViewById(R.id.textViewerror);


        // The mask watcher is attached before setText, so the prefilled "+7 (" passes through it.
        // The cursor is then placed after that 4-character prefix.
        loginEdit.addTextChangedListener(new PhoneMaskWatcher("+7 (###) ###-##-##"));
        loginEdit.setText("+7 (");
        loginEdit.setSelection(4);

        getCodeButton  = (Button) findViewById(R.id.btn_getCode);
        getCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a passing form starts the request, and validateForm has already refreshed
                // login, password and the other snapshots the task sends.
                if (validateForm()) {
                    new CodeRequestTask().execute();
                }
            }
        });



        // A second watcher on the same field copies the current phone text into the label that
        // says where the code will be sent.
        loginEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                phoneLabel.setText("Код будет выслан на номер "+loginEdit.getText());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        registerButton = (Button) findViewById(R.id.btn_registartion);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Registration needs both the token from an earlier successful code request and a
                // non-empty code.
                smsCode = codeEdit.getText().toString();
                if (TextUtils.isEmpty(registrationResponse) || TextUtils.isEmpty(smsCode)) {
                    errorText.setText("Все поля обязательный для заполнения!");
                    return;
                }
                new RegisterTask().execute();

            }

        });

        // These links open the user agreement and personal-data screens on top of this one.
        final TextView userAgreement = (TextView) findViewById(R.id.userAggrement);
        final TextView userPersonData = (TextView) findViewById(R.id.userPersData);

        userAgreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent openUA = new Intent(RegistrationActivity.this, UserAgreementActivity.class);
                startActivity(openUA);
            }
        });

        userPersonData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent openPD = new Intent(RegistrationActivity.this, PersonDataActivity.class);
                startActivity(openPD);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * onPreExecute shows the progress bar on the UI thread. doInBackground calls checkSms with the
     * stored token and code. Either its returned text or the exception message becomes the result,
     * which onPostExecute shows before hiding the progress bar.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {
                AccountApi api = new AccountApi(context);
                resultMessage = api.checkSms(registrationResponse, smsCode);
                // Reached only when checkSms did not throw, so any returned text counts as
                // success.
                registered = true;
            }
            catch (Exception ex) {
                resultMessage = ex.getMessage();
            }

            return resultMessage;
        }

        @Override
        protected void onPostExecute(String msg) {

            super.onPostExecute(msg);

            showError(msg);
            progressBar.setVisibility(View.GONE);

            if (registered) {
                goToLoginDelayed();
            }
        }

    }


    /**
     * Sends the snapshot fields and the registration type id to register, with empty strings for
     * the remaining arguments. onPostExecute picks one message: the exception text first, then a
     * failure notice if the token is empty, otherwise a notice that the SMS was sent.
     */
    private class CodeRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... arg0) {

            // The local copy becomes the task result, while the activity field is the one
            // onPostExecute reads; both get the same text.
            String errorMessage = "";
            RegistrationActivity.this.errorMessage = "";
            try {
                AccountApi api = new AccountApi(context);
                registrationResponse = api.register(login, password, organizationName, personName, "", "",
                        registrationType.toString(), "", "", "", "");
            } catch (Exception ex) {
                errorMessage = ex.getMessage();
                RegistrationActivity.this.errorMessage = ex.getMessage();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String msg) {

            super.onPostExecute(msg);

            // Tests the activity field rather than msg; the two hold the same value after
            // doInBackground.
            if (!TextUtils.isEmpty(errorMessage)) {
                showError(errorMessage);
            } else if (TextUtils.isEmpty(registrationResponse)) {
                showError("Не удалось отправить смс с кодом активации!");
            } else {
                // Now show the second page
                showError("Смс с кодом активации отправлено! Оно придет в течение 5 минут");
            }

            sending = false;
            // The progress bar is hidden after every outcome, success or failure.
            progressBar.setVisibility(View.GONE);
        }

    }


}
