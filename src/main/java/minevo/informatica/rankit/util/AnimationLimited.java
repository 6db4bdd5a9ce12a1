package minevo.informatica.rankit.util;

import android.view.animation.Animation;

/**
 * An AnimationListener whose users only need to say what happens when the animation ends
 */
public abstract class AnimationLimited implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
