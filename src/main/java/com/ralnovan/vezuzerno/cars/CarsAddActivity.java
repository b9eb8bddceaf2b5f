/*
 * Form for adding a car offer, or for editing one when the intent carries a bid id above 0. In
 * edit mode LoadCarTask fetches the car into the car field and fillForm copies it into the inputs.
 * On commit, validateForm writes the inputs back into that same car and marks a missing region,
 * count or payment type; only a valid form starts SubmitCarTask, which sends the car through
 * CarService.addCar. The spinner listeners keep paymentType and regionId in step with the
 * selection. On success a confirmation panel slides in and out, and the commit button then leads
 * back to CarsActivity.
 */
package com.ralnovan.vezuzerno.cars;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.drawer.ViewAnimator;

import java.util.ArrayList;

public class CarsAddActivity extends DrawerActivity

{

    protected Button commitButton;
    protected EditText massInput;
    protected EditText volumeInput;
    protected EditText sumInput;
    protected EditText startCityInput;
    protected EditText countInput;
    protected EditText sumTypeInput;
    protected EditText otherInfoInput;
    protected Spinner paymentSpinner;
    protected Spinner regionSpinner;


    /**
     * Shared by LoadCarTask, fillForm, validateForm and SubmitCarTask: loaded into, shown, filled
     * from the inputs and sent.
     */
    protected Car car;
    protected long bidId;
    protected Context context;


    protected LinearLayout okFormContent;

    protected LinearLayout okForm;

    protected TextView errorText;
    protected LinearLayout progressView;

    // список типов оплаты (начальная 0)
    protected ArrayList<Option> payments = new ArrayList<>();
    /**
     * Text of the selected payment option; it matches the first option's text when no real choice
     * was made.
     */
    protected String paymentType = "";

    // список регионов
    protected ArrayList<Option> regions = new ArrayList<>();
    /**
     * Id of the selected region option, set by the region spinner listener; 0 counts as not
     * chosen.
     */
    protected Integer regionId;


