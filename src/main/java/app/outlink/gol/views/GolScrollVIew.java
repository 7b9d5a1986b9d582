/*
 * Slides a footer view in and out below a scroll area as the user drags: an upward finger drag
 * reveals it, and a downward drag hides it when the content overflows enough.
 * onInterceptTouchEvent and onTouchEvent run the same direction logic and share lastY, so a
 * gesture is tracked whichever of the two receives its moves. The scroll view must sit in a
 * RelativeLayout, and setFooterView must be called before any touch or scroll, because both paths
 * use footerView and cast the layout params. While the footer is shown, the scroll view is
 * anchored above it; when it is hidden, that anchor is re-pointed at -1.
 */
package app.outlink.gol.views;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class GolScrollVIew extends ScrollView {

    /**
     * Duration in milliseconds of both the show and the hide slide.
     */
    private static final int DURATA_ANIMAZIONE = 300;
    /**
     * True while a hide slide runs, so further downward moves don't start it again; the slide's
     * end resets it.
     */
    private boolean animazioneNascondi;
    /**
     * Raw screen Y of the last move that crossed the 2 px threshold; 0 means no gesture is being
     * tracked.
     */
    private float lastY=0;
    /**
     * Footer height read in setFooterView, later used as the distance to scroll once the footer is
     * revealed.
     */
    private int altezzaFooter=0;
    /**
     * Stays true until the first scroll change, so the end-of-content check in onScrollChanged
     * runs once.
     */
    private boolean scrollIniziale=true;

    public GolScrollVIew(Context context) {
        super(context);
        animazioneNascondi=false;
    }

    public GolScrollVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        animazioneNascondi=false;
    }

    public GolScrollVIew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animazioneNascondi=false;
    }

    private View footerView=null;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records where the finger went down, so the first move is compared against it.
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            lastY=ev.getRawY();
        }
        // Moves within 2 px of lastY fall through both branches and leave lastY unchanged, so slow
        // drags add up: with lastY 500, rawY 497 passes the upward test (500 > 499), while rawY
        // 499 does nothing yet.
        if(ev.getAction()==MotionEvent.ACTION_MOVE){
            // lastY == 0 means no gesture is being tracked yet
            if(lastY==0)
                lastY=ev.getRawY();
            else if(lastY>ev.getRawY()+2){

                // The reveal starts only when the footer is not visible; a footer in the middle of
                // a hide slide is still VISIBLE and is left alone.
                if(footerView.getVisibility()!=View.VISIBLE) {
                    footerView.animate().cancel();
                    // Starts one footer height below its resting place, so the slide to 0 brings
                    // it up into view.
                    footerView.setTranslationY(footerView.getHeight());
                    footerView.setVisibility(View.VISIBLE);

                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                    footerView.animate().translationY(0).setDuration(DURATA_ANIMAZIONE).setListener(null).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The scroll view is anchored above the footer only after the slide
                            // ends, so the footer overlaps the content while it moves.
                            lp.addRule(RelativeLayout.ABOVE,footerView.getId());
                            requestLayout();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                // Moves the reference point, so the next move is measured from here.
                lastY=ev.getRawY();
            }else if(lastY<ev.getRawY()-2){
                lastY=ev.getRawY();
                // Hides only if the content overflows the viewport by more than half the footer:
                // with content 1500, viewport 1200 and footer 150, 300 > 75 passes; with content
                // 1250, 50 fails and the footer stays.
                if(getChildAt(0).getHeight()-getHeight()>footerView.getHeight()/2 && footerView.getVisibility()!=View.GONE && !animazioneNascondi){
                    // Marks the hide as running, then re-points the ABOVE rule at -1 before the
                    // slide starts, so the scroll view is laid out without the footer anchor while
                    // the footer slides down.
                    animazioneNascondi=true;
                    ((RelativeLayout.LayoutParams)getLayoutParams()).addRule(RelativeLayout.ABOVE,-1);
                    requestLayout();

                    footerView.animate().translationY(footerView.getHeight()).setDuration(DURATA_ANIMAZIONE).setListener(null).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is set only at the end, so the footer stays VISIBLE during the
                            // slide and the reveal branch does not fire meanwhile.
                            footerView.setVisibility(View.GONE);
                            animazioneNascondi=false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }
        }
        if(ev.getAction()==MotionEvent.ACTION_UP){
            // Lifting the finger ends the gesture; the next move seeds lastY again.
            lastY=0;
        }
        // Tracking never consumes the event; ScrollView still decides interception.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Repeats the direction tracking of onInterceptTouchEvent for moves that ScrollView handles
     * itself once it owns the gesture; keep both copies in step when changing either.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            lastY=ev.getRawY();
        }
        if(ev.getAction()==MotionEvent.ACTION_MOVE){
            if(lastY==0)
                lastY=ev.getRawY();
            else if(lastY>ev.getRawY()+2){
                if(footerView.getVisibility()!=View.VISIBLE) {
                    footerView.animate().cancel();

                    footerView.setTranslationY(footerView.getHeight());
                    footerView.setVisibility(View.VISIBLE);

                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                    footerView.animate().translationY(0).setDuration(DURATA_ANIMAZIONE).setListener(null).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            lp.addRule(RelativeLayout.ABOVE,footerView.getId());
                            requestLayout();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });


                }
                lastY=ev.getRawY();
            }else if(lastY<ev.getRawY()-2){
                lastY=ev.getRawY();
                if(getChildAt(0).getHeight()-getHeight()>footerView.getHeight()/2 && footerView.getVisibility()!=View.GONE  && !animazioneNascondi){
                    animazioneNascondi=true;
                    ((RelativeLayout.LayoutParams)getLayoutParams()).addRule(RelativeLayout.ABOVE,-1);
                    requestLayout();

                    footerView.animate().translationY(footerView.getHeight()).setDuration(DURATA_ANIMAZIONE).setListener(null).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            footerView.setVisibility(View.GONE);
                            animazioneNascondi=false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }
        }
        if(ev.getAction()==MotionEvent.ACTION_UP){
            lastY=0;
        }
        // Scrolling itself is left to ScrollView.
        return super.onTouchEvent(ev);
    }

    /**
     * Stores the footer and, 500 ms later, reads its height into altezzaFooter. If the content
     * then overflows by more than half that height, the same test the hide branch uses, it hides
     * the footer up front and drops the anchor.
     */
    public void setFooterView(View footerView){
        this.footerView = footerView;
        footerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                altezzaFooter=GolScrollVIew.this.footerView.getHeight();
                if(getChildAt(0).getHeight()-getHeight()>GolScrollVIew.this.footerView.getHeight()/2) {
                    ((RelativeLayout.LayoutParams) getLayoutParams()).addRule(RelativeLayout.ABOVE, -1);
                    requestLayout();
                    GolScrollVIew.this.footerView.setVisibility(View.GONE);
                }
            }
        },500);
    }

    /**
     * On the first scroll change only, this waits 200 ms and then checks whether the content
     * bottom is within 10 px of the viewport bottom. If it is, it shows and anchors the footer and
     * scrolls down by altezzaFooter 200 ms later. Example: child bottom 2000, height 1200 and
     * scrollY 795 give 5, which is under 10.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollIniziale) {
            scrollIniziale = false;
            footerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getChildAt(0).getBottom()-(getHeight() + getScrollY()) < 10) {
                        footerView.setVisibility(View.VISIBLE);
                        ((RelativeLayout.LayoutParams) getLayoutParams()).addRule(RelativeLayout.ABOVE, footerView.getId());
                        requestLayout();
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If setFooterView's delayed read has not run yet, altezzaFooter
                                // is still 0, so this scrolls by nothing.
                                smoothScrollBy(0, altezzaFooter);
                            }
                        },200);
                    }
                }
            }, 200);
        }
    }
}
