package com.ralnovan.vezuzerno.forum;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.ListViewUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Главный активити просмотра темы форума.
 */
public class ForumShowActivity extends DrawerActivity {

    /**
     * Текущий контекст.
     */
    protected Context context;
    /**
     * Поле отображения заголовка темы.
     */
    protected TextView themeView;
    /**
     * Поле отображения текста темы.
     */
    protected TextView descriptionView;
    /**
     * Список комментариев.
     */
    protected ListView commentList;

    /**
     * Лейаут с формой отправки сообщения.
     */
    protected LinearLayout commentFormLayout;

    /**
     * Поле ввода сообщения.
     */
    protected EditText commentInput;
    /**
     * Кнопка отправки сообщения.
     */
    protected Button sendButton;
    /**
     * Адаптер для погрузки списка сообщений.
     */
    protected CommentListAdapter commentAdapter;
    /**
     * Поле запроса.
     */
    protected TextView requestView;
    /**
     * Лейаут прогрессбара.
     */
    protected LinearLayout progressLayout;
    /**
     * Список комментариев.
     */
    protected ArrayList<Comment> comments;
    /**
     * Объект темы.
     */
    protected Theme theme;
    /**
     * Прогрессбар загрузки и отправки комментариев.
     */
    protected ProgressBar progressBar;
    /**
     * Статус отправки сообщения.
     */
    protected Boolean sending = false;

    /**
     * Скролл вью страницы.
     */
    protected ScrollView scrollView;

    /**
     * текст комментария.
     */
    protected String commentText = "";

    /**
     * Идентификатор текущей темы.
     */
    protected long bid;

    /**
     * Создание активити.
     *
     * @param savedInstanceState Состояние интерфейса.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = new Theme();

        bid = getIntent().getLongExtra("com.zernovoz.zernovoz.BID", 0);
        comments = new ArrayList<Comment>();

        // The default locale and resource configuration are set before setContentView, so the
        // layout is inflated with them.
        Locale locale = new Locale("ru", "RU");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context = this;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_forum_show);

        setupToolbar();

        requestView = (TextView) findViewById(R.id.requestL);

        progressBar = (ProgressBar) findViewById(R.id.progressbarh_view);

        scrollView = (ScrollView) findViewById(R.id.scroll);

        sendButton = (Button) findViewById(R.id.btn_commit);

        commentInput = (EditText) findViewById(R.id.textComment);

        themeView = (TextView) findViewById(R.id.theme);

        descriptionView = (TextView) findViewById(R.id.description);


        commentFormLayout = (LinearLayout) findViewById(R.id.commentLayout);

        progressLayout = (LinearLayout) findViewById(R.id.progressbar_view);

        // The comment form stays hidden until comments load and the user is logged in.
        commentFormLayout.setVisibility(View.GONE);

        // Started before commentList and commentAdapter are assigned. This works because
        // onPostExecute runs on the main thread after onCreate has returned, and by then both are
        // set.
        new LoadThemeTask().execute();


        commentList = (ListView) findViewById(R.id.listViews);

        commentAdapter = new CommentListAdapter(this, comments);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sending flag makes taps during a send do nothing. Empty text and logged-out
                // users are ignored silently.
                if (loggedIn && !sending && !TextUtils.isEmpty(commentInput.getText().toString())) {
                    // The text is captured on the main thread so the worker does not read the
                    // EditText.
                    commentText = commentInput.getText().toString();
                    new SendCommentTask().execute();
                }
            }
        });
    }

    /**
     * Задача погрузки темы.
     */
    private class LoadThemeTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Отображение загруженной темы и запуск загрузки комментариев.
         *
         * @param response Сообщение об ошибке или пустая строка.
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Comments load only after the theme loaded without error. On failure no message is
            // shown, and the list and form stay hidden.
            if (theme != null && TextUtils.isEmpty(response)) {
                themeView.setText(theme.name);
                descriptionView.setText(theme.content);
                new LoadCommentsTask().execute();
            }

            progressLayout.setVisibility(View.GONE);

        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // Загрузка темы с сервера.
                new ForumApi(context).loadTheme(bid,theme);
                return "";

            } catch (Exception e) {
                // The exception's message, or its own text when it has none, marks the load as
                // failed in onPostExecute.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
    }

    /**
     * Задача погрузки сообщений.
     */
    private class LoadCommentsTask extends AsyncTask<Void, String, String> {
        // The comments read in the background; onPostExecute puts them in the adapter's list.
        private ArrayList<Comment> loaded = new ArrayList<Comment>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Отображение загруженных сообщений или ошибки.
         *
         * @param response Сообщение об ошибке или пустая строка.
         */
        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);

            if (TextUtils.isEmpty(response)) {
                // Replaced on the main thread, so a reload after sending does not add the comments
                // again.
                comments.clear();
                comments.addAll(loaded);
                if (loggedIn) {
                    commentFormLayout.setVisibility(View.VISIBLE);
                }
                // The adapter is attached only once comments have loaded, not in onCreate.
                commentList.setAdapter(commentAdapter);
                commentAdapter.notifyDataSetChanged();
                // Called after notifyDataSetChanged so the height is computed from the new rows.
                ListViewUtils.fitListViewHeight(commentList);
                // Moves the page back to the top after the list changes size.
                scrollView.smoothScrollTo(0, 0);
            } else {
                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // Загрузка сообщений темы с сервера.
                new ForumApi(context).loadComments(bid, loaded, true, 0, true);
                return "";

            } catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

    }

    /**
     * Задача отправки сообщения.
     */
    private class SendCommentTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Set before the request so repeated taps are ignored until onPostExecute clears it.
            sending = true;
        }

        /**
         * Очистка формы и перезагрузка сообщений или отображение ошибки.
         *
         * @param response Сообщение об ошибке или пустая строка.
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            progressBar.setVisibility(View.GONE);

            // An empty result from postMessage counts as success; any other text is shown as the
            // error.
            if (TextUtils.isEmpty(response)) {
                // The input is cleared only on success, so the typed text stays after a failed
                // send.
                commentInput.setText("");
                commentText = "";
                // Reloads the comments so the posted one appears.
                new LoadCommentsTask().execute();
            } else {
                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
            }
            // Cleared on both branches so the button works again after a failure.
            sending = false;

        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // Отправка комментария на сервер.
                return new ForumApi(context).postMessage(bid, authToken, commentText);

            } catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

    }


}
