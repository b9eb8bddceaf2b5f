/*
 * Shows a form for creating a cargo record or, when the launching intent carries a positive id,
 * editing an existing one. onCreate wires the fields, the reference-data spinners and the date
 * pickers. In edit mode LoadGoodTask fills the shared goods object in the background, and
 * populateForm then copies it into the views. On commit, validateForm copies the views back into
 * goods and flags missing or malformed input; only if it passes does SaveGoodTask send goods
 * through GoodsApi. An empty result string from either task means success, and after a save
 * showSuccess shows a confirmation panel and turns the commit button into a link to GoodsActivity.
 */
package com.ralnovan.vezuzerno.goods;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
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
import com.ralnovan.vezuzerno.drawer.DateValidator;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.PhoneMaskWatcher;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.drawer.ViewAnimator;
import com.ralnovan.vezuzerno.pickerview.CalendarPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Holds the form views, the one Goods instance that both tasks and both form methods read and
 * write, and the ids that the spinner listeners keep current.
 */
public class GoodsAddActivity extends DrawerActivity {

    protected Context activityContext;
    protected EditText nameEdit;

    protected EditText otherInfoEdit;
    protected EditText startDateEdit;
    protected EditText endDateEdit;
    protected EditText massEdit;
    protected EditText volumeEdit;
    protected EditText startCityEdit;
    protected EditText endCityEdit;
    protected EditText distanceEdit;
    protected EditText sumEdit;
    protected EditText sumTypeEdit;
    protected Spinner regionStartSpinner;
    protected Spinner regionEndSpinner;
    protected Spinner paymentTypeSpinner;
    protected Button commitButton;

    protected LinearLayout okForm;
    protected LinearLayout okFormContent;
    protected TextView errorText;

    protected String selectedPaymentType = "";
    /**
     * Set only by the region spinner listeners from the selected Option's id, where 0 marks the
     * placeholder entry that validateForm rejects; it stays null until the first selection event.
     */
    protected Integer startRegionId;
    protected Integer endRegionId;

    protected LinearLayout progressView;
    /**
     * Created once in onCreate and never replaced: LoadGoodTask fills it in the background,
     * populateForm and validateForm read and write it on the UI thread, and SaveGoodTask sends it.
     */
    protected Goods goods;

    /**
     * Read from the intent in onCreate; 0, the default when the extra is absent, means a new
     * record, and any positive value switches the screen to editing.
     */
    protected long goodsId;

    CalendarPicker startDatePicker;
    CalendarPicker endDatePicker;

    /**
     * Uses the same dd.MM.yyyy pattern that validateForm parses and the date masks enforce, so a
     * picked date round-trips through the text fields.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
    * Опции справочников
    */

    protected ArrayList<Option> regionList = new ArrayList<Option>();
    protected ArrayList<Option> paymentTypeList = new ArrayList<Option>();


