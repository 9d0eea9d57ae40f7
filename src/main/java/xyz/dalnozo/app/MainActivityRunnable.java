package xyz.dalnozo.app;

import org.json.JSONObject;

/**
 * Forwards the eight values captured at construction to MainActivity.submitCheckout in this same
 * order, so the checkout can be submitted later, once it is confirmed.
 */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject quoteResponse;
    public final String name;
    public final String phone;
    public final String address;
    public final String district;
    public final String payment;
    public final String note;

    public MainActivityRunnable(MainActivity activity, JSONObject quoteResponse, String name, String phone, String address, String district, String payment, String note) {
        this.activity = activity;
        this.quoteResponse = quoteResponse;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.district = district;
        this.payment = payment;
        this.note = note;
    }

    @Override
    public final void run() {
        MainActivity.submitCheckout(this.activity, this.quoteResponse, this.name, this.phone, this.address, this.district, this.payment, this.note);
    }
}
