/*
 * Robolectric tests that drive the forum and the two blacklists (bad cargo owners and bad
 * carriers) through their real activities and the APIs behind them. Each test seeds data through
 * ForumApi or BadGoodsOwnerApi under a key from TestSupport.signIn, then opens one screen after
 * another. Each next screen is built from the Intent the previous one sent, through next(). The
 * tests wait on the screens' loading flags with TestSupport.waitUntil and read rows by inflating
 * them straight from the list adapters. Theme and review texts carry System.nanoTime(), so each
 * asserted text matches only the row that test created.
 */
package com.ralnovan.vezuzerno.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovan.vezuzerno.MainActivity;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.TestSupport;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.badgoddsowner.BadGood;
import com.ralnovan.vezuzerno.badgoddsowner.BadGoodsActivity;
import com.ralnovan.vezuzerno.badgoddsowner.BadGoodsAddActivity;
import com.ralnovan.vezuzerno.badgoddsowner.BadGoodsOwnerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

// The forum and the two blacklists, reached from the side drawer
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    // The main screen's drawer item "Форум" opens the theme list
    private static ForumActivity openForum() {
        TestSupport.context();
        // setup() runs create, start and resume, so the drawer exists before clickDrawer looks for
        // its item.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.clickDrawer(main, R.id.action_forum);
        // The drawer click only records an Intent; the forum activity exists only once next()
        // builds it from that Intent.
        ForumActivity forum = next(main);
        // Waits for the first page of themes, so callers can read rows at once.
        TestSupport.waitUntil(() -> !forum.loading);
        return forum;
    }

    // The screen the activity started last, built from the very Intent it sent
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) {
        // The shadow hands out each started Intent once. If nothing was started this is null, and
        // getComponent() below throws NullPointerException instead of failing an assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class comes from the Intent's component, so one helper serves every screen. The
            // cast is unchecked: a wrong T at the call site only fails as ClassCastException on
            // assignment.
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Building from the same Intent carries its extras (for example TYPEBADFORM) into the
            // new activity. visible() attaches the window so clicks and list layout work.
            return Robolectric.buildActivity(c, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row, so any position can be read
        // whether or not the ListView has laid it out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static Theme postTheme(String key, String name) throws Exception {
        Theme t = new Theme();
        t.apiKey = key;
        t.name = name;
        t.content = "Описание: " + name;
        // postTheme returns the empty string on success and an error text otherwise, which then
        // shows in the assertion failure.
        assertEquals("", new ForumApi(TestSupport.context()).postTheme(t));
        return t;
    }

    private static ListView themes(Activity a) {
        // Forum and blacklist screens share the R.id.listViews id, so this also serves
        // BadGoodsActivity.
        return (ListView) a.findViewById(R.id.listViews);
    }

    // The list shows the newest 20 themes; scrolling to its end loads the next page
    @Test
    public void forumListsThemesPageByPage() throws Exception {
        String key = TestSupport.signIn(1);
        String tag = "Тема " + System.nanoTime() + " №";
        // 21 themes are one more than the 20-row page. Newest first, row 0 is №21 and №1 lands at
        // index 20, the first row of page 2.
        for (int i = 1; i <= 21; i++) {
            postTheme(key, tag + i);
        }
        ForumActivity forum = openForum();
        ListView list = themes(forum);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(tag + 21, rowText(list, 0, R.id.nameTheme));
        assertEquals("Ответов нет", rowText(list, 0, R.id.lastAnswer));

        // Selecting index 19, the last row of page 1, reaches the list's end and starts loading
        // page 2.
        list.setSelection(19);
        // Both conditions are needed: the count passes 20 as rows arrive, and loading clears when
        // the page is done.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() > 20 && !forum.loading);
        assertEquals(tag + 1, rowText(list, 20, R.id.nameTheme));
    }

    // A theme row opens the theme with its comments; logged out, the comment form stays hidden
    @Test
    public void themeRowOpensThemeWithComments() throws Exception {
        String key = TestSupport.signIn(2);
        String name = "Обсуждение " + System.nanoTime();
        postTheme(key, name);
        ForumApi api = new ForumApi(TestSupport.context());
        // The newest theme comes first, so entry 0 of the first page is the one just posted; its
        // themeId is where the comments go.
        long id = api.loadThemes(new java.util.ArrayList<>(), false, 1, false).get(0).themeId;
        api.postMessage(id, key, "Первый ответ");
        api.postMessage(id, key, "Второй ответ");
        // Seeding ran signed in; signing out now makes the screens below run logged out.
        TestSupport.signOut();

        ForumActivity forum = openForum();
        ListView list = themes(forum);
        assertEquals(name, rowText(list, 0, R.id.nameTheme));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ForumShowActivity show = next(forum);
        ListView comments = (ListView) show.findViewById(R.id.listViews);
        // The adapter is set only once the comments have loaded, so it is checked for null before
        // its count.
        TestSupport.waitUntil(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2);

        assertEquals(name, ((TextView) show.findViewById(R.id.theme)).getText().toString());
        assertEquals("Описание: " + name, ((TextView) show.findViewById(R.id.description)).getText().toString());
        // Comments are shown newest first: the second reply is row 0 and the first reply row 1.
        assertEquals("Второй ответ", rowText(comments, 0, R.id.comment));
        assertEquals("Первый ответ", rowText(comments, 1, R.id.comment));
        // Logged out, the whole comment input block is GONE, not only disabled.
        assertEquals(View.GONE, show.findViewById(R.id.commentLayout).getVisibility());
    }

    // A logged-in user's comment is sent and the list reloads with it; an empty one is ignored
    @Test
    public void commentIsAddedAndEmptyCommentIgnored() throws Exception {
        String key = TestSupport.signIn(1);
        String name = "Вопрос " + System.nanoTime();
        postTheme(key, name);
        ForumActivity forum = openForum();
        ListView list = themes(forum);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        ForumShowActivity show = next(forum);
        ListView comments = (ListView) show.findViewById(R.id.listViews);
        TestSupport.waitUntil(() -> comments.getAdapter() != null);
        // With no comments yet the list is laid out with height 0.
        assertEquals(0, comments.getLayoutParams().height);
        assertEquals(View.VISIBLE, show.findViewById(R.id.commentLayout).getVisibility());
        EditText input = (EditText) show.findViewById(R.id.textComment);
        Button send = (Button) show.findViewById(R.id.btn_commit);

        // The input is still empty, so this click must not start a send; sending stays false
        // straight after it.
        send.performClick();
        assertFalse(show.sending);

        input.setText("Есть машина на завтра");
        send.performClick();
        // After the send the comment list reloads; waiting on both the count and sending avoids
        // reading mid-reload.
        TestSupport.waitUntil(() -> comments.getAdapter().getCount() == 1 && !show.sending);
        assertEquals("Есть машина на завтра", rowText(comments, 0, R.id.comment));
        // The input is cleared after a successful send, and no toast was shown.
        assertEquals("", input.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        // while the reload after a second comment runs, the list keeps the rows its view knows
        input.setText("И на послезавтра");
        send.performClick();
        TestSupport.waitUntil(() -> !show.sending);
        // While the second reload runs, the ListView's count and its adapter's count must agree,
        // so the view never reads rows its adapter lacks.
        assertEquals(comments.getCount(), comments.getAdapter().getCount());
        TestSupport.waitUntil(() -> comments.getAdapter().getCount() == 2);
    }

    // Scroll callbacks before page 1 arrives start no other load; a refresh while
    // page 2 loads shows page 1 alone
    @Test
    public void listsLoadOnePageAtATimeAndRefreshDropsARunningLoad() throws Exception {
        String key = TestSupport.signIn(1);
        String tag = "Страница " + System.nanoTime() + " №";
        // "goods" selects the bad cargo owners list; the forum tests use "cars" for carriers.
        BadGoodsOwnerApi blacklist = new BadGoodsOwnerApi(TestSupport.context(), "goods");
        for (int i = 1; i <= 21; i++) {
            BadGood owner = new BadGood();
            // The author's api key travels in note.
            owner.note = key;
            owner.message = tag + i;
            // Each pass adds one owner review and one theme with the same text, so both lists get
            // 21 rows with the same newest entry.
            blacklist.addOwner(owner);
            postTheme(key, tag + i);
        }
        // TYPEBADFORM tells BadGoodsActivity which of the two lists to show.
        Intent goods = new Intent(TestSupport.context(), BadGoodsActivity.class).putExtra("TYPEBADFORM", "goods");
        // arguments run left to right: page 1 is held back from the screen's start
        ListView list = TestSupport.pagesOneAtATime(TestSupport.holdTasks(), Robolectric.buildActivity(ForumActivity.class).setup().get());
        assertEquals(tag + 21, rowText(list, 0, R.id.nameTheme));
        // The same check for the blacklist screen, again with page 1 held back while the activity
        // is built.
        list = TestSupport.pagesOneAtATime(TestSupport.holdTasks(), Robolectric.buildActivity(BadGoodsActivity.class, goods).setup().get());
        assertEquals(tag + 21, rowText(list, 0, R.id.message));
    }

    // Logged out, a theme or review sent from its form is reported as not added
    @Test
    public void loggedOutThemeAndReviewAreNotReportedAdded() {
        // Signed out, the add form still accepts input, and the failure comes back as text in
        // textViewerror.
        TestSupport.signOut();
        ForumAddActivity add = Robolectric.buildActivity(ForumAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.theme)).setText("Тема без входа");
        ((EditText) add.findViewById(R.id.description)).setText("Описание");
        add.findViewById(R.id.btn_commit).performClick();
        // The error text is set asynchronously, so the test waits for any text before comparing
        // it.
        TestSupport.waitUntil(() -> TestSupport.text(add, R.id.textViewerror).length() > 0);
        assertEquals("Тема не добавлена!Необходимо авторизоваться!", TestSupport.text(add, R.id.textViewerror));

        // "cars" makes it the carrier review form.
        Intent intent = new Intent(add, BadGoodsAddActivity.class).putExtra("TYPEBADFORM", "cars");
        BadGoodsAddActivity review = Robolectric.buildActivity(BadGoodsAddActivity.class, intent).setup().get();
        ((EditText) review.findViewById(R.id.description)).setText("Отзыв без входа");
        review.findViewById(R.id.btn_commit).performClick();
        TestSupport.waitUntil(() -> TestSupport.text(review, R.id.textViewerror).length() > 0);
        // Only the ending is compared, the part the review form shares with the theme form's
        // message.
        assertTrue(TestSupport.text(review, R.id.textViewerror).endsWith("Необходимо авторизоваться!"));
    }

    // A blacklist row keeps the author's phone; a theme's comments page holds that theme's alone
    @Test
    public void blacklistRowHasPhoneAndCommentsPageHasItsThemeOnly() throws Exception {
        // register returns the phone number used as the login; login then returns the api key.
        String phone = TestSupport.register("secret", 2);
        String key = LoginLoader.login(TestSupport.context(), phone, "secret");
        BadGood owner = new BadGood();
        owner.note = key;
        owner.message = "С телефоном " + System.nanoTime();
        BadGoodsOwnerApi blacklist = new BadGoodsOwnerApi(TestSupport.context(), "cars");
        assertEquals("", blacklist.addOwner(owner));
        BadGood row = blacklist.fetchOwners(new ArrayList<>(), false, 1, false).get(0);
        assertEquals(owner.message, row.message);
        // The stored phone drops plus signs, spaces, parentheses and hyphens, so a number written
        // with them is compared as bare digits.
        assertEquals(phone.replaceAll("[+ ()-]", ""), row.phone);

        ForumApi api = new ForumApi(TestSupport.context());
        postTheme(key, "Первая " + System.nanoTime());
        // Entry 0 of page 1 is the newest theme, here the one named "Первая".
        long first = api.loadThemes(new ArrayList<>(), false, 1, false).get(0).themeId;
        api.postMessage(first, key, "К первой");
        postTheme(key, "Вторая " + System.nanoTime());
        // The second theme, now the newest, gets its own comment, which must not show under the
        // first.
        api.postMessage(api.loadThemes(new ArrayList<>(), false, 1, false).get(0).themeId, key, "Ко второй");
        // Comments are fetched by theme id, so only "К первой" comes back for the first theme.
        ArrayList<Comment> comments = api.loadComments(first, new ArrayList<>(), false, 1, false);
        assertEquals(1, comments.size());
        assertEquals("К первой", comments.get(0).message);
    }

    // The menu opens the new-theme form; after sending, "Закрыть" opens the list holding it
    @Test
    public void addedThemeShowsInTheList() {
        TestSupport.signIn(2);
        ForumActivity forum = openForum();
        // The add item is in the options menu; clickMenuItem fires it as a user tap would.
        shadowOf(forum).clickMenuItem(R.id.action_addTheme);
        ForumAddActivity add = next(forum);
        String name = "Новая тема " + System.nanoTime();
        ((EditText) add.findViewById(R.id.theme)).setText(name);
        ((EditText) add.findViewById(R.id.description)).setText("Ищу попутный груз");
        Button commit = (Button) add.findViewById(R.id.btn_commit);
        commit.performClick();
        TextView status = (TextView) add.findViewById(R.id.textViewerror);
        // On success the commit button's label turns to "Закрыть", which is the signal waited for.
        TestSupport.waitUntil(() -> commit.getText().toString().equals("Закрыть"));
        assertEquals("Тема добавлена успешно!", status.getText().toString());

        // The same button, now "Закрыть", opens the theme list instead of sending again.
        commit.performClick();
        ForumActivity back = next(add);
        TestSupport.waitUntil(() -> !back.loading);
        // The newly added theme is the newest, so it is row 0 of the reopened list.
        assertEquals(name, rowText(themes(back), 0, R.id.nameTheme));
    }

    // The theme form's checks: each empty field is marked, with the summary line; logged out there is no add item
    @Test
    public void themeFormRefusesEmptyFieldsAndLoggedOutUserCannotAdd() {
        // Opened before any signIn call in this test; the menu below is the logged-out variant.
        ForumActivity loggedOut = openForum();
        RoboMenu menu = new RoboMenu(loggedOut);
        // The menu is built directly into a RoboMenu so the item's visibility can be read without
        // showing it.
        loggedOut.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_addTheme).isVisible());

        TestSupport.signIn(1);
        // With a user now signed in, the form is built straight from an Intent; no menu item is
        // needed to reach it.
        ForumAddActivity add = Robolectric.buildActivity(ForumAddActivity.class,
                new Intent(loggedOut, ForumAddActivity.class)).setup().get();
        EditText theme = (EditText) add.findViewById(R.id.theme);
        EditText description = (EditText) add.findViewById(R.id.description);
        TextView status = (TextView) add.findViewById(R.id.textViewerror);
        theme.setText("Тема без описания");
        add.findViewById(R.id.btn_commit).performClick();
        // Only the empty field gets an error; the filled theme keeps none.
        assertEquals("Описание обязательно!", description.getError().toString());
        assertNull(theme.getError());
        assertEquals("Не заполнены обязательные поля!", status.getText().toString());

        // The fields are swapped: now the theme is empty and the description filled.
        theme.setText("");
        description.setText("Описание без темы");
        add.findViewById(R.id.btn_commit).performClick();
        assertEquals("Наименование обязательно!", theme.getError().toString());
        assertEquals("Не заполнены обязательные поля!", status.getText().toString());
    }

    // The forum's links open the bad cargo owners list, and from it the bad carriers list
    @Test
    public void forumOpensBothBlacklists() throws Exception {
        String key = TestSupport.signIn(2);
        BadGood owner = new BadGood();
        owner.note = key;
        owner.message = "Не оплатил рейс " + System.nanoTime();
        // One review goes to each list, so each screen below can be checked for its own row.
        new BadGoodsOwnerApi(TestSupport.context(), "goods").addOwner(owner);
        BadGood carrier = new BadGood();
        carrier.note = key;
        carrier.message = "Сорвал погрузку " + System.nanoTime();
        new BadGoodsOwnerApi(TestSupport.context(), "cars").addOwner(carrier);

        ForumActivity forum = openForum();
        forum.findViewById(R.id.badGoods).performClick();
        BadGoodsActivity goods = next(forum);
        // Both flags must clear; needsReload alone or loading alone may still leave the old list
        // shown.
        TestSupport.waitUntil(() -> !goods.loading && !goods.needsReload);
        assertEquals("Недоб. грузовладельцы", goods.getTitle().toString());
        assertEquals(owner.message, rowText(themes(goods), 0, R.id.message));
        // The date column shows the day the review was written, formatted dd.MM.yyyy, here today.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()),
                rowText(themes(goods), 0, R.id.dateWrite));

        // badItem links to the other list; its label is split over two lines.
        TextView other = (TextView) goods.findViewById(R.id.badItem);
        assertEquals("Недобросовестные\nперевозчики", other.getText().toString());
        other.performClick();
        BadGoodsActivity cars = next(goods);
        TestSupport.waitUntil(() -> !cars.loading && !cars.needsReload);
        // The title follows the list type passed along in the Intent.
        assertEquals("Недоб. перевозчики", cars.getTitle().toString());
        assertEquals(carrier.message, rowText(themes(cars), 0, R.id.message));
    }

    // A review added from a blacklist's menu shows in that list after "Закрыть"
    @Test
    public void addedReviewShowsInItsBlacklist() {
        TestSupport.signIn(1);
        ForumActivity forum = openForum();
        // badCars opens the carrier list directly, unlike badGoods, which opens the cargo owners
        // list.
        forum.findViewById(R.id.badCars).performClick();
        BadGoodsActivity cars = next(forum);
        shadowOf(cars).clickMenuItem(R.id.action_addBadGoods);
        BadGoodsAddActivity add = next(cars);
        // The add form takes its title from the list type it was opened for.
        assertEquals("Недоб. перевозчики", add.getTitle().toString());
        String text = "Пропал с грузом " + System.nanoTime();
        ((EditText) add.findViewById(R.id.description)).setText(text);
        Button commit = (Button) add.findViewById(R.id.btn_commit);
        commit.performClick();
        TestSupport.waitUntil(() -> commit.getText().toString().equals("Закрыть"));
        assertEquals("Отзыв добавлен успешно!", ((TextView) add.findViewById(R.id.textViewerror)).getText().toString());

        // The second click on the "Закрыть" button returns to the carrier list.
        commit.performClick();
        BadGoodsActivity back = next(add);
        TestSupport.waitUntil(() -> !back.loading && !back.needsReload);
        assertEquals("Недоб. перевозчики", back.getTitle().toString());
        assertEquals(text, rowText(themes(back), 0, R.id.message));
    }

    // The review form's checks: an empty review is refused; logged out there is no add item
    @Test
    public void reviewFormRefusesEmptyTextAndLoggedOutUserCannotAdd() {
        ForumActivity forum = openForum();
        forum.findViewById(R.id.badGoods).performClick();
        BadGoodsActivity goods = next(forum);
        RoboMenu menu = new RoboMenu(goods);
        goods.onCreateOptionsMenu(menu);
        // Logged out, the blacklist's add item is hidden.
        assertFalse(menu.findItem(R.id.action_addBadGoods).isVisible());

        Intent intent = new Intent(goods, BadGoodsAddActivity.class).putExtra("TYPEBADFORM", "goods");
        BadGoodsAddActivity add = Robolectric.buildActivity(BadGoodsAddActivity.class, intent).setup().get();
        // With the description left empty, commit only marks the field and sets the summary line.
        add.findViewById(R.id.btn_commit).performClick();
        assertEquals("Текст обязателен!", ((EditText) add.findViewById(R.id.description)).getError().toString());
        assertEquals("Не заполнены обязательные поля!", ((TextView) add.findViewById(R.id.textViewerror)).getText().toString());
    }
}
