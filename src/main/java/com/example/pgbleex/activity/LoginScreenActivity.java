/*
 * Signs the user in from a username and password form and opens the main screen when the server
 * accepts them. ButterKnife binds the fields and the login button in onCreate, so a tap calls
 * login(). login() checks both fields are non-empty and then sends a Retrofit login request in the
 * background. On a success status it stores the returned token and user code in preferences and
 * replaces itself with MainActivity.
 */
package com.example.pgbleex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.example.pgbleex.BuildConfig;
import com.example.pgbleex.util.MyApp;
import com.example.pgbleex.webapi.ApiRestClient;
import com.example.pgbleex.webapi.LoginRequestBean;
import com.example.pgbleex.webapi.LoginResponseBean;
import com.example.pgbleex.webapi.URLS;
import com.example.pgbleex.webapi.WebService;
import com.tratagroup.irxretailerdemo.R;

import retrofit2.Call;
import retrofit2.Response;

public class LoginScreenActivity extends AppCompatActivity {
    ProgressDialog progressDialog;

    @BindView(R.id.input_username) EditText input_username;
    @BindView(R.id.input_password) EditText input_password;

    @OnClick(R.id.btn_login) public void login() {


        // The username is checked first, so if both fields are empty only the username message
        // appears.
        if (input_username.getText().length() == 0) {
            MyApp.showToast(LoginScreenActivity.this, getString(R.string.er_username));
        }
        else
           if(input_password.getText().length()==0)
           {
               MyApp.showToast(LoginScreenActivity.this, getString(R.string.er_password));
           }
        else
        {
            String userName = input_username.getText().toString();
            String password= input_password.getText().toString();

            // The base URL comes from the MYAPPURL system property when one is set, and otherwise
            // from the build constant.
            WebService webService = new ApiRestClient().getWebService(System.getProperty("MYAPPURL", BuildConfig.MYAPPURL));
            LoginRequestBean userinfo=new LoginRequestBean();
            userinfo.id=userName;
            userinfo.password=password;
            Call<LoginResponseBean> userInfoCall = webService.login(userinfo);


            // The dialog is shown before the call is queued, and each callback path dismisses it.
            progressDialog = new ProgressDialog(LoginScreenActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
            //call the login service
            userInfoCall.enqueue(new retrofit2.Callback<LoginResponseBean>() {
                @Override
                public void onResponse(Call<LoginResponseBean> call, Response<LoginResponseBean> response) {
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        LoginResponseBean loginResponse = response.body();
                        // The status is compared with the SUCCESS constant, ignoring case, and any
                        // other status shows the server's error message as a toast.
                        if(loginResponse.statusCode.equalsIgnoreCase(URLS.KEY_VALUE.SUCCESS))
                        {
                            //save the login keys in sharedpreference
                            MyApp.USERPreferences.setToken(LoginScreenActivity.this,loginResponse.data.token);
                            MyApp.USERPreferences.setUserCode(LoginScreenActivity.this,loginResponse.data.userCode);
                            startActivity(new Intent(LoginScreenActivity.this, MainActivity.class));
                            // Finishing removes the login screen from the back stack, so pressing
                            // back in MainActivity does not return here.
                            finish();
                        }
                        else
                        {
                            Toast.makeText(LoginScreenActivity.this,loginResponse.error.message,Toast.LENGTH_SHORT).show();
                        }



                    }
                }
                @Override
                public void onFailure(Call<LoginResponseBean> call, Throwable throwable) {
                    progressDialog.dismiss();
                    Toast.makeText(LoginScreenActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Binding must come after setContentView, because the views are looked up in the layout
        // just inflated.
        ButterKnife.bind(this);


    }




}
