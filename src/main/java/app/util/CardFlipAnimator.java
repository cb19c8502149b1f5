package app.util;

import android.content.Context;
import android.view.View;

/**
 * Card flip between a list row's picture and its "marked" overlay, which lies on top of it.
 * Marking turns the overlay in from its edge (rotationY 90 to 0); unmarking turns it out again
 * and leaves it transparent, so the picture (dataView, which stays as it is) shows.
 */
public class CardFlipAnimator {

    private static final long DURATION = 200L;

    public void flip(Context context, final View markView, View dataView, boolean marked) {
        if (markView == null) {
            return;
        }
        markView.animate().cancel();
        if (marked) {
            markView.setAlpha(1f);
            markView.setRotationY(90f);
            markView.animate().rotationY(0f).setDuration(DURATION).start();
        } else {
            markView.setRotationY(0f);
            markView.animate().rotationY(90f).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    markView.setAlpha(0f);
                    markView.setRotationY(0f);
                }
            }).start();
        }
    }
}
