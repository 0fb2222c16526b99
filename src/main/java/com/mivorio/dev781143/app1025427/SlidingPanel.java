/*
 * Provides a LinearLayout that can be faded out and then removed from layout, and keeps that
 * hidden state across instance-state saves. The animation duration comes from a styled attribute
 * and defaults to 300 ms. hide starts the fade, and the listener sets GONE when the fade ends. The
 * hidden flag is set as soon as the fade begins, so a save taken mid-fade already records the
 * panel as gone. Restore applies the saved visibility and derives the flag again from it.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Shared by every hide call; only the end callback acts, turning the faded view GONE so it
	 * stops taking space.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation animation) { }

		public final void onAnimationStart(Animation animation) { }
	};

	/**
	 * Fades the panel out over the styled duration; the listener hides it when the fade ends.
	 */
	public void hide() {
		hidden = true;
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		// A panel that is mid-fade still reports VISIBLE, so the hidden flag takes precedence
		// here.
		state.visibility = hidden ? View.GONE : getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast expects the state produced by onSaveInstanceState.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
		hidden = savedState.visibility == View.GONE;
	}
	
	/**
	 * Parcels the visibility after the parent's state; the read in the Parcel constructor must
	 * follow the same order as writeToParcel.
	 */
	static class SavedState extends BaseSavedState {
		int visibility;

		SavedState(Parcelable superState) {
			super(superState);
		}
		
		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
		
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray (int size) {
                return new SavedState[size];
            }
		};
	}	
}
