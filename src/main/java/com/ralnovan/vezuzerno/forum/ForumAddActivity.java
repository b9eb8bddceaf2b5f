package com.ralnovan.vezuzerno.forum;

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

/**
 * Активити добавления новой темы.
 */
public class ForumAddActivity extends DrawerActivity {

    /**
     * Поле текста заголовка темы.
     */
    protected EditText themeInput;

    /**
     * Поле текста описания темы.
     */
    protected EditText descriptionInput;


    /**
     * Кнопка добавления темы.
     */
    protected Button commitButton;

    /**
     * Поле отображения ошибки заполнения формы.
     */
    protected TextView errorView;

    /**
     * Лейаут с прогрессбаром.
     */
    protected LinearLayout progressLayout;

    /**
     * Текущий контекст.
     */
    protected Context context;

    /**
     * Объект темы.
     */
    protected Theme theme;

    /**
     * идентификатор текущей темы.
     */
    protected Long bid;

    /**
     * Создание активити.
     *
     * @param savedInstanceState Состояние интерфейса.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Погрузка вёрстки.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_add);

        // Установка экшн бара.
        setupToolbar();

        // Сохранение текущего контекста.
        context = this;
        // Получение идентификатора из намерения.
        bid = getIntent().getLongExtra("com.zernovoz.zernovoz.BID", 0);

        // Установка полей интерфейса.
        errorView = (TextView) findViewById(R.id.textViewerror);

        // One Theme object per screen: validateInput refills it before every submit, and
        // SubmitThemeTask sends it.
        theme = new Theme();

        // Скрытие прогрессбара при загрузке.
        progressLayout = (LinearLayout) findViewById(R.id.progressbar_view);
        // Hidden until a submit starts; SubmitThemeTask shows it and hides it again.
        progressLayout.setVisibility(View.GONE);

        // Установка обработчика кнопки добавления темы.
        commitButton = (Button) findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput also copies the field values and authToken into theme, so it must
                // run before the task is started.
                if (validateInput()) {
                    new SubmitThemeTask().execute();
                }
            }
        });

        themeInput = (EditText) findViewById(R.id.theme);
        descriptionInput = (EditText) findViewById(R.id.description);
    }

    /**
     * Задача добавления темы на форум.
     */
    private class SubmitThemeTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Отображение результата добавления темы.
         *
         * @param response Сообщение с сервера.
         */
        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            progressLayout.setVisibility(View.GONE);

            // An empty response means success. Any other text is an error and is appended to the
            // failure message.
            if (TextUtils.isEmpty(response)) {
                errorView.setText("\u0422\u0435\u043c\u0430 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e!");
                // After success the button is rewired, so the same theme cannot be submitted again
                // from this screen.
                ForumAddActivity.this.showCloseButton();
            } else {
                errorView.setText("\u0422\u0435\u043c\u0430 \u043d\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430!" + response);
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            String response = "";

            try {
                // Отправка новой темы на сервер.
                response = new ForumApi(context).postTheme(theme);

            } catch (Exception e) {
                // An exception without a message is shown by its own text, not taken as success.
                response = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            // Collapses null to "" so onPostExecute needs only one emptiness check.
            return TextUtils.isEmpty(response) ? "" : response;
        }

    }


    /**
     * Replaces the submit listener on commitButton with one that opens the theme list, and repeats
     * the success text.
     */
    public void showCloseButton() {
        errorView.setText("\u0422\u0435\u043c\u0430 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430 \u0443\u0441\u043f\u0435\u0448\u043d\u043e!");

        commitButton.setText("\u0417\u0430\u043a\u0440\u044b\u0442\u044c");
        commitButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Starts a new ForumActivity without finishing this
                                                // one, so this screen stays on the back stack.
                                                Intent intent = new Intent(ForumAddActivity.this, ForumActivity.class);
                                                startActivity(intent);
                                            }

                                        }

        );
    }

    /**
     * Проверка на правильность заполнения полей формы темы.
     *
     * @return Статус результата.
     */
    private Boolean validateInput() {
        // Скрытие прошлой ошибки ввода формы...
        errorView.setText("");
        // Both fields are checked before returning, so both show their errors at once.
        Boolean emptyFactor = false;

        // Проверка на заполнение поля с наименованием.
        if (TextUtils.isEmpty(themeInput.getText())) {
            emptyFactor = true;
            themeInput.setError("\u041d\u0430\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e!");
        }

        if (TextUtils.isEmpty(descriptionInput.getText())) {
            emptyFactor = true;
            descriptionInput.setError("\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e!");
        }

        // Values are copied even when the form is invalid; only the return value stops the submit.
        theme.name = themeInput.getText().toString();
        theme.content = descriptionInput.getText().toString();
        theme.apiKey = authToken;

        if (!emptyFactor) {
            return true;
        }

        // Погрузка информации о ошибки в интерфейс.
        errorView.setText("\u041d\u0435 \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u044b \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u043f\u043e\u043b\u044f!");
        return false;
    }
}