    /**
     * getChildAt(0) is the view of the selected entry, null until the spinner has laid out, so the
     * custom_spinner layout must have a TextView as its root.
     */
    private void setSpinnerHintColor(Spinner spinner, Boolean isHint) {
        // If the cast or the missing child throws, the exception is swallowed and the colour is
        // left as it was.
        try {
            if (isHint) {
                ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(R.color.textColorHint));
            }
            else
            {
                ((TextView) spinner.getChildAt(0)).setTextColor(getResources().getColor(R.color.black));
            }
        } catch (Exception e) {
        }
    }

    /**
    * Заполнение формы добавления/изменения груза
    */

    private void populateForm(){

        // Runs only in edit mode; for a new record the form keeps its empty fields and placeholder
        // spinner entries.
        if (goodsId > 0 && goods != null){
            //заполняем форму
            nameEdit.setText(goods.name);
            massEdit.setText(goods.weight);
            volumeEdit.setText(goods.volume);
            startCityEdit.setText(goods.startCity);
            endCityEdit.setText(goods.endCity);
            sumEdit.setText(goods.price);
            distanceEdit.setText(goods.distanceKm);
            sumTypeEdit.setText(goods.unit);
            otherInfoEdit.setText(goods.note);

            // A date that fails to format is skipped silently, and because both dates share this
            // try, a failure on fromDate also leaves toDate unset.
            try{

                if (goods.fromDate != null){
                    startDateEdit.setText(ReferenceData.dateFormat.format(goods.fromDate));
                }

                if (goods.toDate != null){
                    endDateEdit.setText(ReferenceData.dateFormat.format(goods.toDate));
                }
            }
            catch (Exception e){}

            // Spinners are matched by text, and each selection fires its listener, which updates
            // selectedPaymentType, startRegionId or endRegionId for the later save.
            selectSpinnerItem(paymentTypeSpinner, goods.paymentForm);
            selectSpinnerItem(regionStartSpinner, goods.getStartRegion());
            selectSpinnerItem(regionEndSpinner, goods.getEndRegion());
        }
    }

    private Boolean validateForm(){
        // Clears the previous status message so that each validation starts from a blank line.
        errorText.setText("");

        Boolean error = false;

        if (TextUtils.isEmpty(startDateEdit.getText())){
            error = true;
            startDateEdit.setError("Дата загрузки обязательна!");
        }

        if (TextUtils.isEmpty(massEdit.getText())){
            error = true;
            massEdit.setError("Масса обязательна!");
        }

        if (TextUtils.isEmpty(sumEdit.getText())){
            error = true;
            sumEdit.setError("Оплата обязательна!");
        }

        if (TextUtils.isEmpty(nameEdit.getText())){
            error = true;
            nameEdit.setError("Наименование обязательно!");
        }

        // The error goes on the TextView that shows the current selection, because a Spinner has
        // no error display of its own.
        if (startRegionId.intValue() == 0){
            TextView selectedTextView = (TextView)regionStartSpinner.getChildAt(0);
            selectedTextView.setError("Регион загрузки обязателен!");
            error = true;
        }

        if (endRegionId.intValue() == 0){
            TextView selectedTextView = (TextView)regionEndSpinner.getChildAt(0);
            selectedTextView.setError("Регион разгрузки обязателен!");
            error = true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        // From here on the views are copied into goods whether or not a check above failed, so
        // goods may hold partial input after a false return.
        goods.name = nameEdit.getText().toString();
        
        try {

            // A date is parsed only if it is non-empty and DateValidator accepts it. An empty end
            // date leaves goods.toDate untouched, so an edit keeps the loaded value; an empty
            // start date was already flagged above.
            if (!TextUtils.isEmpty(startDateEdit.getText().toString()) && DateValidator.isValid(startDateEdit.getText().toString())) {
                goods.fromDate = sdf.parse(startDateEdit.getText().toString());
            } else if (!TextUtils.isEmpty(startDateEdit.getText().toString())) {
                startDateEdit.setError("Некорректная дата загрузки!");
                error = true;
            }
            
        } catch (Exception e){
            // A parse exception after DateValidator accepted the text is reported the same way as
            // invalid input.
            error = true;
            startDateEdit.setError("Некорректная дата загрузки!");
        }

        try {

            if (!TextUtils.isEmpty(endDateEdit.getText().toString()) && DateValidator.isValid(endDateEdit.getText().toString())) {
                goods.toDate = sdf.parse(endDateEdit.getText().toString());
            } else if (!TextUtils.isEmpty(endDateEdit.getText().toString())) {
                endDateEdit.setError("Некорректная дата выгрузки!");
                error = true;
            }
            
        } catch (Exception e){
            error = true;
            endDateEdit.setError("Некорректная дата выгрузки!");
        }
        
        goods.weight = massEdit.getText().toString();
        goods.volume = volumeEdit.getText().toString();
        goods.startCity = startCityEdit.getText().toString();
        goods.endCity = endCityEdit.getText().toString();
        goods.startRegionId = startRegionId;
        goods.endRegionId = endRegionId;
        goods.price = sumEdit.getText().toString();
        goods.distanceKm = distanceEdit.getText().toString();
        
        // the first payment type entry is the placeholder, not a real choice
        if (!selectedPaymentType.equals(ReferenceData.getPaymentTypes().get(0).toString())){
            // Choosing the placeholder therefore keeps any paymentForm already loaded for an edit.
            goods.paymentForm = selectedPaymentType;
        }
        
        goods.unit = sumTypeEdit.getText().toString();
        goods.text = otherInfoEdit.getText().toString();
        // The token comes from the inherited authToken field and travels with the record to
        // GoodsApi.
        goods.apiKey = authToken;

        // Only an edit carries an id; a new record leaves goods.goodsId untouched.
        if (goodsId > 0) goods.goodsId = goodsId;

        // Every check runs before the return, so all missing fields are marked at once rather than
        // one per tap.
        if (!error) return true;
        else{
            errorText.setText("Не заполнены обязательные поля!");
            return false;
        }
    }

    /**
     * Selects the first adapter entry whose text contains item, rather than equals it, so a short
     * item can match a longer entry, and an empty item always matches index 0. If nothing matches,
     * the selection is left as it was. item must not be null, because contains would throw.
     */
    public void selectSpinnerItem(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {

            if (spinner.getAdapter().getItem(i).toString().contains(item)) {

                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Runs the save off the UI thread and shows progressView meanwhile; the result is empty on
     * success and otherwise carries the error message.
     */
    private class SaveGoodTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return this.save(voids);
        }

        protected String save(Void... voids) {

            String error = "";

            try {

                // The same call is made for new records and for edits; only goods.goodsId, set in
                // validateForm, differs between them.
                error = new GoodsApi(activityContext).addGoods(goods);
            }
            catch (Exception e){
                // An exception without a message falls back to toString, so the user still sees at
                // least its class name.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            // Treats a null return from addGoods like an empty one, so both count as success in
            // showResult.
            return TextUtils.isEmpty(error) ? "" : error;
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        /**
         * Success keeps the user on this screen and hands over to showSuccess; failure leaves the
         * button as it was so the user can retry.
         */
        protected void showResult(String results) {
            super.onPostExecute(results);

            progressView.setVisibility(View.GONE);

            if (TextUtils.isEmpty(results)){
                errorText.setText("Груз добавлен успешно!");
                // The success text set just above is immediately replaced by showSuccess with a
                // moderation notice.
                showSuccess();
            }
            else
                errorText.setText("Груз не добавлен!" + results);
        }
    }

    /**
     * Started only from onCreate in edit mode; goods must already exist, because the load writes
     * into it instead of returning a new object.
     */
    private class LoadGoodTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return this.load(voids);
        }

        protected String load(Void... voids) {

            try {

                // loadGoodById fills the shared goods object in place. An error is returned, so
                // finishLoad can keep the unfilled form from being saved over the record.
                new GoodsApi(activityContext).loadGoodById(goodsId, goods, authToken);
            }
            catch (Exception e){
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            finishLoad(s);
        }

        protected void finishLoad(String results) {
            super.onPostExecute(results);
            // A failed load leaves the form unfilled, and it is not saved over the record.
            if (TextUtils.isEmpty(results)) {
                populateForm();
            } else {
                errorText.setText("Данные груза не получены!" + results);
                commitButton.setEnabled(false);
            }
            // The progress view is hidden after the form is filled, and on failure as well.
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the confirmation panel in and schedules its slide-out 2000 ms later on the current
     * thread's looper. That thread is the UI thread, because showSuccess is reached from
     * onPostExecute.
     */
    public void showSuccess(){

        ViewAnimator.slideIn(okFormContent, okForm);

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                ViewAnimator.slideOut(okFormContent, okForm);
            }
        }, 2000);

        if (goodsId > 0){
            errorText.setText("Груз изменен успешно и ожидает модерации!");
        }
        else {
            errorText.setText("Груз добавлен успешно и ожидает модерации!");
        }

        commitButton.setText("Закрыть");

        // Replacing the listener means a second tap opens the goods list instead of saving the
        // record again.
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goodIntent = new Intent(GoodsAddActivity.this, GoodsActivity.class);
                startActivity(goodIntent);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_add);

        setupToolbar();

        // Kept so that the background tasks can build GoodsApi with the activity as context.
        activityContext = this;

        Intent intent = getIntent();
        goodsId = intent.getLongExtra("com.zernovoz.zernovoz.BID", 0);

        okForm = (LinearLayout) findViewById(R.id.okform);
        okForm.setVisibility(View.GONE);

        errorText = (TextView) findViewById(R.id.textViewerror);
        okFormContent = (LinearLayout) findViewById(R.id.okformContent);

        // Must exist before LoadGoodTask starts further down, because loading fills this instance.
        goods = new Goods();

        progressView = (LinearLayout) findViewById(R.id.progressbar_view);
        progressView.setVisibility(View.GONE);

        commitButton = (Button) findViewById(R.id.btn_commit);
        // Validation runs on the UI thread before the save task starts; a failed check starts no
        // save, so the user can correct the fields and tap again.
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideKeyboard();

                if(validateForm()){

                    new SaveGoodTask().execute();
                }
            }
        });

        otherInfoEdit = (EditText) findViewById(R.id.otherInfo);

        startDateEdit = (EditText) findViewById(R.id.startDate);
        endDateEdit = (EditText) findViewById(R.id.endDate);

        // The mask holds typed dates to the dd.MM.yyyy shape that validateForm parses.
        startDateEdit.addTextChangedListener(new PhoneMaskWatcher("##.##.####"));
        endDateEdit.addTextChangedListener(new PhoneMaskWatcher("##.##.####"));

        // Tapping a date field opens its picker, which setTarget further down binds to this same
        // field and format.
        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startDatePicker.show(getFragmentManager(), "year_month");
                } catch (Exception e) {}
            }
        });

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDatePicker.show(getFragmentManager(), "year_month");
            }
        });

        sumTypeEdit = (EditText) findViewById(R.id.sumType);
        nameEdit = (EditText) findViewById(R.id.name);
        massEdit = (EditText) findViewById(R.id.mass);
        volumeEdit = (EditText) findViewById(R.id.volume);
        startCityEdit = (EditText) findViewById(R.id.startCity);
        endCityEdit = (EditText) findViewById(R.id.endCity);

        regionStartSpinner = (Spinner) findViewById(R.id.regionStart);
        regionEndSpinner = (Spinner) findViewById(R.id.regionEnd);

        distanceEdit = (EditText) findViewById(R.id.distance);

        paymentTypeSpinner = (Spinner) findViewById(R.id.paymentType);
        sumEdit = (EditText) findViewById(R.id.sum);

        paymentTypeList = ReferenceData.getPaymentTypes();
        ArrayAdapter<Option> adapterpayment = new ArrayAdapter<Option>(this, R.layout.custom_spinner, paymentTypeList);
        paymentTypeSpinner.setAdapter(adapterpayment);

        paymentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long l) {
                // selectedPaymentType holds the entry's text, not its id; validateForm compares it
                // with the first entry's text to detect the placeholder.
                selectedPaymentType = ((Option)adapterView.getItemAtPosition(position)).toString();
                // Entries with id 0 are placeholders and are drawn in the hint colour.
                setSpinnerHintColor(paymentTypeSpinner, ((Option)adapterView.getItemAtPosition(position)).getId() == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        regionList = ReferenceData.getRegions();
        ArrayAdapter<Option> adapterstartregion = new ArrayAdapter<Option>(this, R.layout.custom_spinner, regionList);

        regionStartSpinner.setAdapter(adapterstartregion);
        regionStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long l) {
                startRegionId = ((Option)adapterView.getItemAtPosition(position)).getId();
                setSpinnerHintColor(regionStartSpinner, startRegionId == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Both region spinners share regionList but get separate adapters, so each keeps its own
        // selection.
        ArrayAdapter<Option> adapterendregion = new ArrayAdapter<Option>(this, R.layout.custom_spinner, regionList);
        regionEndSpinner.setAdapter(adapterendregion);

        regionEndSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long l) {
                endRegionId = ((Option)adapterView.getItemAtPosition(position)).getId();
                setSpinnerHintColor(regionEndSpinner, endRegionId == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // In edit mode the load runs asynchronously, so populateForm fills the views only after
        // onCreate has finished and the pickers below exist.
        if (goodsId > 0){
            setTitle("Изменить груз");
            new LoadGoodTask().execute();
            commitButton.setText("Изменить груз");
        }

        //устанавливаем пикер для выбора даты
        startDatePicker = new CalendarPicker.Builder()
                .setType(com.ralnovan.vezuzerno.pickerview.config.PickerType.CALENDAR)
                .setTitle("Выбор даты")
                .setHeaderColor(getResources().getColor(R.color.baseColor1))
                .setTarget(startDateEdit, dateFormat)
                .setTextSize(18)
                .setTextColor(getResources().getColor(R.color.black))
                .build();

        // Built after the click listeners were registered; those listeners read the picker fields
        // only when tapped, so the pickers just need to exist by the first tap.
        endDatePicker = new CalendarPicker.Builder()
                .setType(com.ralnovan.vezuzerno.pickerview.config.PickerType.CALENDAR)
                .setTitle("Выбор даты")
                .setHeaderColor(getResources().getColor(R.color.baseColor1))
                .setTarget(endDateEdit, dateFormat)
                .setTextSize(18)
                .setTextColor(getResources().getColor(R.color.black))
                .build();
    }
}
