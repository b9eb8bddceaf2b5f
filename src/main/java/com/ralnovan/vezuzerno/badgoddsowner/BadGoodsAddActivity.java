/*
 * Lets the user write one text entry and post it to the list matching the "TYPEBADFORM" extra. The
 * commit button runs validate, which copies the text and authToken into item. SubmitTask then
 * sends item through BadGoodsOwnerApi.addOwner off the UI thread. An empty result counts as
 * success, after which showCloseButton turns the same button into a link back to the list.
 */
package com.ralnovan.vezuzerno.badgoddsowner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;

public class BadGoodsAddActivity extends DrawerActivity {
    protected Context context;
    protected BadGood item;
    protected String type = "goods";
    protected TextView statusView;
    protected EditText descriptionField;
    protected LinearLayout progressLayout;
    protected Button commitButton;
    protected Long bid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bad_goods_add);
        setupToolbar();
        context = this;
        Intent intent = getIntent();
        bid = intent.getLongExtra("com.zernovoz.zernovoz.BID", 0L);
        type = intent.getStringExtra("TYPEBADFORM");
        // Only "goods" gets its own title; any other type gets the other one.
        setTitle(type.equals("goods") ? "Недоб. грузовладельцы" : "Недоб. перевозчики");
        statusView = (TextView) findViewById(R.id.textViewerror);
        item = new BadGood();
        progressLayout = (LinearLayout) findViewById(R.id.progressbar_view);
        progressLayout.setVisibility(View.GONE);
        commitButton = (Button) findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate())
                    new SubmitTask().execute();
            }
        });
        descriptionField = (EditText) findViewById(R.id.description);
    }

    /**
     * Returns true only when the description has text; status is true when a field is missing.
     * item is filled either way, and its note carries authToken, which addOwner sends as api_key.
     */
    private Boolean validate() {
        statusView.setText("");
        Boolean status = false;
        if (TextUtils.isEmpty(descriptionField.getText())) {
            status = true;
            descriptionField.setError("Текст обязателен!");
        }

        item.message = descriptionField.getText().toString();
        item.note = authToken;
        if (status == false) {
            return true;
        }
        statusView.setText("Не заполнены обязательные поля!");
        return false;
    }

    private class SubmitTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                result = new BadGoodsOwnerApi(context, type).addOwner(item);
            } catch (Exception e) {
                // An exception without a message is shown by its own text, not taken as success.
                result = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Only an empty result is success for onPostExecute.
            return TextUtils.isEmpty(result)?"":result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(result)) {
                statusView.setText("Тема добавлена успешно!");
                showCloseButton();
            } else {
                // The server or exception text is appended directly after the failure message.
                statusView.setText("Тема не добавлена!" + result);
            }

        }

    }
    /**
     * Swaps the commit button's listener, so later clicks open the list for the same type instead
     * of posting again. Its status text replaces the one onPostExecute just set.
     */
    public void showCloseButton() {
        statusView.setText("Отзыв добавлен успешно!");
        commitButton.setText("Закрыть");
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(BadGoodsAddActivity.this, BadGoodsActivity.class);
                intent.putExtra("TYPEBADFORM", type);
                startActivity(intent);
            }
        });
    }
}
