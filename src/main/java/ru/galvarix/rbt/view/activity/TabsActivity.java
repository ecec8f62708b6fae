/*
 * Hosts the main tabbed screen, where each tab owns a fragment stack held by StackManager.
 * onCreate wires ZgFragments and the stack manager to each other's observers, sets up the tab bar,
 * builds the Dagger components that fill the injected use cases, and asks GetTabData for the tab
 * list; its subscriber builds one stack per tab, shows a tab and either stays or opens the
 * first-launch screen. A failed request shows an error view whose button repeats it, and button
 * ids sent to the observer handed to ZgFragments drive back navigation.
 */
package ru.galvarix.rbt.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import ru.galvarix.data.datastore.PreferenceProvider;
import ru.galvarix.domain.data.Success;
import ru.galvarix.domain.data.TabData;
import ru.galvarix.domain.interactor.BundleSongs;
import ru.galvarix.domain.interactor.GetTabData;
import ru.galvarix.domain.interactor.LoginAPN;
import ru.galvarix.rbt.R;
import ru.galvarix.rbt.RBTApplication;
import ru.galvarix.rbt.internal.di.components.ContactsComponent;
import ru.galvarix.rbt.internal.di.components.DaggerContactsComponent;
import ru.galvarix.rbt.internal.di.components.DaggerRBTComponent;
import ru.galvarix.rbt.internal.di.components.RBTComponent;
import ru.galvarix.rbt.internal.di.modules.RBTModule;
import ru.galvarix.rbt.navigator.Navigator;
import ru.galvarix.rbt.view.activity.frag.MelodyFragment;
import ru.galvarix.rbt.view.activity.frag.shopping.ToneGiftedFragment;
import ru.galvarix.rbt.view.activity.presenter.HeaderData;
import ru.galvarix.rbt.view.activity.presenter.HeaderPresenter;
import ru.galvarix.rbt.view.activity.presenter.TabsPresenter;
import ru.galvarix.ui.button.ButtonId;
import ru.galvarix.ui.fragments.StackFragmentStack;
import ru.galvarix.ui.fragments.StackManager;
import ru.galvarix.ui.ratedialog.AppRater;
import ru.galvarix.ui.view.catalog.SimpleObserver;

import rx.Observer;
import rx.Subscriber;

public class TabsActivity extends BaseActivity {
  private boolean tabsLoaded;
  private RequestManager requestManager;
  private View splash;
  private View tabs;
  /**
   * Null until onCreate assigns it; the subscribers below read it.
   */
  private Activity activity;
  @Inject GetTabData getTabData;
  @Inject BundleSongs bundleSongs;
  @Inject LoginAPN loginAPN;
  /**
   * Static, so it holds the instance made by the last created TabsActivity, and getRxPermission
   * returns null before any onCreate.
   */
  private static RxPermissions rxPermissions;

  private RelativeLayout splashView;
  private LinearLayout errorView;

  private ContactsComponent contactsComponent;
  private RBTComponent RBTComponent;
  /**
   * Read from the launch intent in onResume and checked when the tab list arrives.
   */
  private boolean skipBranchCheck;
  private RBTApplication rbtApplication;

  public static final String SKIP_BRANCH_CHECK = "skip_branch_check";

  /**
   * The back button pops one fragment from the current stack and a completed gift goes back two;
   * other ids are ignored.
   */
  private Observer<ButtonId> buttonIdObserver = new SimpleObserver<ButtonId>(){
    @Override
    public void onNext(ButtonId buttonId) {
      if(buttonId == HeaderPresenter.BACK_BUTTON)
        stackManager.onBackPressed();
      else if(buttonId == ToneGiftedFragment.GIFT_COMPLETED)
        stackManager.navigateBack(2);
    }
  };

  /**
   * Field initializers run in declaration order, so this must stay after buttonIdObserver and
   * before stackManager, which is built with it.
   */
  private ZgFragments zgFragments = new ZgFragments(buttonIdObserver);

  /**
   * Shows the tapped tab's stack and reports an analytics event named after the tab, such as
   * Каталог_page.
   */
  private Observer<TabData> tabClickListener = new SimpleObserver<TabData>(){
    @Override
    public void onNext(TabData item) {
      stackManager.displayStack(item);
      rbtApplication.sendGAEvent(R.string.ga_category_navi,item.getName() + "_page", R.string.ga_label_register);
    }
  };

  /**
   * Forwards an account change to each melody tab, passing null because the item type is Void.
   */
  private Observer<Void> accountChangeObserver = new SimpleObserver<Void>(){
    @Override
    public void onNext(Void aVoid) {
      for (Observer<Void> observer : tabAccountChangeObservers)
        observer.onNext(null);
    }
  };

