/*
 * Login screen that checks the two fields, sends the credentials to a remote login service through
 * Volley and reports back on the UI thread. The Volley listeners never touch views; they post
 * Messages whose "ifshow" value picks the action in messageHandler: 3 network error, 4 wrong
 * login, 5 success, 6 re-enable the login button, 1 close with RESULT_OK, 2 login-failed dialog.
 * On success the username and the AppUtils.md5 result of the password are stored through
 * searchDevices.prefsEditor before the activity finishes.
 */
package com.pritavo.mainController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.pritavo.mainControllerDosing.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import app.dosing.AppUtils;

@SuppressLint("NewApi")
public class loadActivity extends AppCompatActivity {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button registerButton;
    /**
     * Progress dialog built only when code 5 arrives; codes 1 and 2 dismiss it, and code 1 is only
     * posted after code 5 has built it.
     */
    public AlertDialog loginDialog;
    /**
     * Static so the Volley listeners in login can reach it; it is created at the end of onCreate,
     * before a click on the login button can call login.
     */
    static Handler messageHandler;
    private TextView forgetPasswordView;
    /**
     * Replaced with a new queue each time onCreate runs; login receives it as a parameter.
     */
    public static RequestQueue requestQueue;


    /**
     * Queues a form POST and returns at once; the result comes later through one of the two
     * listeners, and both of them end by posting code 6, so the login button is re-enabled
     * whatever the outcome.
     */
    public void login(RequestQueue mQueue, final String user, final String password) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.vendor.example/app/function/phoneLogin.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("MyVolley", "login=" + response);
                        String loginFlag = response;
                        String bom = "\u00ef\u00bb\u00bf";

