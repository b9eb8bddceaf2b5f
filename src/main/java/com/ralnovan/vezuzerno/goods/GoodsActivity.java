/*
 * Shows a paged list of goods offers that grows as the user scrolls. The scroll listener advances
 * page and starts a ListLoadTask, which fetches one page off the UI thread into its own list and
 * appends it to goods on the UI thread, where the adapter reads it. Refresh, an applied filter or
 * a returning screen with the show flag each clear goods, reset page to 1 and start a new load,
 * which cancels any load still running through the shared listTask field. Region, filter and
 * only-available values are sent with every page request. When a detail screen returns a goods id,
 * ItemUpdateTask refetches that one item and copies its counters into the matching row.
 */
package com.ralnovan.vezuzerno.goods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;
import com.ralnovan.vezuzerno.filter.FilterCriteria;

import java.util.ArrayList;

public class GoodsActivity extends DrawerActivity {
    protected LinearLayout progressView;
    private Menu menu;
    protected ListView listView;
    /**
     *ID товара для обновления в списке
     */
    protected long bid;
    protected Goods selectedItem;
    protected GoodsListAdapter adapter;
    private LinearLayout menuBottom;
    /**
     * Список регионов
     */
    protected ArrayList<Option> regions = new ArrayList<>();
    /**
     * Row the list jumps to after a page is added; it is set from firstVisibleItem before a
     * scroll-triggered load and reset to -1 when the list is rebuilt, which turns the jump off.
     */
    public Integer selectedPosition;
    /**
     * выбранный регион для фильтрации записей
     */
    protected Integer regionId = 0;
    /**
     * значение фильтра, передаваемое при загрузке списка
     */
    protected Integer filterId = 0;
    /**
     * флаг фильтра, передаваемый при загрузке списка
     */
    private Boolean onlyAvailable = false;
    /**
     * Первое срабатывание прокрутки пропускается, загрузка начинается со следующего
     */
    private boolean scrollArmed = false;
    /**
     * Изпользуется для индикации первой прогрузки данных
     */
    public Boolean initialLoad = true;
    private Boolean pending = false;
    /**
     * Загрузка в текущий момент
     */
    public Boolean loading = false;
    /**
     * Текущая страница
     */
    public Integer page = 0;
    /**
     * Backing list shared with the adapter; it is cleared and appended to only on the UI thread.
     */
    protected ArrayList<Goods> goods;
    protected Context context;
    private SharedPreferences prefs;
    private Boolean hasMoreItems = true;
    /**
     * Используется для проверки, вытянули ли мы из сервера еще записи, если нет, это значит, что все
     */
    private Integer previousCount = 0;
    /**
     * Never changed in this class, so every page request sends sort mode 0.
     */
    private Integer sortMode = new Integer(0);
    protected LinearLayout emptyView;
    /**
     * Загрузка списка, выполняемая сейчас; следующая загрузка отменяет её
     */
    private ListLoadTask listTask;

