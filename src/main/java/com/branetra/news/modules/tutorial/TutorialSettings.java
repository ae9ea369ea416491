/*
 * Lazily created singleton that keeps per-tutorial "shown" flags in a private SharedPreferences
 * file. A boolean resource read once at construction can turn tutorials off, in which case
 * didShowTutorial reports every tutorial as already shown.
 */
package com.branetra.news.modules.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.branetra.news.R;

public class TutorialSettings {

	private static final String PREFS = "tutorial_prefs";
	private static final String KEY_TUTORIAL_SHOWN = "KEY_TUTORIAL_SHOWN_";
	@SuppressWarnings("unused")
	private static final String TAG = "TutorialSettings";

	private static TutorialSettings instance;
	private SharedPreferences prefs;

	private boolean mShowTutorials = true;

	// Singleton
	private TutorialSettings(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		mShowTutorials = context.getResources().getBoolean(R.bool.showTutorials);
	}

	public static TutorialSettings getInstance(Context context) {
		// A null context before the first creation returns null, and the application context is
		// stored instead of the caller's.
		if (instance == null && context != null)
			instance = new TutorialSettings(context.getApplicationContext());

		return instance;
	}

	public void markTutorialAsShown(int tutorialNumber) {
		markTutorialAsShown(tutorialNumber, true);
	}

	public void markTutorialAsShown(int tutorialNumber, boolean shown) {
		// Key example: tutorial 2 becomes "KEY_TUTORIAL_SHOWN_2"; commit writes synchronously.
		prefs.edit().putBoolean(KEY_TUTORIAL_SHOWN + tutorialNumber, shown).commit();
	}

	public boolean didShowTutorial(int tutorialNumber) {
		if (!mShowTutorials)
			return true;

		// Defaults to false, so a tutorial never marked counts as not yet shown.
		return prefs.getBoolean(KEY_TUTORIAL_SHOWN + tutorialNumber, false);
	}
}
