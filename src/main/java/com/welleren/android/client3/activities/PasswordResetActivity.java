/*
 * start passes the mode as page_mode, reset or resend. A forgot-password success replaces the form
 * with ResetPasswordFragment on the back stack, while a verify success opens the PIN dialog over
 * the form; a completed reset or verified PIN closes the activity. Every failure callback goes
 * through showError, so all refusals are shown the same way.
 */
package com.welleren.android.client3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.fragments.ForgotPasswordFragment;
import com.welleren.android.client3.fragments.ResetPasswordFragment;
import com.welleren.android.client3.fragments.SignUpSmsValidationFragment;
import com.welleren.android.client3.rest.exception.IncorrectPinException;
import com.welleren.android.client3.rest.exception.SuspendedAccountException;
import com.welleren.android.client3.rest.exception.UserErrorException;
import com.welleren.android.client3.rest.exception.UserNotFoundException;
import com.welleren.android.client3.rest.exception.VerifiedAccountException;
import com.welleren.android.client3.utils.ExceptionUnwrapper;

/**
 * Forgot password (then the reset with the code that was sent) or, in the other mode, resend the
 * account verification (then the PIN that was sent, in SignUpSmsValidationFragment). ForgotPasswordFragment reads the mode from the "page_mode" extra.
 */
public class PasswordResetActivity extends AppCompatActivity
        implements ForgotPasswordFragment.ForgotPasswordListener, ResetPasswordFragment.ResetPasswordListener,
        SignUpSmsValidationFragment.PinVerificationListener {

    /** resetPassword true: forgot password; false: resend verification. */
    public static void start(Context context, boolean resetPassword) {
        Intent intent = new Intent(context, PasswordResetActivity.class);
        intent.putExtra("page_mode", resetPassword ? "reset" : "resend");
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the form, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ForgotPasswordFragment(), "fragment_forgot_password").commit();
        }
    }

    @Override
    public void onForgotPasswordSuccess(ForgotPasswordFragment caller) {
        // Added to the back stack so Back returns to the form; the new fragment gets the e-mail or
        // phone the user typed there.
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
        // The new PIN is entered for the e-mail or phone it was sent to.
        SignUpSmsValidationFragment.newInstanceWithPinCode(caller.getEmailOrMobile()).show(getSupportFragmentManager(), "fragment_verify_pin");
    }

    @Override
    public void onPinVerified(SignUpSmsValidationFragment fragment) {
        // Closes the PIN dialog, then ends the whole flow, as the account is now verified.
        fragment.dismiss();
        finish();
    }

    @Override
    public void onPinVerificationError(SignUpSmsValidationFragment fragment, Throwable ex) {
        showError(ex);
    }

    @Override
    public void onVerifyFailure(ForgotPasswordFragment caller, Throwable error) {
        showError(error);
    }

    @Override
    public void onPasswordResetSuccess(ResetPasswordFragment reset) {
        // A reset password ends the flow; no result is set for the caller.
        finish();
    }

    @Override
    public void onPasswordResetError(ResetPasswordFragment reset, Throwable e) {
        showError(e);
    }

    /** The typed refusals (they carry no message) show the app's message for their type. */
    private void showError(Throwable error) {
        // Unwrapped first so the type checks below see the underlying exception.
        Throwable cause = ExceptionUnwrapper.unwrapUndeclared(error);
        // Each known type maps to a string resource and 0 means none matched, e.g. an
        // IncorrectPinException gives error_incorrect_pin.
        int res = cause instanceof UserNotFoundException || cause instanceof UserErrorException ? R.string.error_user_error
                : cause instanceof IncorrectPinException ? R.string.error_incorrect_pin
                : cause instanceof SuspendedAccountException ? R.string.error_user_suspended
                : cause instanceof VerifiedAccountException ? R.string.error_user_verified : 0;
        // Unknown errors show the message of the error as received; String.valueOf turns a null
        // message into the text null rather than failing.
        Toast.makeText(this, res != 0 ? getString(res) : String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
    }
}
