/*
 * Shows one of three full-screen tutorial layouts, chosen by an integer type in the launching
 * intent, and records that tutorial as shown when the user taps it. Each static starter puts a
 * type of 0, 1 or 2 and an image path into the intent. onCreate maps the type to a layout and to
 * mCurrentTutorial. The tap handler then writes that number to TutorialSettings and clears
 * MiscUtils.IS_TUTORIAL_OPEN before finishing.
 */
package com.branetra.news.modules.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;

public class TutorialActivity extends Activity {

	private static final String ARG_TYPE = "ARG_TYPE";
	private static final String ARG_SCREEN_SHOT_PATH = "ARG_SCREEN_SHOT_PATH";

	/**
	 * Tutorial number later passed to markTutorialAsShown; it always equals the ARG_TYPE value
	 * that selected the layout.
	 */
	private int mCurrentTutorial;

	public static void startArticleTutorial(Context context, String imagePath) {
		Intent intent = new Intent(context, TutorialActivity.class);
		intent.putExtra(ARG_SCREEN_SHOT_PATH, imagePath);
		intent.putExtra(ARG_TYPE, 0);
		// FLAG_ACTIVITY_NEW_TASK lets the starters be called with a non-activity context such as
		// the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startMenuTutorial(Context context, String imagePath) {
		Intent intent = new Intent(context, TutorialActivity.class);
		intent.putExtra(ARG_SCREEN_SHOT_PATH, imagePath);
		intent.putExtra(ARG_TYPE, 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startHomeTutorial(Context context, String imagePath) {
		Intent intent = new Intent(context, TutorialActivity.class);
		intent.putExtra(ARG_SCREEN_SHOT_PATH, imagePath);
		intent.putExtra(ARG_TYPE, 2);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A missing extra reads as -1, so it falls to the default branch and the activity
		// finishes, as any unknown type does.
		switch (getIntent().getIntExtra(ARG_TYPE, -1)) {
		case 0:
			mCurrentTutorial = 0;
			setContentView(R.layout.tutorial_article);
			break;
		case 1:
			mCurrentTutorial = 1;
			setContentView(R.layout.tutorial_menu);
			break;
		case 2:
			mCurrentTutorial = 2;
			setContentView(R.layout.tutorial_home);
			break;
		default:
			finish();
			break;
		}

		findViewById(R.id.mainTutorial).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tutorial is marked only here, so closing the activity without tapping the
				// main view leaves it unmarked.
				TutorialSettings.getInstance(TutorialActivity.this).markTutorialAsShown(mCurrentTutorial);
				MiscUtils.IS_TUTORIAL_OPEN = false;

				finish();
			}
		});
	}

}
