/*
 * Decides at start-up whether the user can go straight to the home screen or must sign in. With no
 * network and a stored user name, it opens HomeActivity at once. Otherwise it prefills the saved
 * credentials and runs CheckSessionTask, which asks the server whether the current session is
 * valid and then either finishes login or falls back to autoLogin. autoLogin runs AutoLoginTask
 * with the field values, and its "success" result, like a valid session, ends in finishLogin,
 * which starts NoticeService and HomeActivity and closes this screen. The login button first
 * requires the user name to pass a phone or e-mail check, and clears the help chat table.
 */
package net.fenlalor.cloudapp.lrr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import net.fenlalor.cloudapp.R;
import net.fenlalor.cloudapp.config.config;
import net.fenlalor.cloudapp.db.DBManager;
import net.fenlalor.cloudapp.home.BaseHideInputActivity;
import net.fenlalor.cloudapp.home.HomeActivity;
import net.fenlalor.cloudapp.notice.NoticeService;
import net.fenlalor.cloudapp.tool.AutoLoginTask;
import net.fenlalor.cloudapp.tool.AutoLoginXmppTask;
import net.fenlalor.cloudapp.tool.CheckUtils;
import net.fenlalor.cloudapp.tool.HttpUtils;
import net.fenlalor.cloudapp.tool.TaskCallback;
import net.fenlalor.cloudapp.tool.ValidateTools;

import org.apache.http.util.TextUtils;
import org.json.JSONObject;

/**
 * 平台登录界面
 *
 */
public class LoginActivity extends BaseHideInputActivity implements View.OnClickListener {
    private EditText usernameTxt = null;
    private EditText passwordTxt = null;
    private View mProgressView = null;
    private Button registerBtn = null;
    private Button loginBtn = null;
    private Button resertpasswordBtn = null;
    /**
     * Passed to AutoLoginTask; it is always true on this screen.
     */
    private final boolean isAutoLogin = true;
    private Intent intent;
    private SharedPreferences sp;
    private LinearLayout progressbarLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Created here because a login click clears the help chat table through it.
        dbManager = new DBManager(this, config.DATABASE_VERSION);

        sp = getSharedPreferences("userInfo", MODE_PRIVATE);

