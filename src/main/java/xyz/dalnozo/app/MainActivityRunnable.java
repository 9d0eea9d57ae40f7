package xyz.dalnozo.app;

import org.json.JSONObject;

/**
 * Forwards the eight values captured at construction to MainActivity's static method in this same
 * order, so it can run later, for example after a post.
 */
public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final JSONObject object;
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;
    public final String fifth;
    public final String sixth;

    public MainActivityRunnable(MainActivity activity, JSONObject object, String first, String second, String third, String fourth, String fifth, String sixth) {
        this.activity = activity;
        this.object = object;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$M3lhCsO7PEesGJMwxfwVkSDQ574(this.activity, this.object, this.first, this.second, this.third, this.fourth, this.fifth, this.sixth);
    }
}
