package com.ralnovan.vezuzerno.forum;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.badgoddsowner.BadGoodsActivity;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;

import java.util.ArrayList;

/**
 * Главный активити со списком тем форума.
 */
public class ForumActivity extends DrawerActivity {

    protected Context context;

    // Адаптер с темами.
    protected ThemeListAdapter themeAdapter;
    // Список с темами.
    protected ListView themeList;

    // Список всех тем.
    protected ArrayList<Theme> themes;
    // Текущий слой с прогрессбаром.
    protected LinearLayout progressLayout;
    public Boolean initialLoad = true;
    public Integer savedScrollPosition = -1;
    public Boolean loading = false;
    public Integer pageNumber = 0;
    private Boolean hasMoreData = true;
    private Integer previousCount = 0;
    private Menu menu;
    // The running load, cancelled by a refresh so its page is not added to the cleared list.
    private LoadThemesTask loadTask;

    protected TextView badGoodsView;

    protected TextView badCarsView;

    /**
     * Создание активити.
     *
     * @param savedInstanceState Состояние интерфейса.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        context = this;

        badGoodsView = (TextView) findViewById(R.id.badGoods);
        badCarsView = (TextView) findViewById(R.id.badCars);

        badGoodsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForumActivity.this, BadGoodsActivity.class);
                intent.putExtra("TYPEBADFORM", "goods");
                startActivity(intent);
            }
        });

        badCarsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForumActivity.this, BadGoodsActivity.class);
                intent.putExtra("TYPEBADFORM", "cars");
                startActivity(intent);
            }
        });

        setupToolbar();

        themes = new ArrayList<Theme>() {
        };

        progressLayout = (LinearLayout) findViewById(R.id.progressbar_view);

        themeList = (ListView) findViewById(R.id.listViews);
        themeAdapter = new ThemeListAdapter(this, themes);

        themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ForumActivity.this, ForumShowActivity.class);
                intent.putExtra("com.zernovoz.zernovoz.BID", id);
                startActivity(intent);
            }
        });

        themeList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                          @Override
                                          public void onScrollStateChanged(AbsListView view, int scrollState) {
                                          }

                                          @Override

                                          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                                              // Pages load when the last visible row reaches the
                                              // end of the list, no load is running, the list has
                                              // been scrolled and the previous page added rows.
                                              // For example, first 12 + visible 8 >= total 20 asks
                                              // for the next page. While initialLoad is true, the
                                              // first onScroll call loads page 1 regardless, and
                                              // calls while it runs start nothing.
                                              if ((((firstVisibleItem + visibleItemCount) >= totalItemCount && !loading && firstVisibleItem > 0) && hasMoreData) || (initialLoad && !loading)) {
                                                  // Kept because onPostExecute calls setAdapter, which
                                                  // moves the list back to the top; setSelection then
                                                  // restores this row.
                                                  savedScrollPosition = firstVisibleItem;
                                                  // pageNumber starts at 0, so the first increment
                                                  // requests page 1.
                                                  pageNumber++;
                                                  // Set here, before the task starts, so further
                                                  // onScroll calls before onPreExecute do not start a
                                                  // second load.
                                                  loading = true;
                                                  loadTask = new LoadThemesTask();
                                                  loadTask.execute();
                                              }
                                          }
                                      }

        );

    }

    /**
     * Метод погрузки экшн бара определённого для текущей активити.
     *
     * @param menu Меню.
     * @return Статус результата.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Загрузить меню форума.
        getMenuInflater().inflate(R.menu.menu_forum, menu);
        if (!loggedIn) {
            // Убрать добавление темы если не авторизован.
            menu.findItem(R.id.action_addTheme).setVisible(false);
        }
        this.menu = menu;
        return true;
    }

    /**
     * Обработчик клика по пунктам меню.
     *
     * @param item Пункт меню.
     * @return Статус результата.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Проверка на выбранный пункт меню.
        switch (item.getItemId()) {
            // Добавление новый темы.
            case R.id.action_addTheme:

                Intent intent = new Intent(this, ForumAddActivity.class);

                // Запуск страницы добавления темы.
                startActivityForResult(intent, 0);
                return true;

            case R.id.action_refresh:
                // A load still running is cancelled, so its page is not added to the cleared list.
                if (loadTask != null)
                    loadTask.cancel(false);
                // Clearing first makes the next previousCount 0, so hasMoreData depends only on
                // whether page 1 returns rows.
                themes.clear();
                // Set to 1 directly because this path starts the task itself instead of going
                // through the increment in onScroll.
                pageNumber = 1;
                // Повторная загрузка списка тем.
                loadTask = new LoadThemesTask();
                loadTask.execute();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    /**
     * Задача загрузки списка тем форума.
     */
    private class LoadThemesTask extends AsyncTask<Void, String, String> {
        // The page read in the background; onPostExecute adds it to themes on the UI thread.
        private ArrayList<Theme> loaded = new ArrayList<Theme>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also set here so loads started by refresh block scroll-triggered loads in the same
            // way.
            loading = true;
            // Включить прогрессбар.
            progressLayout.setVisibility(View.VISIBLE);
            // Скрыть список тем.
            themeList.setVisibility(View.GONE);
        }

        /**
         * Отображение загруженного списка тем.
         *
         * @param response Результат задачи.
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            previousCount = themes.size();
            themes.addAll(loaded);
            if (!TextUtils.isEmpty(response))
                Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
            // Paging stops once a load adds no rows. For example, previousCount 20 and size still
            // 20 gives false.
            hasMoreData = previousCount == themes.size() ? false : true;
            // Погрузка списка тем в интерфейс.
            themeList.setAdapter(themeAdapter);
            // Скрыть прогрессбар.
            progressLayout.setVisibility(View.GONE);
            // Отображение списка тем.
            themeList.setVisibility(View.VISIBLE);
            // Runs after setAdapter and before setSelection, so the restored position refers to
            // the updated rows.
            themeAdapter.notifyDataSetChanged();
            // Positions 0 and 1, and the initial -1, leave the list at the top.
            if (savedScrollPosition > 1)
                themeList.setSelection(savedScrollPosition);
            loading = false;
            // Ends the initialLoad bypass in onScroll, so later pages need a real scroll to the
            // end.
            initialLoad = false;
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // Загрузка очередной страницы тем с сервера.
                new ForumApi(context).loadThemes(loaded, false, pageNumber,false);
                return "";

            } catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

    }

}