        //无网络并且缓存中存在用户信息
        System.out.println("网络连接情况:"+!CheckUtils.checkNetwork(this));
        // Offline shortcut. Only a stored user name is required; the password is not looked at and
        // no server check is made.
        if (!CheckUtils.checkNetwork(this) && !TextUtils.isEmpty(sp.getString("iclinicaluser", ""))) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else {
            initView();
            //如果缓存中有用户登录名和密码，则认为是登录状态，需要进行用户信息校验
            if (!TextUtils.isEmpty(usernameTxt.getText()) && !TextUtils.isEmpty(passwordTxt.getText())) {
                // The spinner shows only when both fields were prefilled, since only then can the
                // session check lead on to an automatic login.
                showProgress(true);//显示登录进度
            }
            // The session check runs even with empty fields. If the session is invalid, autoLogin
            // does nothing when either field is empty, which leaves the form for manual entry.
            new CheckSessionTask().execute();
        }
    }

    private void initView() {
        progressbarLayout = (LinearLayout)findViewById(R.id.progressbarLayout);
        mProgressView = findViewById(R.id.progressbar);
        usernameTxt = (EditText)findViewById(R.id.username);
        passwordTxt = (EditText)findViewById(R.id.password);
        registerBtn = (Button)findViewById(R.id.registerBtn);
        registerBtn.setOnClickListener(this);
        loginBtn = (Button)findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(this);
        loginBtn.setEnabled(true);
        resertpasswordBtn = (Button)findViewById(R.id.resertpasswordBtn);
        resertpasswordBtn.setOnClickListener(this);

        usernameTxt.setText(sp.getString("iclinicaluser", ""));
        passwordTxt.setText(sp.getString("iclinicalpass", ""));
    }

    /**
     * 自动登录，登录综合平台用户
     */
    private void autoLogin() {
        // 获取用户名,密码
        String username = usernameTxt.getText().toString();
        String password = passwordTxt.getText().toString();
        // If the user name or password is empty, nothing happens and no message is shown.
        if (!"".equals(username) && !"".equals(password)) {
            showProgress(true);
            AutoLoginXmppTask xmppTask = new AutoLoginXmppTask();
            // Callback for the XMPP login task. A non-empty result is shown as a toast, and login
            // then finishes regardless.
            xmppTask.setCallBack(new TaskCallback() {
                @Override
                public void doback(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
                    }
                    finishLogin();
                }
            });

            AutoLoginTask loginTask = new AutoLoginTask(this, isAutoLogin, username, password);
            loginTask.setCallBack(new TaskCallback() {
                @Override
                public void doback(String result) {
                    System.out.println(result);
                    // "failure" means the credentials were rejected, so the password field is
                    // cleared for retyping. "error" keeps both fields and asks the user to retry.
                    // Any result other than these and "success" is ignored.
                    if (result.equals("failure")) {
                        showProgress(false);
                        Toast.makeText(LoginActivity.this, R.string.result503, Toast.LENGTH_SHORT).show();
                        passwordTxt = (EditText)findViewById(R.id.password);
                        passwordTxt.setText("");
                    } else if(result.equals("error")){
                        showProgress(false);
                        Toast.makeText(LoginActivity.this, "网络连接出错, 请重试!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (result.equals("success")) {
                            finishLogin();
                        }
                    }
                }
            });
            loginTask.execute();
        }
    }

    /**
     * 登录成功后的统一处理
     */
    private void finishLogin(){
        showProgress(false);
        System.out.println("启动服务");
        Intent myIntent = new Intent(
                LoginActivity.this,
                NoticeService.class);
        // Started on both paths through here, after a valid session and after a successful
        // automatic login. The offline shortcut in onCreate does not pass through here.
        startService(myIntent);
        intent = new Intent();
        intent.setClass(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Looks at no more than 30 running services and returns true on the first whose class name
     * equals className exactly. An empty list returns false.
     */
    public boolean isServiceRunning(Context mContext, String className) {

        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set immediately, then set again to the same value when the fade of the
        // progress view ends.
        progressbarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressbarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        // Only register and reset-password are blocked while progress shows; the login button
        // stays clickable.
        registerBtn.setClickable(!show);
        resertpasswordBtn.setClickable(!show);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginBtn:
                String username = usernameTxt.getText().toString();

                // The user name must pass either the phone check or the e-mail check. The password
                // is not checked here, and autoLogin silently ignores an empty one.
                if (ValidateTools.Mobile(username) == true || ValidateTools.Email(username) == true) {
                    //清空之前的聊天记录
                    dbManager.clearHelpChatTable();
                    autoLogin();
                } else {
                    //手机号格式不正确
                    Toast.makeText(LoginActivity.this, R.string.result507, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.registerBtn:
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.resertpasswordBtn:
                intent = new Intent(this, ResetPasswordActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 检查session是否有效，无效时重新登录
     */
    class CheckSessionTask extends AsyncTask<Void, Void, Boolean> {

        CheckSessionTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i("Login", "检查session是否有效");
            // Starts as "needs re-login"; only a "200" result from the query endpoint turns it
            // off.
            boolean needRelogin = true;
            String url = "http://api.medcloud.example/rest/user/query";
            String entity = "";
            // Sent with an empty query string, so no user name or password goes with this request.
            String resultData = HttpUtils.executeHttpGet(url, entity);

            try {
                JSONObject jsonObject = new JSONObject(resultData);
                String result = jsonObject.getString("result");
                if ("200".equals(result)) {
                    needRelogin = false;
                } else {
                    Log.i("Login", "session无效,需要重新登录");
                    needRelogin = true;
                }
            } catch (Exception e) {
                // A network failure or an unparseable reply is treated the same as an invalid
                // session.
                needRelogin = true;
                e.printStackTrace();
            }
            return needRelogin;
        }

        @Override
        protected void onPostExecute(final Boolean needRelogin) {
            // The spinner shown in onCreate is hidden first; autoLogin shows it again if it goes
            // on with a login.
            showProgress(false);
            if (!needRelogin) {
                finishLogin();
            } else {
                autoLogin();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