  private List<Observer<Void>> tabAccountChangeObservers = new ArrayList<>();

  TabsPresenter tabsPresenter = new TabsPresenter();

  /**
   * Success stores the APN auth flag that onCreate reset and reports it; an error only reports the
   * failure.
   */
  private Subscriber<Success> loginAPNSubscriber = new Subscriber<Success>(){
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
      rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_apn_fail, R.string.ga_label_apn_fail);
    }

    @Override
    public void onNext(Success tabDatas) {
      PreferenceProvider.setAPNAuth(true, activity);
      rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_apn_success, R.string.ga_label_apn_success);
      Log.e("Apn login : ", "success");
    }
  };

  private StackManager<TabData> stackManager = new StackManager<>(this,zgFragments);

  /**
   * Root fragments are set in onCreate, and the tab subscriber binds these stacks to the Каталог
   * and Кабинет tabs.
   */
  private StackFragmentStack catalogStack = new StackFragmentStack();
  private StackFragmentStack cabinetStack = new StackFragmentStack();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tabs_activity);
    // Cleared on each creation; loginAPNSubscriber sets it back to true once login succeeds.
    PreferenceProvider.setAPNAuth(false, getApplicationContext());
    rbtApplication = (RBTApplication)getApplication();
    rbtApplication.getDefaultTracker().enableAutoActivityTracking(true);
    // ZgFragments is wired up before any tab is shown so fragment-displayed and tab-change events
    // from the stack manager reach it.
    zgFragments.onCreate(this);
    zgFragments.addAccountChangeObserver(accountChangeObserver);
    stackManager.setFragmentDisplayedObserver(zgFragments.getFragmentDisplayedObserver());
    stackManager.setStackChangeObserver(zgFragments.getTabChangeObserver());
    activity = this;

    rxPermissions = new RxPermissions(this);

    int tabHeight = getResources().getDimensionPixelSize(R.dimen.tabs_content_shift);
    int tabShift = getResources().getDimensionPixelSize(R.dimen.tabs_bg_shift);

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    tabsPresenter.setView(
            findViewById(android.R.id.content),
            displayMetrics.widthPixels,
            tabHeight,
            tabShift,
            tabClickListener,
            4);
    requestManager = Glide.with(this);
    // Must precede the execute call and the loginAPN check, because getTabData and loginAPN stay
    // null until injection.
    initializeInjector();
    getTabData.execute(getToolbarItemsSubscriber());
    tabs = findViewById(R.id.tabs);

    splashView = (RelativeLayout)findViewById(R.id.loading_splash);
    errorView = (LinearLayout)findViewById(R.id.connection_error);

    // The retry button reruns the tab request with a fresh subscriber.
    errorView
        .findViewById(R.id.action_continue)
        .setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                getTabData.execute(getToolbarItemsSubscriber());
              }
            }
        );

    catalogStack.setRootFragment(zgFragments.getMusicCatalogFragment());
    cabinetStack.setRootFragment(zgFragments.getCabinetFragment());

    // APN login is tried only when no account login is stored.
    if (PreferenceProvider.getAccount(activity).getLogin().isEmpty()){
      loginAPN.execute(loginAPNSubscriber);
    }

    zgFragments.setRBTApplication(rbtApplication);

    // launchMarket raises the stored count each time, so this stops once the limit preference is
    // reached.
    if (!PreferenceProvider.rateDialogReachedLimit(activity)){
      launchMarket();
    }
  }

  /**
   * RBTComponent fills this activity's injected use cases and ZgFragments, and a separate
   * ContactsComponent built from the same application and activity modules also injects
   * ZgFragments.
   */
  private void initializeInjector() {
    this.RBTComponent = DaggerRBTComponent.builder()
            .applicationComponent(getApplicationComponent())
            .activityModule(getActivityModule())
            .rBTModule(new RBTModule())
            .build();
    this.RBTComponent.inject(this);
    zgFragments.inject(RBTComponent);

    this.contactsComponent = DaggerContactsComponent.builder()
            .applicationComponent(getApplicationComponent())
            .activityModule(getActivityModule())
            .build();
    zgFragments.inject(contactsComponent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Read on each resume from the intent that started the activity; getCallingIntent sets no
    // extra, so it yields false there.
    skipBranchCheck = getIntent().getBooleanExtra(SKIP_BRANCH_CHECK, false);
  }

  @Override
  public void onBackPressed() {
    // Back is handled by the stack manager instead of the platform, so it moves within the current
    // tab's stack.
    stackManager.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  public static Intent getCallingIntent(Context context) {
    return new Intent( context, TabsActivity.class);
  }

  private Subscriber<List<TabData>> getToolbarItemsSubscriber() {
    return new Subscriber<List<TabData>>() {
      @Override
      public void onCompleted() {
      }

      @Override
      public void onError(Throwable e) {
        // On failure the splash is hidden and the error view with its retry button is shown.
        connectionErrVisibile(true);
      }

      @Override
      public void onNext(List<TabData> tabDatas) {
        TabData activeTabData = null;
        // An empty list builds no stacks and shows no tab, yet the branch check and view switch
        // below still run.
        if(tabDatas.size() > 0){
          tabsLoaded = true;
          HeaderData headerData = HeaderData.getInvisibleHeader();
          for (TabData item : tabDatas) {
            // Tabs are matched by their exact server name; any other name becomes a melody tab.
            switch (item.getName()) {
              case "Каталог":
                stackManager.putStack(item,catalogStack);
                break;
              case "Кабинет":
                stackManager.putStack(item,cabinetStack);
                break;
              default:
                // Each melody tab gets its own stack whose root loads the bundle's songs through
                // bundleSongs, shares the click, song and error observers of ZgFragments, and
                // registers for account changes.
                StackFragmentStack stackFragmentStack = new StackFragmentStack();
                MelodyFragment<Integer> melodyFragment = new MelodyFragment<>();
                melodyFragment.setSongsId(item.getBundleId());
                melodyFragment.setHeaderData(headerData);
                melodyFragment.setUseCase(bundleSongs);
                melodyFragment.setMelodyClickObserver(zgFragments.getMelodyClickObserver());
                zgFragments.addSongObserver(melodyFragment.getMelodyReadyToPlayObserver());
                melodyFragment.setThrowableObserver(zgFragments.getThrowableObserver());
                stackFragmentStack.setRootFragment(melodyFragment);
                stackManager.putStack(item, stackFragmentStack);
                tabAccountChangeObservers.add(melodyFragment.getAccountChangeObserver());
                break;
            }
          }
          // The loop never sets activeTabData, so this branch always runs.
          if(activeTabData == null){
            // Opens the second tab from the server list, or the only tab when there is one.
            activeTabData = tabDatas.get(tabDatas.size() > 1 ? 1 : 0);
          }
          stackManager.displayStack(activeTabData);
          // The tab bar is built from the full list with the active tab marked, using the Glide
          // request manager tied to this activity.
          tabsPresenter.setTabData(requestManager,tabDatas,getLayoutInflater(),activeTabData);
        }

        // Unless the branch check is skipped or a branch is stored, a first-launch analytics event
        // is sent and the first-launch screen opens on top of this one.
        if (skipBranchCheck || PreferenceProvider.isBranchSelected(activity)) {
          rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_launch, R.string.ga_label_launch);
        } else {
          rbtApplication.sendGAEvent(R.string.ga_category_auth, R.string.ga_event_first_launch, R.string.ga_label_first_launch);
          Navigator.navigateToFirstLaunchActivity(activity);
        }

        connectionErrVisibile(false);
      }
    };
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public static RxPermissions getRxPermission() {
    return rxPermissions;
  }

  public StackManager getStack() {
    return stackManager;
  }

  /**
   * Configures the rating dialog and reports this launch to it, then counts the showing for the
   * limit checked in onCreate and sends an analytics event.
   */
  private void launchMarket() {
    // Init AppRater
    new AppRater.StarBuilder(this, "ru.galvarix.rbt")
            .minimumNumberOfStars(4)
            .notNowButton("Оценить позже")
            .rateButton("Ок")
            .timesToLaunch(3)
            .timesToLaunchInterval(2)
            .title("Мегафон")
            .message("Оцените, пожалуйста, приложение")
            .appLaunched();
    PreferenceProvider.increaseAppRateDialogShowed(activity);
    rbtApplication.sendGAEvent(R.string.ga_category_vote,R.string.ga_event_market, R.string.ga_label_market);
  }

  /**
   * true shows the error view over a hidden splash; false shows the splash and hides the error
   * view.
   */
  private void connectionErrVisibile(boolean isVisible){
    if(isVisible){
      splashView.setVisibility(View.GONE);
      errorView.setVisibility(View.VISIBLE);
    }else{
      splashView.setVisibility(View.VISIBLE);
      errorView.setVisibility(View.GONE);
    }
  }
}
