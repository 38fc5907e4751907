package com.norvofen.app;

import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The three arguments are untyped, and their types depend on the callback: BidBatch.Bid, an unused
 * null and ProgressDialog for errors, three Strings for responses. An instance built for one use
 * fails the casts in the other.
 */
public final class PendingRequestListener implements Response.ErrorListener, Response.Listener {
    public final BaseActivity activity;
    public final Object firstArg;
    public final Serializable secondArg;
    public final Object thirdArg;

    public PendingRequestListener(BaseActivity activity, Object firstArg, Serializable secondArg, Object thirdArg) {
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    // Errors come from the motor bid submission, responses from the sign-up OTP request
    @Override
    public void onErrorResponse(VolleyError error) {
        ((MotorActivity) this.activity).onBidError((BidBatch.Bid) this.firstArg, (ProgressDialog) this.thirdArg, error);
    }

    @Override
    public void onResponse(Object response) {
        ((SignUp) this.activity).onOtpResponse((String) this.firstArg, (String) this.secondArg, (String) this.thirdArg, (JSONObject) response);
    }
}