    /**
     * Создаем меню
     *
     * @param menu
     * @return Boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_goods, menu);
        this.menu = menu;
        return true;
    }

    /**
     * Обработчик событий при клике на пункт меню
     *
     * @param item пункт меню
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_mapGoods:
                // Started for a result so that returning from the map also runs onActivityResult.
                Intent i = new Intent(this, GoodsMapActivity.class);
                startActivityForResult(i, 0);
                return true;
            case R.id.action_refresh:
                // Rebuilds the list from the first page; selectedPosition -1 keeps the rebuilt
                // list at its top.
                goods.clear();
                selectedPosition = -1;
                page = 1;
                new ListLoadTask().execute();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Инициализируем экран списка товаров
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        this.context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews(1);

        setFilterButtonVisible(true);

        ImageView deliveryImg = (ImageView) findViewById(R.id.goodsMenuIcon);
        Drawable delivery = getResources().getDrawable(R.drawable.ic_goods2_select2);
        deliveryImg.setImageDrawable(delivery);

        goods = new ArrayList<Goods>() {};

        progressView = (LinearLayout) findViewById(R.id.progressbar_view);
        listView = (ListView) findViewById(R.id.listViews);
        menuBottom = (LinearLayout) findViewById(R.id.menuBottom);
        menuBottom.setVisibility(View.GONE);

        adapter = new GoodsListAdapter(GoodsActivity.this, goods);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, final long id) {
                Intent i = new Intent(GoodsActivity.this, GoodsShowActivity.class);
                // Passes the adapter's row id under the BID extra; the detail screen's result
                // comes back to onActivityResult.
                i.putExtra("com.zernovoz.zernovoz.BID", id);
                startActivityForResult(i, 0);
            }
        });

        emptyView = (LinearLayout) findViewById(R.id.emptyLabel);

        menuBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuBottom.setVisibility(View.GONE);
            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (loggedIn) {

            try {
                ArrayList<Option> regions = ReferenceData.getRegions();

                // If the saved region is not a number, parseInt throws and the empty catch leaves
                // regionId at 0 and the filter region unchanged.
                int value = Integer.parseInt(prefs.getString("goodsRegion", ""));
                for (Option r : regions) {
                    if (r.getId().equals(value)) {
                        Integer idx = regions.indexOf(r);
                    }
                }

                // The parsed value is applied to the filter UI and to regionId, so the first page
                // request is already filtered by this region.
                setFilterRegion(value);
                regionId = value;
            } catch(Exception ex) {}

        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {

                // подгрузка следующей страницы при достижении конца списка или при первой загрузке,
                // но не пока идёт загрузка
                boolean loadMore =
                        (firstVisibleItem + visibleItemCount >= totalItemCount) && !loading && (firstVisibleItem > 0) && hasMoreItems
                                || initialLoad && !loading;
                if (loadMore) {
                    // The first qualifying event only arms the listener; from the next one, page
                    // goes 0 to 1 for the first load and grows by one per later load.
                    if (scrollArmed) {
                        selectedPosition = firstVisibleItem;
                        page++;
                        loading = true;
                        new ListLoadTask().execute();
                    } else {
                        scrollArmed = true;
                    }
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int,
     * int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        loadNotificationCount();
        if (intent != null) {

            intent.getExtras();
            // A positive id means the detail screen changed that goods, so only that row is
            // refetched.
            this.bid = intent.getLongExtra("com.zernovoz.zernovoz.BID", 0);
            selectedItem = new Goods();
            if (this.bid > 0) {
                new ItemUpdateTask().execute();
            }

            // The show flag asks for the whole list to be rebuilt from page 1.
            if (intent.getBooleanExtra("com.zernovoz.zernovoz.ISSHOW", false)) {
                goods.clear();
                selectedPosition = -1;
                page = 1;
                new ListLoadTask().execute();
            }
        }
    }

    @Override
    protected void onFilterApplied(FilterCriteria filterForm) {
        super.onFilterApplied(filterForm);
        // The form's regionStartId, myRequestOnly and regionEndId become the region,
        // only-available flag and filter value sent with each page.
        regionId = filterForm.regionStartId;
        onlyAvailable = filterForm.myRequestOnly;
        filterId = filterForm.regionEndId;
        selectedPosition = -1;
        goods.clear();
        this.page = 1;
        new ListLoadTask().execute();
    }

    /**
     * Получение списка предложений
     *
     */
    private class ListLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Строки страницы; в общий список они попадают в onPostExecute
         */
        private final ArrayList<Goods> pageGoods = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A refresh or filter change has just cleared the list, so a page still loading for
            // the old list is dropped: its onPostExecute does not run.
            if (listTask != null) {
                // cancel(false) lets the old background call finish but calls onCancelled instead
                // of onPostExecute, so its rows never reach the cleared list.
                listTask.cancel(false);
            }
            listTask = this;
            // Set here too, so loads started by refresh, filter or result also block the scroll
            // listener from starting another page meanwhile.
            loading = true;
            progressView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                final GoodsApi api = new GoodsApi(context);
                // The page is read into this task's own list; the list the adapter reads is
                // changed only on the UI thread.
                api.loadGoods(false, authToken, pageGoods, false, page, false, regionId, filterId, onlyAvailable, sortMode);
            } catch (Exception e) {
                Log.e(GoodsActivity.class.getSimpleName(), e.getMessage(), e);
                e.printStackTrace();
                // A non-empty return marks failure; onPostExecute toasts it but still appends
                // whatever rows pageGoods holds.
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return "";
        }

        protected void onPostExecute(final String str) {
            super.onPostExecute(str);
            // The count before the page is added tells whether this page added anything.
            previousCount = goods.size();
            goods.addAll(pageGoods);
            if (!TextUtils.isEmpty(str))
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();

            if (goods.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // Example: 20 rows before and 20 after means the page was empty, so hasMoreItems turns
            // false and the end-of-list branch of the scroll listener stops loading; any load that
            // adds rows turns it back on.
            hasMoreItems = previousCount != goods.size();
            // setAdapter moves the list back to its top, which is why the saved position is
            // restored just below.
            listView.setAdapter(adapter);

            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();

            // Only positions above 1 are restored; -1, 0 and 1 leave the list at its top.
            if (selectedPosition > 1) listView.setSelection(selectedPosition);
            // Cleared last, after the rows are shown, so the scroll listener cannot start the next
            // page while this one is being added.
            loading = false;
            initialLoad = false;

        }
    }

    /**
     * Обновляет только один элемент в списке на основе ID товара
     *
     */
    private class ItemUpdateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                final GoodsApi api = new GoodsApi(context);
                // Fills the fresh selectedItem created in onActivityResult with the server's copy
                // of goods bid.
                api.loadGoodById(bid, selectedItem, authToken);
            } catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return "";
        }

        protected void onPostExecute(final String str) {
            super.onPostExecute(str);
            // Counters are copied only after a call without error, into every row whose goods id
            // equals bid; rows with other ids are left alone.
            if (selectedItem != null && TextUtils.isEmpty(str)) {
                for (Goods goods : GoodsActivity.this.goods) {
                    if (goods.getGoodsId().equals(GoodsActivity.this.bid)) {
                        goods.showFlag = selectedItem.showFlag;
                        goods.orderCount = selectedItem.orderCount;
                        goods.showCount = selectedItem.showCount;
                        goods.requestCount = selectedItem.requestCount;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            // Runs whether or not the refetch failed; an error string is not shown to the user.
            progressView.setVisibility(View.GONE);
        }
    }
}
