package com.welleren.android.client3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.welleren.android.client3.fragments.ForgotPasswordFragment;
import com.welleren.android.client3.fragments.ResetPasswordFragment;

/**
 * Forgot password (then the reset with the code that was sent) or, in the other mode, resend the
 * account verification. ForgotPasswordFragment reads the mode from the "page_mode" extra.
 */
public class PasswordResetActivity extends AppCompatActivity
        implements ForgotPasswordFragment.ForgotPasswordListener, ResetPasswordFragment.ResetPasswordListener {

    /** resetPassword true: forgot password; false: resend verification. */
    public static void start(Context context, boolean resetPassword) {
        Intent intent = new Intent(context, PasswordResetActivity.class);
        intent.putExtra("page_mode", resetPassword ? "reset" : "resend");
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ForgotPasswordFragment(), "fragment_forgot_password").commit();
        }
    }

    @Override
    public void onForgotPasswordSuccess(ForgotPasswordFragment caller) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ResetPasswordFragment.newInstance(caller.getEmailOrMobile(), true), "fragment_reset_password")
                .addToBackStack(null).commit();
    }

    @Override
    public void onForgotPasswordFailure(ForgotPasswordFragment caller, Throwable error) {
        showError(error);
    }

    @Override
    public void onVerifySuccess(ForgotPasswordFragment caller) {
        finish();
    }

    @Override
    public void onVerifyFailure(ForgotPasswordFragment caller, Throwable error) {
        showError(error);
    }

    @Override
    public void onPasswordResetSuccess(ResetPasswordFragment reset) {
        finish();
    }

    @Override
    public void onPasswordResetError(ResetPasswordFragment reset, Throwable e) {
        showError(e);
    }

    private void showError(Throwable error) {
        Toast.makeText(this, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
    }
}