                        //some servers put a byte order mark in front, which arrives as three characters; remove it
                        if (response.startsWith(bom))  {
                            loginFlag = response.substring(3);
                        }
                        Log.d("MyVolley", "result=" + loginFlag);
                        Message msg;
                        Bundle b;
                        // Any reply ending in "OK" counts as success, even with other text before
                        // it; anything else, including an empty reply, is treated as a wrong
                        // login.
                        if (loginFlag.endsWith("OK")) {
                            //log in sucessfully and save the password
                            msg = new Message();
                            b = new Bundle();
                            b.putInt("ifshow", 5);
                            msg.setData(b);
                            messageHandler.sendMessage(msg);
                        }
                        else{//get the wrong login combination
                            msg = new Message();
                            b = new Bundle();
                            b.putInt("ifshow", 4);
                            msg.setData(b);
                            messageHandler.sendMessage(msg);
                        }
                        // Posted after 5 or 4, so the handler sees them in that order; with 5, the
                        // handler queues 1 behind this 6, so the button is re-enabled just before
                        // the activity finishes.
                        msg = new Message();
                        b = new Bundle();
                        b.putInt("ifshow", 6);
                        msg.setData(b);
                        messageHandler.sendMessage(msg);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server failure reports code 3 instead of 4, followed by the same
                // code 6.
                Log.e("MyVolley", error.getMessage(), error);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("ifshow", 3);
                msg.setData(b);
                messageHandler.sendMessage(msg);
                msg = new Message();
                b = new Bundle();
                b.putInt("ifshow", 6);
                msg.setData(b);
                messageHandler.sendMessage(msg);
            }
        }) {
            //set the header of the send request
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Charset", "UTF-8");
                return header;
            }

            @Override
            protected Map<String, String> getParams() {
                // Form fields: the typed username as is, and the password only after AppUtils.md5.
                Map<String, String> map = new HashMap<>();
                map.put("user", user);
                map.put("psw", AppUtils.md5(password) + "");
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before content is set, so it comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        super.setContentView(R.layout.diding_load);


        usernameEdit = (EditText) findViewById(R.id.user);
        passwordEdit = (EditText) findViewById(R.id.passward);
        ImageView undoButton = (ImageView) findViewById(R.id.undo);
        registerButton = (Button) findViewById(R.id.register);
        Button loginButton = (Button) findViewById(R.id.load);
        TextInputLayout findwrap_user = (TextInputLayout) findViewById(R.id.usernameWrapper);
        TextInputLayout findwrap_password = (TextInputLayout) findViewById(R.id.passwardWrapper);

        findwrap_user.setHint(getResources().getString(R.string.user));
        findwrap_password.setHint(getResources().getString(R.string.password));

        requestQueue = Volley.newRequestQueue(this);

        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.vendor.example/find_psw/find_psw.php"));
                startActivity(intent);
            }

        });
        // One listener serves the undo, register and login views and tells them apart by view id.
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.undo) {
                    loadActivity.this.finish();
                } else if (id == R.id.register) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.vendor.example/app/admin.php?type=reg"));
                    startActivity(intent);
                } else if (id == R.id.load) {
                    // Disabled at once so repeated taps do not queue several logins; it is
                    // re-enabled by the OK button of the empty-field dialogs or by code 6 after a
                    // reply.
                    loginButton.setEnabled(false);
                    // Only an exactly empty field is rejected, so a username of spaces passes; the
                    // username is checked first, so only one dialog shows at a time.
                    if (usernameEdit.getText().toString().equals("")) {
                        new AlertDialog.Builder(loadActivity.this)
                                .setMessage(getResources().getString(R.string.input_username))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loginButton.setEnabled(true);
                                    }
                                }).show();
                        usernameEdit.requestFocus();
                    } else if (passwordEdit.getText().toString().equals("")) {
                        new AlertDialog.Builder(loadActivity.this)
                                .setMessage(getResources().getString(R.string.input_passward))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loginButton.setEnabled(true);
                                    }
                                }).show();
                        passwordEdit.requestFocus();
                    } else {
                        // The thread only builds and enqueues the request through login; Volley
                        // does the network call and delivers the reply to the listeners.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("setwifi", "+ new thread to start the web!!! +");
                                //start the web download task in different thread
                                login(requestQueue, usernameEdit.getText().toString(), passwordEdit.getText().toString());
                            }
                        }).start();
                    }
                }
            }
        };
        undoButton.setOnClickListener(mOnClickListener);
        registerButton.setOnClickListener(mOnClickListener);
        loginButton.setOnClickListener(mOnClickListener);

        // Created without a Looper argument, so it binds to the thread running onCreate, the main
        // thread, and every ifshow action runs there.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int ifshow = msg.getData().getInt("ifshow");
                // Code 1 is the last step of a successful login: it closes the progress dialog and
                // returns RESULT_OK with an empty Intent to the activity that started this one.
                if (ifshow == 1) {
                    loginDialog.dismiss();
                    //send login sucessfully massage back to the main function
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK,intent);
                    loadActivity.this.finish();
                }
                else if (ifshow == 2) {
                    loginDialog.dismiss();
                    new AlertDialog.Builder(loadActivity.this)
                            .setMessage(getResources().getString(R.string.login_failed))
                            .setPositiveButton(getResources().getString(R.string.good), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else if (ifshow == 3) {
                    new AlertDialog.Builder(loadActivity.this)
                            .setMessage(getResources().getString(R.string.check_network))
                            .setPositiveButton(getResources().getString(R.string.good), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else if (ifshow == 4) {
                    // The typed username is added to the message, so the user sees which account
                    // was rejected.
                    new AlertDialog.Builder(loadActivity.this)
                            .setMessage(getResources().getString(R.string.login_incorrect) + " " + usernameEdit.getText())
                            .setPositiveButton(getResources().getString(R.string.good), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                } else if (ifshow == 5) {
                    // Code 5 shows a progress dialog that a touch outside cannot close, saves the
                    // username and the password's md5 result in searchDevices' preferences, and
                    // only after commit has written them posts code 1.
                    LayoutInflater inflater_login = getLayoutInflater();
                    final View layout_login = inflater_login.inflate(R.layout.dialog_logining, null);
                    AlertDialog.Builder login_ll = new AlertDialog.Builder(loadActivity.this);
                    login_ll.setView(layout_login);
                    loginDialog = login_ll.create();
                    loginDialog.show();
                    loginDialog.setCanceledOnTouchOutside(false);
                    Log.d("loginin", "1: ");
                    searchDevices.prefsEditor.putString("pritavo:username", usernameEdit.getText().toString());
                    searchDevices.prefsEditor.putString("pritavo:password", AppUtils.md5(passwordEdit.getText().toString()));

                    searchDevices.prefsEditor.commit();
                    msg = new Message();
                    Bundle b = new Bundle();
                    b.putInt("ifshow", 1);
                    msg.setData(b);
                    messageHandler.sendMessage(msg);
                } else if (ifshow == 6) {
                    // Code 6 re-enables the login button that the click handler disabled.
                    loginButton.setEnabled(true);
                }
            }
        };
    }

    /**
     * The lifecycle overrides only log and then defer to the superclass.
     */
    @Override
    protected void onDestroy() {
        Log.e("setwifi", "+ ON Destroy +");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.e("setwifi", "+ ON Pause +");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e("setwifi", "+ ON Resume +");
        super.onResume();
    }


}
