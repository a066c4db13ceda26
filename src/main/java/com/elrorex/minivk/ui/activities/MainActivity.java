/*
 * Hosts the main screen: onCreate initialises VK, starts NotificationService, builds four pages,
 * then inflates main_view and wires a four-tab TabHost whose tab contents are scroll views handed
 * to those pages. Switching tabs shows the audio controls only on the music page, runs the page's
 * appear animation and onNavigatedTo, and highlights the chosen tab. A Handler logs heap figures
 * every three seconds until onDestroy removes it, and setTitle cross-fades the action bar title.
 */
package com.elrorex.minivk.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elrorex.minivk.api.VK;
import com.elrorex.minivk.service.NotificationService;
import com.elrorex.minivk.ui.pages.AudioPage;
import com.elrorex.minivk.ui.pages.DialogsPage;
import com.elrorex.minivk.ui.pages.FeedPage;
import com.elrorex.minivk.ui.pages.Page;
import com.elrorex.minivk.ui.pages.ProfilePage;
import com.elrorex.minivkv.R;

public class MainActivity extends Activity {
	private LinearLayout actionBarView;
	private View progressView;
	private TabHost tabHost;
	private TextView titleView;
	private ViewGroup mainView;
	private LinearLayout buttonView;
	private LinearLayout activityView;
	private Page feedPage;
	private Page profilePage;
	private AudioPage musicPage;
	private Page messagesPage;
	private Page selectedPage;
	private final Handler ramWatcher = new Handler();

	private void initTabs() {
		// Order must match the order tabs are added below, since onTabChanged looks pages up by
		// tab index: 0 feed, 1 messages, 2 music, 3 profile. The array takes the field values when
		// initTabs runs, so the pages must exist by then.
		final Page[] tabs = {
				feedPage,
				messagesPage,
				musicPage,
				profilePage
		};

		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("Hi")
				.setIndicator("Лента", getResources().getDrawable(R.drawable.feed))
				.setContent(R.id.tab1));

		tabHost.addTab(tabHost.newTabSpec("Hi2")
				.setIndicator("Сообщения", getResources().getDrawable(R.drawable.message))
				.setContent(R.id.tab2));

		tabHost.addTab(tabHost.newTabSpec("Hi3")
				.setIndicator("Музыка", getResources().getDrawable(R.drawable.music))
				.setContent(R.id.tab3));

		tabHost.addTab(tabHost.newTabSpec("Hi4")
				.setIndicator("Я", getResources().getDrawable(R.drawable.feed))
				.setContent(R.id.tab4));

		final TabWidget tabWidget = tabHost.getTabWidget();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int i = tabHost.getCurrentTab();

				// A null entry gets no page handling but its tab is still highlighted.
				if (tabs[i] != null) {
					View v = findViewById(R.id.audio_player);
					View v2 = findViewById(R.id.audio_search);

					v.setVisibility(tabs[i] != musicPage ? View.GONE : View.VISIBLE);
					v2.setVisibility(tabs[i] != musicPage ? View.GONE : View.VISIBLE);

					tabs[i].startAppearAnimation();
					tabs[i].onNavigatedTo();
				}

				// Every tab is reset to the plain background, then only the current one gets the
				// highlighted background.
				for (i = 0; i < tabWidget.getChildCount(); i++) {
					tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.button_bg);
				}

				tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.button_hot);
			}
		});
		// Moving from the first-added tab to index 1 after the listener is attached runs it once,
		// so the screen opens on the messages tab with that page navigated to.
		tabHost.setCurrentTab(1);
		tabWidget.setDividerDrawable(null);
	}

	private void animateAppear() {
		// The action bar slides in from 64 pixels above and the tab host from 64 pixels below,
		// both over one second.
		TranslateAnimation ac = new TranslateAnimation(0, 0, -64, 0);
		ac.setDuration(1000);
		actionBarView.startAnimation(ac);

		ac = new TranslateAnimation(0, 0, 64, 0);
		ac.setDuration(1000);
		tabHost.startAnimation(ac);
	}

	private void setupMainUI() {
		activityView = (LinearLayout) getLayoutInflater().inflate(R.layout.main_view, null);

		actionBarView = (LinearLayout) activityView.findViewById(R.id.action_bar);
		tabHost = (TabHost) activityView.findViewById(R.id.tabHost);
		titleView = (TextView) activityView.findViewById(R.id.logo);

		setContentView(activityView);
		initTabs();
		animateAppear();
	}

	private void attachRAMWatcher() {
		// This reposts itself every 3000 ms until onDestroy, logging total and free heap in MB.
		ramWatcher.post(new Runnable() {
			@Override
			public void run() {
				Log.i("TAG", String.format("Max: %s Mb Free: %s Mb", Runtime.getRuntime().totalMemory() / 1024 / 1024, Runtime.getRuntime().freeMemory() / 1024 / 1024));
				ramWatcher.postDelayed(this, 3000);
			}
		});
	}

	private void startNotificationService() {
		Intent intent = new Intent();
		intent.setClass(this, NotificationService.class);

		startService(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VK.initialize();
		startNotificationService();

		// Pages are built before setupMainUI because initTabs captures them into its tab array.
		feedPage = new FeedPage(this);
		messagesPage = new DialogsPage(this);
		musicPage = new AudioPage(this);
		profilePage = new ProfilePage(this);

		attachRAMWatcher();
		setupMainUI();

		// These lookups work only after setupMainUI has set main_view as the content view; each
		// scroll view's first child is the layout its page fills.
		ScrollView tab1 = (ScrollView) findViewById(R.id.tab1);
		ScrollView tab2 = (ScrollView) findViewById(R.id.tab2);
		ScrollView tab3 = (ScrollView) findViewById(R.id.tab3);
		ScrollView tab4 = (ScrollView) findViewById(R.id.tab4);

		feedPage.attachPage(tab1, (LinearLayout) tab1.getChildAt(0));
		messagesPage.attachPage(tab2, (LinearLayout) tab2.getChildAt(0));
		musicPage.attachPage(tab3, (LinearLayout) tab3.getChildAt(0));
		profilePage.attachPage(tab4, (LinearLayout) tab4.getChildAt(0));

		// Only the feed is loaded up front.
		feedPage.requestUpdate(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removing all callbacks stops the self-reposting heap logger once the activity is
		// destroyed.
		ramWatcher.removeCallbacksAndMessages(null);
		musicPage.releaseService();
	}

	private void updatePage() {

	}

	/**
	 * Fades the current title out over 500 ms, swaps the text only when that ends, then fades the
	 * new text in over 500 ms, so a change takes about one second.
	 */
	public void setTitle(final String title) {
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(500);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {

			}

			@Override
			public void onAnimationRepeat(Animation anim) {

			}

			@Override
			public void onAnimationEnd(Animation anim) {
				titleView.setText(title);

				AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
				a.setDuration(500);
				titleView.startAnimation(a);
			}
		});

		titleView.startAnimation(aa);
	}

	private void animatePageHover() {
		DisplayMetrics met = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(met);

		AlphaAnimation ar = new AlphaAnimation(1.0f, 0.0f);
		ar.setDuration(500);
		mainView.startAnimation(ar);
	}
}
