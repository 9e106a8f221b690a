/*
 * Asks the Play in-app review library for a review flow and, if that succeeds, launches the flow
 * over the stored activity without looking at its outcome.
 */
package net.belbefen.free.util;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public final class ReviewRequester {
    Activity activity;

    public ReviewRequester(Activity activity) {
        this.activity = activity;
    }

    public void requestReview() {
        ReviewManager manager =
                ReviewManagerFactory.create(activity.getApplicationContext());
        // If the request fails, nothing is shown and it is not retried. Exceptions from getResult
        // or the launch are only printed.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful()) {
                    // The empty listener ignores the result, as the flow gives the app nothing to
                    // act on.
                    manager.launchReviewFlow(activity, task.getResult()).addOnCompleteListener(flowTask -> {
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
