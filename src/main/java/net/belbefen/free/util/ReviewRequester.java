package net.belbefen.free.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.k;

public final class ReviewRequester {
    Activity activity;

    public ReviewRequester(Activity activity) {
        this.activity = activity;
    }

    public void requestReview() {
        Context applicationContext = activity.getApplicationContext();
        Context applicationContext1 = applicationContext.getApplicationContext();
        if (applicationContext1 != null) {
            applicationContext = applicationContext1;
        }
        com.google.android.play.core.review.b_2 manager =
                new com.google.android.play.core.review.f(new k(applicationContext));
        manager.a().a(task -> {
            try {
                if (task.d()) {
                    manager.a(activity, task.b()).a(flowTask -> {
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
