/*
 * Signs the user in to VK and hands over to MainActivity. onCreate sets up AppPreferences and VK,
 * then goes straight to MainActivity when VK already reports an authorization, and otherwise shows
 * the login form with the 2FA code field hidden. The login button calls directAuth with the
 * username, the password and, once the field is visible, the code. Success stores the token and
 * user id, a 2FA request reveals the code field for the next attempt, and errors show a Toast.
 */
package com.elrorex.minivk.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.Toast;

import com.elrorex.minivk.AppPreferences;
import com.elrorex.minivk.api.VK;
import com.elrorex.minivkv.R;

public class AuthActivity extends Activity {
    private View actionBar;

    private EditText login;
    private EditText password;

    private EditText code;
    private View contentMain;
    private View codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences live in the app's private files directory; the trailing slash is part of the
        // base path given to AppPreferences.
        AppPreferences.initialize(getApplicationContext().getFilesDir().getAbsolutePath() + "/");

        VK.initialize();

        // Проверяем - не был ли авторизирован раньше пользователь
        if(VK.Instance.isAuthorized()) {
            loadMainActivity();
        } else {
            setContentView(R.layout.login_activity);

            login = (EditText) findViewById(R.id.login_username);
            password = (EditText) findViewById(R.id.login_password);
            code = (EditText) findViewById(R.id.login_2fa);
            codeText = findViewById(R.id.login_2fa_text);

            // onRequestAuth checks the code field's visibility to decide whether a code is sent,
            // so the field must start hidden.
            code.setVisibility(View.GONE);
            codeText.setVisibility(View.GONE);

            animateView(login);
            animateView(password);
        }
    }

    private void collectAndSendStatistics() {

    }

    private void loadMainActivity() {
        Intent appInit = new Intent();
        appInit.setClass(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared and it comes
        // to the front.
        appInit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(appInit);
    }

    private void animateView(View view) {
        // Fades a view from transparent to opaque over 750 ms.
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(750);

        view.startAnimation(alpha);
    }

    /**
     * Public with a single View argument, the form a layout's onClick attribute needs.
     */
    public void onRequestCodeHelp(View view) {
        AlertDialog.Builder dialogInfo = new AlertDialog.Builder(this);
        dialogInfo.setTitle("Не приходит код?");
        dialogInfo.setMessage("У ВК есть ограничение на число 2FA-запросов от сторонних приложений в день. Если Вам не приходят ни СМС, ни звонки-сбросы - воспользуйтесь резервным 8-значным кодом.");
        dialogInfo.setPositiveButton("Понял!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogInfo.show();
    }

    public void onRequestAuth(View view) {
        VK.Instance.directAuth(login.getText().toString(), password.getText().toString(),
                code.getVisibility() == View.VISIBLE ? code.getText().toString() : null, new VK.AuthorizationResponse() {
            @Override
            public void onSuccess(String authToken, String id) {
                // Token and id are saved before leaving; DialogActivity and NotificationService
                // later parse Data.id as an integer.
                AppPreferences.getInstance().Data.apiToken = authToken;
                AppPreferences.getInstance().Data.id = id;
                AppPreferences.getInstance().save();

                // Switching to the UI thread lets each callback here run on any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMainActivity();
                    }
                });
            }

            @Override
            public void on2FARequired(String sid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        code.setVisibility(View.VISIBLE);
                        codeText.setVisibility(View.VISIBLE);

                        animateView(code);
                        animateView(codeText);
                    }
                });
            }

            @Override
            public void onError(final String err) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AuthActivity.this, "Произошла ошибка: " + err, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