    /**
     * Colours the spinner's selected text: the hint colour when hasError is true, black otherwise.
     * Any failure, such as no child view yet, is ignored.
     */
    private void highlightSpinner(Spinner spinner, Boolean hasError) {
        try {
            int c = R.color.textColorHint;
            if (!(hasError))
                c = R.color.black;
            // getColor with a theme exists from API 23; older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(c, getTheme()));
            else
                ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(c));

        } catch (Exception e) {

        }
    }

    private void fillForm() {
        // Runs only in edit mode, after LoadCarTask has filled car.
        if (bidId > 0 && car != null) {
            massInput.setText(Double.toString(car.weight));
            volumeInput.setText(Double.toString(car.volume));
            countInput.setText(car.carCount);
            startCityInput.setText(car.startCity);
            sumInput.setText(car.price);
            sumTypeInput.setText(car.priceUnit);
            otherInfoInput.setText(car.transportName);
            // Spinners are matched by text contained in the item labels, not by id.
            selectSpinnerItem(paymentSpinner, car.paymentForm);
            selectSpinnerItem(regionSpinner, car.getStartPosition());

        }

    }

    /**
     * Marks each missing required field and returns false if any is missing. All inputs are still
     * copied into car first, so car reflects the form either way.
     */
    private Boolean validateForm() {
        // Reset errors.
        errorText.setText("");
        Boolean error = false;

        // Region option 0 counts as no region.
        if (regionId == 0) {
            TextView errorTextview = (TextView) regionSpinner.getChildAt(0);
            errorTextview.setError("Регион загрузки обязателен!");
            error = true;
        }

        if (TextUtils.isEmpty(countInput.getText())) {
            error = true;
            countInput.setError("Кол-во машин обязательно!");
        }

        //  Spinner не должен равняться нулю
        if (paymentType.equals(ReferenceData.getPaymentTypes().get(0).toString())) {
            error = true;
            ((TextView) paymentSpinner.getChildAt(0)).setError("Тип оплаты обязателен!");
        }

        car.carCount = countInput.getText().toString();
        car.startCity = startCityInput.getText().toString();
        car.startRegionId = regionId;
        // Empty or non-numeric mass and volume are sent as 0.
        car.weight = 0;
        car.volume = 0;
        try {
            car.weight = Double.parseDouble(massInput.getText().toString());
        } catch (Exception e) {}
        try {
            car.volume = Double.parseDouble(volumeInput.getText().toString());
        } catch (Exception e) {}
        car.price = sumInput.getText().toString();
        car.priceUnit = sumTypeInput.getText().toString();


        // With the first payment option still selected, paymentForm keeps its earlier value.
        if (!(paymentType.equals(ReferenceData.getPaymentTypes().get(0).toString()))) {

            car.paymentForm = paymentType;
        }
        car.otherInfo = otherInfoInput.getText().toString();

        car.apiKey = authToken;
        // In edit mode the car carries its existing id into addCar.
        if (bidId > 0) {
            car.id = bidId;
        }

        if (error) {

            errorText.setText("Не заполнены обязательные поля!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Selects the first item whose label contains textselect; nothing changes when none matches.
     * An empty textselect matches item 0, since every string contains the empty string.
     */
    public void selectSpinnerItem(Spinner spinner, String textselect) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().contains(textselect)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public void showSuccess() {

        // The confirmation panel slides in, and the Handler slides it out again 2000 ms later.
        ViewAnimator.slideIn(this.okFormContent, this.okForm);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.slideOut(okFormContent, okForm);
            }
        }, 2000);
        // The message depends on the mode: edited when bidId is above 0, added otherwise.
        if (bidId > 0) {
            errorText.setText("Транспорт изменен успешно и ожидает модерации!");

        } else {
            errorText.setText("Транспорт добавлен успешно и ожидает модерации!");
        }
        commitButton.setText("Закрыть");

        // The commit listener is replaced, so a second tap opens the list instead of sending the
        // car again.
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarsAddActivity.this, CarsActivity.class);
                startActivity(intent);

            }
        });

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_cars_add);
        setupToolbar();
        context = this;
        // A missing extra gives 0, which means add mode.
        bidId = getIntent().getLongExtra("com.zernovoz.zernovoz.BID", 0);
        errorText = (TextView) findViewById(R.id.textViewerror);

        okForm = (LinearLayout) findViewById(R.id.okform);
        // Hidden until showSuccess slides it in.
        okForm.setVisibility(View.GONE);

        okFormContent = (LinearLayout) findViewById(R.id.okformContent);
        car = new Car();

        progressView = (LinearLayout) findViewById(R.id.progressbar_view);
        progressView.setVisibility(View.GONE);
        commitButton = (Button) findViewById(R.id.btn_commit);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keyboard is closed before validation so the error text and markers can be
                // seen.
                hideKeyboard();

                // Nothing is sent unless validation passes.
                if (validateForm()) {
                    new SubmitCarTask().execute();
                }


            }
        });

        countInput = (EditText) findViewById(R.id.countCar);
        otherInfoInput = (EditText) findViewById(R.id.otherInfo);
        sumTypeInput = (EditText) findViewById(R.id.sumType);
        massInput = (EditText) findViewById(R.id.mass);

        volumeInput = (EditText) findViewById(R.id.volume);
        startCityInput = (EditText) findViewById(R.id.startCity);
        regionSpinner = (Spinner) findViewById(R.id.regionStart);

        paymentSpinner = (Spinner) findViewById(R.id.paymentType);

        sumInput = (EditText) findViewById(R.id.sum);

        payments = ReferenceData.getPaymentTypes();
        ArrayAdapter<Option> paymentAdapter = new ArrayAdapter<Option>(this, R.layout.custom_spinner, payments);
        paymentSpinner.setAdapter(paymentAdapter);


        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                paymentType = ((Option) (parent.getItemAtPosition(position))).toString();
                // Option id 0 is the placeholder, so only it is coloured as an error.
                highlightSpinner(paymentSpinner, ((Option) (parent.getItemAtPosition(position))).getId() == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        regions = ReferenceData.getRegions();
        ArrayAdapter<Option> regionAdaper = new ArrayAdapter<Option>(this, R.layout.custom_spinner, regions);
        regionSpinner.setAdapter(regionAdaper);
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                regionId = ((Option) (parent.getItemAtPosition(position))).getId();
                // Choosing region 0 colours the spinner as an error; validateForm rejects the same
                // value.
                highlightSpinner(regionSpinner, regionId == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // In edit mode the title and button are relabelled and the car is loaded.
        if (bidId > 0) {
            setTitle("Изменить транспорт");
            new LoadCarTask().execute();
            commitButton.setText("Изменить транспорт");
        }
    }

    /**
     * addCar returns an error text, and an empty result counts as success; both null and empty
     * come back as "".
     */
    private class SubmitCarTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            String error = "";
            try {
                CarService service = new CarService(context);
                error = service.addCar(car);

            } catch (Exception ex) {
                error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return (TextUtils.isEmpty(error)) ? "" : error;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            progressView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(error)) {
                // showSuccess replaces this text straight away.
                errorText.setText("Транспорт добавлен успешно!");
                showSuccess();
            } else {
                // The service or exception message is appended straight after the failure text.
                errorText.setText("Транспорт не добавлен!" + error);
            }

        }


    }

    /**
     * Exceptions are dropped and an empty error is always returned, so fillForm runs with whatever
     * car holds.
     */
    private class LoadCarTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            String error = "";
            try {
                CarService service = new CarService(context);
                service.getCarById(bidId, car, authToken);
            } catch (Exception ex) {

            }
            return error;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            // fillForm runs on the UI thread here, after the fetch, so the inputs show the loaded
            // values.
            fillForm();
            progressView.setVisibility(View.GONE);
        }


    }


}
