/*
 * Drives a drag-to-answer control in which a pulsing heart beat handle is dragged toward decline,
 * accept and message views. start posts the setup, loops the two-ring pulse and installs the touch
 * handler. Each move measures the distances from the handle to the three targets and to its
 * top-centre home, and makes the nearest the current target. That target then drives the decline
 * icon's rotation, the tints and the icon alphas. On release the handle slides to the nearest
 * point and the listener receives the chosen action.
 */
package com.zalrebex.wispapp.screens.phone;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.actions.ResponseAction;
import com.zalrebex.wispapp.callbacks.SlideListener;
import com.zalrebex.wispapp.util.GeometryUtils;
import com.zalrebex.wispapp.util.UiUtils;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class SwipeAnswerController {
    private static final String TAG = SwipeAnswerController.class.getCanonicalName();
    /**
     * Offset from the finger's raw position to the handle's position, captured on ACTION_DOWN and
     * added to every later raw coordinate during the drag.
     */
    private float touchOffsetY;
    private float touchOffsetX;

    private View declineView;
    private View acceptView;
    private View messageView;

    private View heartBeat;
    private View heartBeatRing1;
    private View heartBeatRing2;

    private ImageView background;

    private ImageView declineIcon;
    private ImageView messageIcon;

    private View containerView;
    private AnimatorSet heartBeatAnimator;

    /**
     * Action of the nearest candidate as last computed by updateSelection; the rotation, tint and
     * alpha updates and the final listener call all read it.
     */
    private ResponseAction currentTarget;
    /**
     * Set only in finalize; once true, the end listener stops restarting the pulse.
     */
    private boolean destroyed = false;
    private SlideListener listener;

    /**
     * Restarting the set from onAnimationEnd is what makes the pulse loop, since the AnimatorSet
     * itself plays once.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (!destroyed) {
                heartBeatAnimator.start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Guards start so repeat calls neither rebuild the animation nor add another touch listener.
     */
    boolean started = false;

    public SwipeAnswerController(View swipeAnswerLayout, SlideListener listener) {
        this.listener = listener;

        containerView = swipeAnswerLayout.findViewById(R.id.container_view);

        heartBeat = swipeAnswerLayout.findViewById(R.id.heart_beat);

        declineView = swipeAnswerLayout.findViewById(R.id.decline);
        acceptView = swipeAnswerLayout.findViewById(R.id.accept);
        messageView = swipeAnswerLayout.findViewById(R.id.message);

        heartBeatRing1 = swipeAnswerLayout.findViewById(R.id.heart_beat_1);
        heartBeatRing2 = swipeAnswerLayout.findViewById(R.id.heart_beat_2);

        declineIcon = (ImageView) swipeAnswerLayout.findViewById(R.id.translate_btn_1);
        messageIcon = (ImageView) swipeAnswerLayout.findViewById(R.id.translate_btn_2);

        background = (ImageView) swipeAnswerLayout.findViewById(R.id.background_colour);


        heartBeat.setVisibility(View.INVISIBLE);
    }

    public void start() {
        if (started) {
            return;
        }

        started = true;

        // Posting defers the work to the container's message queue, after layout has normally
        // measured it; the centring and the drag clamping read measured sizes, which are zero
        // before layout.
        containerView.post(new Runnable() {
            @Override
            public void run() {
                // One pulse lasts 300 + 300 + 1000 = 1600 ms: both rings grow from 1.0 to 1.125,
                // then ring one grows to 1.225 and ring two to 1.45, then both shrink back to 1.0.
                animateHeartBeat(1.0f, 1.125f, 1.125f, 1.225f, 1.45f, 300, 300, 1000);
                containerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (heartBeatAnimator != null && !heartBeatAnimator.isStarted()) {
                            heartBeatAnimator.removeListener(animatorListener);
                            heartBeatAnimator.addListener(animatorListener);
                            heartBeatAnimator.start();
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        if (heartBeatAnimator != null) {
                            heartBeatAnimator.removeListener(animatorListener);
                            heartBeatAnimator.cancel();
                        }
                    }
                });
                heartBeat.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return handleTouch(event);
                    }
                });
            }
        });
    }

    private void animateHeartBeat(float scaleStart, float scaleMid1, float scaleMid2, float scaleEnd1,
                                  float scaleEnd2, long duration1, long duration2, long duration3) {
        int[] sizes = {containerView.getMeasuredWidth(), containerView.getMeasuredHeight()};
        // Centre horizontally (integer division) at the top of the container
        moveView(heartBeat, (sizes[0] - heartBeat.getMeasuredWidth()) / 2, 0);
        Logger.info(TAG, "container_sizes w = " + sizes[0] + " h = " + sizes[1]);
        heartBeat.setVisibility(View.VISIBLE);
        // A new set is built only when none is running, so a second call while pulsing just
        // recentres the handle.
        if (heartBeatAnimator == null || !heartBeatAnimator.isRunning()) {
            Animator beat1 = UiUtils.scaleAnimator(heartBeatRing1, scaleStart, scaleMid1, duration1);
            Animator beat2 = UiUtils.scaleAnimator(heartBeatRing2, scaleStart, scaleMid2, duration1);
            AnimatorSet beatHidingAS = new AnimatorSet();
            beatHidingAS.playTogether(beat1, beat2);
            Animator beat3 = UiUtils.scaleAnimator(heartBeatRing1, scaleMid1, scaleEnd1, duration2);
            Animator beat4 = UiUtils.scaleAnimator(heartBeatRing2, scaleMid1, scaleEnd2, duration2);
            AnimatorSet beatBoundsAS = new AnimatorSet();
            beatBoundsAS.playTogether(beat3, beat4);
            Animator beat5 = UiUtils.scaleAnimator(heartBeatRing1, scaleEnd1, scaleStart, duration3);
            Animator beat6 = UiUtils.scaleAnimator(heartBeatRing2, scaleEnd2, scaleStart, duration3);
            AnimatorSet beatShowingAS = new AnimatorSet();
            beatShowingAS.playTogether(beat5, beat6);
            heartBeatAnimator = new AnimatorSet();
            // The three paired phases play one after another, and the listener added next restarts
            // the whole set when it ends.
            heartBeatAnimator.playSequentially(beatHidingAS, beatBoundsAS, beatShowingAS);
            heartBeatAnimator.addListener(animatorListener);
            heartBeatAnimator.start();
        }
    }

    private boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example: with the handle at x 280 and the finger down at raw x 400, the offset
                // is -120; moving the finger to raw x 450 puts the handle at 330 before clamping.
                float nextX = touchOffsetX + event.getRawX();
                float nextY = touchOffsetY + event.getRawY();
                nextX = GeometryUtils.clampPosition(nextX,
                        heartBeat.getMeasuredWidth(), containerView.getMeasuredWidth());

                nextY = GeometryUtils.clampPosition(nextY,
                        heartBeat.getMeasuredHeight(), containerView.getMeasuredHeight());
                moveView(heartBeat, nextX, nextY);
                updateSelection();
                break;
            // Recording the offset here keeps the grabbed point under the finger instead of
            // snapping the handle's corner to it.
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = heartBeat.getX() - event.getRawX();
                touchOffsetY = heartBeat.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is treated like release, so an interrupted drag still settles on a target and
            // reports it.
            case MotionEvent.ACTION_UP:
                animateBack(heartBeat);
                break;
        }

        // Returning true for every event, ACTION_DOWN included, keeps the following move and up
        // events coming to this listener.
        return true;
    }

    private void moveView(View v, float x, float y) {
        v.setTranslationX(x);
        v.setTranslationY(y);
    }

    private void updateSelection() {
        CandidateSet candidateSet = computeCandidates();

        PlanePoint origin = candidateSet.origin;

        double nearestDistance = candidateSet.getNearest().distance;
        double secondNearestDistance = candidateSet.getSecondNearest().distance;

        double minDistance = Math.min(nearestDistance, secondNearestDistance);

        // The candidates arrive sorted by ascending distance, so this condition holds and the
        // nearest candidate's action becomes the target, including CONTAINER when the handle is
        // closest to its home.
        if (candidateSet.getSecondNearest().distance >= (candidateSet.getNearest().distance)) {
            currentTarget = candidateSet.getNearest().target;
        } else {
            currentTarget = candidateSet.getSecondNearest().target;
        }

        Double[] alphas = GeometryUtils.computeTangent(origin, candidateSet.getNearest(), candidateSet.getSecondNearest(), minDistance);

        // Rotation and colours share one intersection input, alphas[0] and half of alphas[1] with
        // 0 as the edge, against ceilings of 136 and 255.
        updateRotation(alphas[0].floatValue(), alphas[1].floatValue() / 2, 0, 136);
        updateColors(alphas[0].floatValue(), alphas[1].floatValue() / 2, 0, 255);
        updateAlphas(alphas);

    }

    private CandidateSet computeCandidates() {
        PlanePoint decline = new PlanePoint(Float.valueOf(declineView.getX()).doubleValue(), Float.valueOf(declineView.getY()).doubleValue(), ResponseAction.DECLINE);
        PlanePoint accept = new PlanePoint(Float.valueOf(acceptView.getX()).doubleValue(), Float.valueOf(acceptView.getY()).doubleValue(), ResponseAction.ACCEPT);
        PlanePoint message = new PlanePoint(Float.valueOf(messageView.getX()).doubleValue(), Float.valueOf(messageView.getY()).doubleValue(), ResponseAction.MESSAGE);
        PlanePoint interest = new PlanePoint(Float.valueOf(heartBeat.getX()).doubleValue(), Float.valueOf(heartBeat.getY()).doubleValue(), ResponseAction.HEART_BEAT);
        // The home point is the top-centre spot the pulse starts from: for a 720 px container and
        // a 160 px handle it is (360 - 80, 0) = (280, 0).
        Double homeX = containerView.getMeasuredWidth() / 2d - heartBeat.getMeasuredWidth() / 2d;
        Double homeY = 0.0;

        PlanePoint container = new PlanePoint(homeX, homeY, ResponseAction.CONTAINER);

        // Distances must be filled in before the sort because compareTo dereferences them; the
        // handle point is only the origin and is not a candidate.
        decline.distance = GeometryUtils.distance(interest, decline);
        accept.distance = GeometryUtils.distance(interest, accept);
        message.distance = GeometryUtils.distance(interest, message);
        container.distance = GeometryUtils.distance(interest, container);

        ArrayList<PlanePoint> candidates = new ArrayList<>();
        candidates.add(decline);
        candidates.add(accept);
        candidates.add(message);
        candidates.add(container);

        Collections.sort(candidates);

        return new CandidateSet(candidates, interest);

    }

    private void updateAlphas(Double[] alphas) {
        float all = 1.0f;
        // Example: an intersection x of 0.25 gives edgeVal 0.75, so the decline icon alpha is 0.25
        // and the message icon alpha 0.75.
        float edgeVal = Math.abs(all - GeometryUtils.solveIntersectionX(alphas[0].floatValue(),
                alphas[1].floatValue() / 2, 0, all));
        float declineAlpha = all - (all * edgeVal);
        float messageAlpha = all * edgeVal;

        // The icons cross-fade only while the message target is selected
        if (currentTarget != ResponseAction.MESSAGE) {
            messageAlpha = 0.0f;
            declineAlpha = all - messageAlpha;
        }

        declineIcon.setAlpha(declineAlpha);
        messageIcon.setAlpha(messageAlpha);
    }

    private void animateBack(final View v) {
        CandidateSet candidateSet = computeCandidates();
        // The destination is the nearest candidate's point, so a release near home returns the
        // handle to the top centre and a release near a target parks it on that target's position.
        float destX = candidateSet.getNearest().x.floatValue();
        float destY = candidateSet.getNearest().y.floatValue();

        AnimatorSet animatorSet = new AnimatorSet();
        Animator moveLeftRight = ObjectAnimator.ofFloat(v, "translationX", new float[]{v.getX(), destX});
        Animator moveUpDown = ObjectAnimator.ofFloat(v, "translationY", new float[]{v.getY(), destY});

        animatorSet.playTogether(moveLeftRight, moveUpDown);
        // The interpolator is linear but runs once per frame, so it also re-runs updateSelection
        // and keeps icons and colours in step with the slide.
        animatorSet.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                updateSelection();
                return input;
            }
        });
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Selection is recomputed at the end position before the listener is told, so the
                // reported action matches where the handle stopped.
                updateSelection();
                listener.onActionSelected(currentTarget);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.setDuration(150);
        animatorSet.start();
    }

    private void updateRotation(float xReject, float xAccept, float edgeVal, float ceiling) {
        float newRotation = ceiling - GeometryUtils.solveIntersectionX(xReject, xAccept, edgeVal, ceiling);
        // The decline icon rotates only while DECLINE is the target and the computed angle is
        // positive; otherwise it resets to 0.
        if (newRotation <= 0.0f || (currentTarget != ResponseAction.DECLINE))
            newRotation = 0.0f;

        declineIcon.setRotation(newRotation);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroyed = true;
        if (heartBeatAnimator != null) {
            heartBeatAnimator.removeAllListeners();
            heartBeatAnimator.cancel();
            heartBeatAnimator = null;
        }
    }

    private void updateColors(float xReject, float xAccept, float edgeVal, float ceiling) {
        // The intersection x is truncated to int before the subtraction: 100.7 gives 255 - 100 =
        // 155, and 300 gives -45, which the sign flip below turns into 45.
        float newColor = (ceiling - Float.valueOf(GeometryUtils.solveIntersectionX(xReject, xAccept, edgeVal, ceiling)).intValue());
        StateListDrawable backgroundColour = (StateListDrawable) background.getBackground();

        if (newColor < 0)
            newColor = Math.abs(newColor);

        int backTint = UiUtils.getActionColor((int) newColor, currentTarget);
        // The cast assumes the background image view carries a StateListDrawable; both tints take
        // the same value and the current target.
        backgroundColour.setColorFilter(backTint, PorterDuff.Mode.MULTIPLY);
        int iconTint = UiUtils.getActionTextColor((int) newColor, currentTarget);
        declineIcon.setColorFilter(iconTint);
    }
}
