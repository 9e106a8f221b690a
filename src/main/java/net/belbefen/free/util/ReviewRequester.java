package net.belbefen.free.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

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
        ReviewManager manager =
                ReviewManagerFactory.create(applicationContext);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    manager.launchReviewFlow(activity, task.getResult()).addOnCompleteListener(flowTask -> {
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
