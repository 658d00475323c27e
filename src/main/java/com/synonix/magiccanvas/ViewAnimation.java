/*
 * Fades a view in over 1.5 s, holds it 3 s, then fades it out over 1.5 s, starting on
 * construction. The hide animation is chained from the end of the show, bVisible follows the
 * state, and the listener is told true when showing starts and false when hiding ends. runShow
 * restarts the show when hidden and otherwise restarts the hide, stretching the visible time.
 */
package com.synonix.magiccanvas;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewAnimation {
	
	public AlphaAnimation animationShow; 
	public AlphaAnimation animationHide;
	public View v;
	public boolean bVisible=true;
	private OnRunListener orl;
	
	public ViewAnimation(View view) {
		this.v=view;
		animationShow = new AlphaAnimation(0, 1);
		animationShow.setDuration(1500);  
		// Keeps the final alpha after the animation ends, so the view stays transparent after the
		// hide.
		animationShow.setFillAfter(true);
		animationShow.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				v.startAnimation(animationHide);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				bVisible=true;
				orl.onRun(bVisible);
			}  
		});
						
		animationHide = new AlphaAnimation(1, 0);  
		animationHide.setDuration(1500);  
		animationHide.setFillAfter(true);
		animationHide.setStartOffset(3000);
		animationHide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				bVisible=false;
				orl.onRun(bVisible);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}  
		});
		v.startAnimation(animationShow);
	}

    public interface OnRunListener {
        public void onRun(boolean visible);    
    }

    public void setOnRunListener(OnRunListener l) {
        orl = l;
    }

	public void runShow() {
		if(!bVisible) {
			v.startAnimation(animationShow);
		} else animationHide.start();
	}
	
}
