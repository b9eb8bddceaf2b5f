/*
 * Exercises the account flows end to end through the real screens: logging in, resetting the
 * password, registering with an SMS code, logging out and the authenticator service. Helpers build
 * the login and registration screens and fill forms through TestSupport. Each test then checks the
 * result in AccountManager, in the "mysettings" preferences or in the error text view. Server work
 * runs off the main thread, so tests poll with TestSupport.waitUntil before asserting. The
 * authenticator tests bind the service directly and capture its answers through the SYSTEM
 * response into the shared answers slot.
 */
package com.ralnovan.vezuzerno;

import static com.ralnovan.vezuzerno.TestSupport.error;
import static com.ralnovan.vezuzerno.TestSupport.text;
import static com.ralnovan.vezuzerno.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovan.vezuzerno.account.DeliverytemplateAuthenticatorService;
import com.ralnovan.vezuzerno.account.ElegionAccount;
import com.ralnovan.vezuzerno.activity.LoginActivity;
import com.ralnovan.vezuzerno.activity.RegistrationActivity;
import com.ralnovan.vezuzerno.api.LoginLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in, reset the password, register with the SMS code, log out, the account authenticator. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Used both as the account type and as the auth-token type when the token is read back.
     */
    private static final String TYPE = "com.ralnovan.elegion";

    /**
     * Intent may be null for a plain launch, or may come from another screen or the authenticator
     * so that the login screen knows who started it.
     */
    static LoginActivity loginScreen(Intent intent) {
        TestSupport.context();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Reads the stored account type, defaulting to 0; the tests expect the type given to register
     * after login and 0 after logout.
     */
    static int accountType() {
        return TestSupport.context().getSharedPreferences("mysettings", Context.MODE_PRIVATE).getInt("TYPE_ACCOUNT", 0);
    }

    @Test
    public void logInSavesAccountTokenAndType() {
        String phone = TestSupport.register("secret", 2);
        // Opening the login screen from the main screen's exit button starts it the same way a
        // user would.
        MainActivity main = NavigationTest.main();
        main.findViewById(R.id.exitMenu).performClick();
        LoginActivity a = loginScreen(shadowOf(main).getNextStartedActivity());
        // The login field starts with the phone prefix already typed.
        assertEquals("+7 (", text(a, R.id.login));
        type(a, R.id.login, phone);
        type(a, R.id.password, "secret");
        a.findViewById(R.id.btn_sign_in).performClick();
        // Sign-in finishes asynchronously; the activity finishing is the signal that it succeeded.
        TestSupport.waitUntil(a::isFinishing);

        AccountManager am = AccountManager.get(a);
        Account account = am.getAccountsByType(TYPE)[0];
        assertEquals(phone, account.name);
        assertEquals("secret", am.getPassword(account));
        assertEquals(2, accountType());
        // This assumes that logging in again with the same credentials returns the same token that
        // was stored on the account.
        assertEquals(LoginLoader.login(a, phone, "secret"), am.peekAuthToken(account, TYPE));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(phone, result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(am.peekAuthToken(account, TYPE), result.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        // On success the login screen also starts the main screen.
        assertEquals(MainActivity.class.getName(), NavigationTest.next(a));
    }

    @Test
    public void logInChecksPasswordAndShowsRefusal() {
        String phone = TestSupport.register("secret", 1);
        LoginActivity a = loginScreen(null);
        type(a, R.id.login, phone);
        // The first click has an empty password, so the field error shows and nothing is sent.
        a.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(a.getString(R.string.password), error(a, R.id.password));

        type(a, R.id.password, "wrong");
        a.findViewById(R.id.btn_sign_in).performClick();
        // The error view is empty until the server refusal arrives, so the wait ends on any text
        // at all.
        TestSupport.waitUntil(() -> text(a, R.id.textViewerror).length() > 0);
        assertEquals("Аккаунта с такин логином и паролем не существует!", text(a, R.id.textViewerror));
        assertFalse(a.isFinishing());
        // A refused login leaves the screen open and adds no account.
        assertEquals(0, AccountManager.get(a).getAccountsByType(TYPE).length);
    }

    @Test
    public void resetPasswordSendsNewOneOrShowsServerError() {
        String phone = TestSupport.register("secret", 1);
        LoginActivity a = loginScreen(null);
        type(a, R.id.login, phone);
        a.findViewById(R.id.tv_fogetPasword).performClick();
        TestSupport.waitUntil(() -> text(a, R.id.textViewerror).length() > 0);
        assertEquals("Пароль отправлен в смс!", text(a, R.id.textViewerror));
        // After the reset the old password no longer logs in, so the server has replaced it.
        assertNull(LoginLoader.login(a, phone, "secret"));

        type(a, R.id.login, "+7 (");
        a.findViewById(R.id.tv_fogetPasword).performClick();
        // The error view still holds the previous message, so the wait ends only when the text
        // stops starting with it.
        TestSupport.waitUntil(() -> !text(a, R.id.textViewerror).startsWith("Пароль"));
        assertEquals("Пользователь с таким телефоном не найден", text(a, R.id.textViewerror));
    }

    /** The registration screen as the login screen's link opens it. */
    static RegistrationActivity registrationScreen() {
        LoginActivity login = loginScreen(null);
        // The registration screen is opened through the login screen's link, so it receives the
        // intent that screen builds.
        login.findViewById(R.id.tv_registartion).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        // Idles the main looper so that work posted during setup has run before the test types.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    static void fillForm(RegistrationActivity r, String phone, String password) {
        type(r, R.id.login, phone);
        type(r, R.id.password, password);
        type(r, R.id.passwordRepeat, password);
        type(r, R.id.nameOrganization, "ИП Петров");
        type(r, R.id.name, "Пётр");
        ((Spinner) r.findViewById(R.id.typeRegistartion)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerWithSmsCodeThenLogIn() {
        RegistrationActivity r = registrationScreen();
        String phone = TestSupport.newPhone();
        fillForm(r, phone, "pass1");
        // The hint echoes the typed phone, so it must already hold the new number before the code
        // is asked for.
        assertEquals("Код будет выслан на номер " + phone, text(r, R.id.phoneValueText));
        // The SMS code is taken from what printedSmsCode captures while the block runs, so the
        // click and the wait belong inside it.
        String code = TestSupport.printedSmsCode(() -> {
            r.findViewById(R.id.btn_getCode).performClick();
            TestSupport.waitUntil(() -> text(r, R.id.textViewerror).length() > 0);
        });
        assertEquals("Смс с кодом активации отправлено! Оно придет в течение 5 минут", text(r, R.id.textViewerror));

        type(r, R.id.code, code);
        r.findViewById(R.id.btn_registartion).performClick();
        TestSupport.waitUntil(() -> text(r, R.id.textViewerror).startsWith("Регистрация"));
        assertEquals("Регистрация прошла успешно!", text(r, R.id.textViewerror));
        // The array lets the lambda hand the started intent out; the login screen is started some
        // time after the success message.
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(r).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(r.isFinishing());
        // The new credentials log in, so registration has stored them.
        assertNotNull(LoginLoader.login(r, phone, "pass1"));
    }

    @Test
    public void registrationFormChecksEveryField() {
        RegistrationActivity r = registrationScreen();
        // With the whole form empty, only the general message is expected at this point.
        r.findViewById(R.id.btn_registartion).performClick();
        assertEquals("Все поля обязательный для заполнения!", text(r, R.id.textViewerror));

        // A partial number counts as missing, and the repeat field differs from the empty
        // password, so every field gets its own error.
        type(r, R.id.login, "+7 (912) 34");
        type(r, R.id.passwordRepeat, "other");
        r.findViewById(R.id.btn_getCode).performClick();
        assertEquals("Телефон обязателен для заполенения!", error(r, R.id.login));
        assertEquals("Пароль обязателен для заполенения!", error(r, R.id.password));
        assertEquals("Пароли не совпадают!", error(r, R.id.passwordRepeat));
        assertEquals("Наименование организации или фамилия обязательно для заполенения!", error(r, R.id.nameOrganization));
        assertEquals("Имя обязательно для заполенения!", error(r, R.id.name));
        // The spinner's error sits on the view showing its current selection, child 0.
        TextView typeShown = (TextView) ((Spinner) r.findViewById(R.id.typeRegistartion)).getChildAt(0);
        assertEquals("Тип регистрации обязателен для выбора!", typeShown.getError().toString());
        assertEquals("Все поля обязательный для заполнения!", text(r, R.id.textViewerror));
        // With errors on the form the progress bar never shows, so no request was started.
        assertFalse(r.findViewById(R.id.progressbarh_view).isShown());
    }

    @Test
    public void registrationShowsServerErrors() {
        String taken = TestSupport.register("secret", 1);
        RegistrationActivity r = registrationScreen();
        fillForm(r, taken, "pass1");
        r.findViewById(R.id.btn_getCode).performClick();
        TestSupport.waitUntil(() -> text(r, R.id.textViewerror).length() > 0);
        // The phone was already registered above, so the server refuses at the code request.
        assertEquals("Пользователь с таким телефоном уже зарегистрирован", text(r, R.id.textViewerror));

        fillForm(r, TestSupport.newPhone(), "pass1");
        // Its result is discarded; the block only lets a code be sent for the new number.
        TestSupport.printedSmsCode(() -> {
            r.findViewById(R.id.btn_getCode).performClick();
            TestSupport.waitUntil(() -> text(r, R.id.textViewerror).startsWith("Смс"));
        });
        type(r, R.id.code, "99999");
        r.findViewById(R.id.btn_registartion).performClick();
        TestSupport.waitUntil(() -> !text(r, R.id.textViewerror).startsWith("Смс"));
        assertEquals("Неверный код из смс", text(r, R.id.textViewerror));
        // A wrong code leaves the screen open.
        assertFalse(r.isFinishing());
    }

    @Test
    public void logOutRemovesAccountAndRebuildsDrawer() {
        // Signing in first makes the exit button log out instead of opening the login screen.
        TestSupport.signIn(1);
        MainActivity a = NavigationTest.main();
        a.findViewById(R.id.exitMenu).performClick();
        assertEquals(0, AccountManager.get(a).getAccountsByType(TYPE).length);
        assertEquals(0, accountType());
        assertEquals(MainActivity.class.getName(), NavigationTest.next(a));
        // After logout the drawer is rebuilt with the log-in item and without the exit item.
        assertTrue(TestSupport.clickDrawer(a, R.id.action_in));
        assertFalse(TestSupport.clickDrawer(a, R.id.action_exit));
        assertEquals("Вход", NavigationTest.label(NavigationTest.main()));
    }

    @Test
    public void storedPasswordLogsInAgainWhenTokenIsMissing() {
        String phone = TestSupport.register("secret", 1);
        // An account with only a password and no token; the main screen still shows the signed-in
        // label, so the stored password is used to log in.
        AccountManager.get(TestSupport.context()).addAccountExplicitly(new ElegionAccount(phone), "secret", null);
        assertEquals("Выход", NavigationTest.label(NavigationTest.main()));

        AccountManager.get(TestSupport.context()).setPassword(new ElegionAccount(phone), "wrong");
        // A wrong stored password leaves the user signed out.
        assertEquals("Вход", NavigationTest.label(NavigationTest.main()));
    }

    /** The system's side of the authenticator: it binds the service and keeps the last answer. */
    static Bundle[] answers = new Bundle[1];

    static IAccountAuthenticator boundAuthenticator() {
        // The authenticator's binder serves only callers holding this permission, so it is granted
        // before binding.
        shadowOf((Application) TestSupport.context()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(DeliverytemplateAuthenticatorService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /**
     * onError fails the test with the service's message; onRequestContinued needs no action here.
     */
    static final IAccountAuthenticatorResponse SYSTEM = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            answers[0] = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            throw new AssertionError(message);
        }
    };

    @Test
    public void authenticatorGivesTokenOrAsksForLogin() throws Exception {
        String token = TestSupport.signIn(1);
        IAccountAuthenticator auth = boundAuthenticator();
        Account account = AccountManager.get(TestSupport.context()).getAccountsByType(TYPE)[0];
        auth.getAuthToken(SYSTEM, account, TYPE, new Bundle());
        // For a signed-in account the service answers with the stored token at once.
        assertEquals(token, answers[0].getString(AccountManager.KEY_AUTHTOKEN));

        Account stranger = new ElegionAccount(TestSupport.newPhone());
        AccountManager.get(TestSupport.context()).addAccountExplicitly(stranger, null, null);
        // An account with no password yields no token; the answer is an intent for the login
        // screen instead.
        auth.getAuthToken(SYSTEM, stranger, TYPE, new Bundle());
        Intent login = answers[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void addAccountGoesThroughLoginAndAnswersTheSystem() throws Exception {
        String phone = TestSupport.register("secret", 1);
        boundAuthenticator().addAccount(SYSTEM, TYPE, null, null, new Bundle());
        Intent intent = answers[0].getParcelable(AccountManager.KEY_INTENT);
        // Cleared so that the wait below sees only the answer sent after logging in.
        answers[0] = null;
        LoginActivity a = loginScreen(intent);
        type(a, R.id.login, phone);
        type(a, R.id.password, "secret");
        a.findViewById(R.id.btn_sign_in).performClick();
        // The login screen started from the authenticator's intent answers the system through the
        // response that intent carries, which lands in answers.
        TestSupport.waitUntil(() -> answers[0] != null);
        assertEquals(phone, answers[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, answers[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(LoginLoader.login(a, phone, "secret"), answers[0].getString(AccountManager.KEY_AUTHTOKEN));
    }
}
