/*
 * Wires the app's object graph. A root component holds app-wide bindings that are built on first
 * use and then reused, such as the ApiService, the context and the social-login SDK objects, and
 * it exposes them through getters and the injectApp entry point. Builder requires an AppModule and
 * supplies a default ApiModule, and initialize then assigns the providers in dependency order.
 * injectApp gives the App a dispatching injector keyed by six activity classes, and each lookup
 * builds a new activity subcomponent that hands the activity its own fragment dispatcher. Each
 * fragment subcomponent builds its own presenter from the root's shared providers.
 * RecommendListFragment is mapped only under MainActivity, while the other eight fragment types
 * are mapped under every activity.
 */
package xy.ixbero.vvlive.android.component;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.util.Map;

import javax.inject.Provider;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import com.google.gson.Gson;

import okhttp3.Authenticator;
import xy.ixbero.android.base.app.FragmentInjector;
import xy.ixbero.android.glide.ImageLoader;
import xy.ixbero.vvlive.android.MainActivity;
import xy.ixbero.vvlive.android.MainActivityInjector;
import xy.ixbero.vvlive.android.auth.ApiService;
import xy.ixbero.vvlive.android.auth.HeaderInterceptor;
import xy.ixbero.vvlive.android.di.provider.ApiModule;
import xy.ixbero.vvlive.android.di.provider.AppInstanceFactory;
import xy.ixbero.vvlive.android.di.provider.AppModule;
import xy.ixbero.vvlive.android.di.provider.ContextBoundHelperFactory;
import xy.ixbero.vvlive.android.di.provider.ContextBoundServiceFactory;
import xy.ixbero.vvlive.android.di.provider.ContextCacheFactory;
import xy.ixbero.vvlive.android.di.provider.ContextFactory;
import xy.ixbero.vvlive.android.di.provider.ConversationFragmentModule;
import xy.ixbero.vvlive.android.di.provider.FollowerListActivityModule;
import xy.ixbero.vvlive.android.di.provider.GsonFactory;
import xy.ixbero.vvlive.android.di.provider.HandlerFactory;
import xy.ixbero.vvlive.android.di.provider.HandlerThreadFactory;
import xy.ixbero.vvlive.android.di.provider.MainActivityModule;
import xy.ixbero.vvlive.android.di.provider.MyTicketListFragmentModule;
import xy.ixbero.vvlive.android.di.provider.NearbyFragmentModule;
import xy.ixbero.vvlive.android.di.provider.OrderConfirmActivityModule;
import xy.ixbero.vvlive.android.di.provider.OrderFragmentModule;
import xy.ixbero.vvlive.android.di.provider.PayFragmentModule;
import xy.ixbero.vvlive.android.di.provider.RecommendListFragmentModule;
import xy.ixbero.vvlive.android.di.provider.ServiceAdapterFactory;
import xy.ixbero.vvlive.android.di.provider.ServiceBinderFactory;
import xy.ixbero.vvlive.android.di.provider.ServiceManagerFactory;
import xy.ixbero.vvlive.android.di.provider.StorageFactory;
import xy.ixbero.vvlive.android.di.provider.TalentActivityModule;
import xy.ixbero.vvlive.android.di.provider.TalentDetailFragmentModule;
import xy.ixbero.vvlive.android.di.provider.TencentFactory;
import xy.ixbero.vvlive.android.di.provider.TicketActivityModule;
import xy.ixbero.vvlive.android.di.provider.TrackerFactory;
import xy.ixbero.vvlive.android.di.provider.UserInfoActivityModule;
import xy.ixbero.vvlive.android.di.provider.UserInfoFragmentModule;
import xy.ixbero.vvlive.android.di.provider.UserSubcomponentModule;
import xy.ixbero.vvlive.android.di.provider.WeChatApiFactory;
import xy.ixbero.vvlive.android.di.provider.WeiboAuthInfoFactory;
import xy.ixbero.vvlive.android.location.LocationProvider;
import xy.ixbero.vvlive.android.service.ActionHandler;
import xy.ixbero.vvlive.android.service.App;
import xy.ixbero.vvlive.android.service.AppInjector;
import xy.ixbero.vvlive.android.service.QcAppInfoProvider;
import xy.ixbero.vvlive.android.service.ServiceHelperFactory;
import xy.ixbero.vvlive.android.service.ServiceImplFactory;
import xy.ixbero.vvlive.android.service.StatReporter;
import xy.ixbero.vvlive.android.service.StatusProvider;
import xy.ixbero.vvlive.android.prefs.PropertyStore;
import xy.ixbero.vvlive.android.ui.HomePresenter;
import xy.ixbero.vvlive.android.ui.NearbyFragment;
import xy.ixbero.vvlive.android.ui.NearbyFragmentInjector;
import xy.ixbero.vvlive.android.ui.NearbyPeoplePresenter;
import xy.ixbero.vvlive.android.ui.PeopleContract;
import xy.ixbero.vvlive.android.ui.PresenterFactory;
import xy.ixbero.vvlive.android.ui.RecommendListFragment;
import xy.ixbero.vvlive.android.ui.RecommendListInjector;
import xy.ixbero.vvlive.android.ui.ViewModelFactory;
import xy.ixbero.vvlive.android.ui.ViewModelInjector;
import xy.ixbero.vvlive.android.ui.activities.CouponListPresenter;
import xy.ixbero.vvlive.android.ui.activities.MyTicketListFragment;
import xy.ixbero.vvlive.android.ui.activities.TicketActivity;
import xy.ixbero.vvlive.android.ui.activities.TicketActivityInjector;
import xy.ixbero.vvlive.android.ui.activities.TicketContract;
import xy.ixbero.vvlive.android.ui.activities.TicketListFragmentInjector;
import xy.ixbero.vvlive.android.ui.activities.TicketsPresenterFactory;
import xy.ixbero.vvlive.android.ui.im.ChatPresenterFactory;
import xy.ixbero.vvlive.android.ui.im.ChatPresenterImpl;
import xy.ixbero.vvlive.android.ui.im.ConversationContract;
import xy.ixbero.vvlive.android.ui.im.ConversationFragment;
import xy.ixbero.vvlive.android.ui.im.ConversationFragmentInjector;
import xy.ixbero.vvlive.android.ui.order.OrderConfirmActivity;
import xy.ixbero.vvlive.android.ui.order.OrderContract;
import xy.ixbero.vvlive.android.ui.order.OrderFragment;
import xy.ixbero.vvlive.android.ui.order.OrderFragmentInjector;
import xy.ixbero.vvlive.android.ui.order.OrderPayPresenter;
import xy.ixbero.vvlive.android.ui.order.OrderPresenter;
import xy.ixbero.vvlive.android.ui.order.OrderPresenterFactory;
import xy.ixbero.vvlive.android.ui.order.OrderContract2;
import xy.ixbero.vvlive.android.ui.order.PayFragment;
import xy.ixbero.vvlive.android.ui.order.PayFragmentInjector;
import xy.ixbero.vvlive.android.ui.order.PayPresenterFactory;
import xy.ixbero.vvlive.android.ui.talent.TalentActivity;
import xy.ixbero.vvlive.android.ui.talent.TalentDetailFragment;
import xy.ixbero.vvlive.android.ui.talent.TalentDetailFragmentInjector;
import xy.ixbero.vvlive.android.ui.talent.TalentDetailPresenter;
import xy.ixbero.vvlive.android.ui.talent.TalentPresenterFactory;
import xy.ixbero.vvlive.android.ui.talent.TalentPresenterMembersInjector;
import xy.ixbero.vvlive.android.ui.user.FollowListFragment;
import xy.ixbero.vvlive.android.ui.user.FollowListPresenter;
import xy.ixbero.vvlive.android.ui.user.FollowerListActivity;
import xy.ixbero.vvlive.android.ui.user.FragmentFieldInjector;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivity;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoActivityInjector;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoContract;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoFragment;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoFragmentInjector;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoPresenter;
import xy.ixbero.vvlive.android.ui.user.info.UserInfoPresenterFactory;

/** Dagger component wiring the app-wide singletons and the per-screen injector subcomponents. */
public final class AppComponentImpl implements AppComponent {
  /**
   * Providers for fragment subcomponent builders live on the root component rather than on any
   * activity subcomponent. That way all six activity fragment maps point at the same provider
   * objects. Each get() returns a brand-new builder, so no fragment subcomponent is ever reused
   * between fragments.
   */
  private Provider<TalentDetailFragmentModule.Subcomponent.Builder> talentDetailSubcomponentBuilder;

  private Provider<OrderFragmentModule.Subcomponent.Builder> orderFragmentSubcomponentBuilder;

  private Provider<PayFragmentModule.Subcomponent.Builder> payFragmentSubcomponentBuilder;

  private Provider<UserInfoFragmentModule.Subcomponent.Builder>
      userInfoFragmentSubcomponentBuilder;

  private Provider<UserSubcomponentModule.Subcomponent.Builder>
      followListFragmentSubcomponentBuilder;

  private Provider<MyTicketListFragmentModule.Subcomponent.Builder>
      myTicketListSubcomponentBuilder;

  /**
   * Activity builder providers are plain anonymous classes, not DoubleCheck wrappers. Each get()
   * creates a new builder and therefore a new subcomponent per activity injection. They are the
   * values of the map built in activityInjector.
   */
  private Provider<MainActivityModule.Subcomponent.Builder> mainActivitySubcomponentBuilder;

  private Provider<TalentActivityModule.Subcomponent.Builder> talentActivitySubcomponentBuilder;

  private Provider<OrderConfirmActivityModule.Subcomponent.Builder>
      orderConfirmActivitySubcomponentBuilder;

  private Provider<UserInfoActivityModule.Subcomponent.Builder> userInfoActivitySubcomponentBuilder;

  private Provider<FollowerListActivityModule.Subcomponent.Builder>
      followerListActivitySubcomponentBuilder;

  private Provider<TicketActivityModule.Subcomponent.Builder> ticketActivitySubcomponentBuilder;

  /**
   * Root of the header chain: headerProvider is built from this binding, and it is never exposed
   * through a getter.
   */
  private Provider<QcAppInfoProvider> qcAppInfoProvider;

  private Provider<HeaderInterceptor.HeaderProvider> headerProvider;

  private Provider<Context> contextProvider;

  /**
   * Built from the ApiModule and the context. It reaches the outside only through
   * injectAppServices, where it is set on the App.
   */
  private Provider<Authenticator> authenticatorProvider;

  private Provider<StatReporter> statReporterProvider;

  private Provider<App> appProvider;

  /**
   * Handed out by getGlideRequests and also injected as the helper of every PayFragment, so both
   * receive one shared instance.
   */
  private Provider<ImageLoader> imageLoaderProvider;

  private Provider<Handler> mainHandlerProvider;

  private Provider<HandlerThread> handlerThreadProvider;

  /**
   * The ApiService singleton that most presenters draw on: the home, nearby, talent detail, order,
   * pay and ticket presenters all read this one provider.
   */
  private Provider<ApiService> apiProvider;

  private Provider<StatusProvider> appStatusProvider;

  /**
   * The WeChat, Tencent and Weibo bindings each read appProvider. The first get() on any of them
   * therefore also builds the App binding if it does not exist yet.
   */
  private Provider<IWXAPI> wxApiProvider;

  private Provider<Tencent> tencentProvider;

  private Provider<AuthInfo> weiboAuthProvider;

  private Provider<Gson> gsonProvider;

  private Provider<ActionHandler> pushActionProvider;

  /**
   * Read by getter-free code only: the nearby presenter factory is its sole consumer in this
   * component.
   */
  private Provider<LocationProvider> locationProvider;

  private Provider<PropertyStore> propertyStoreProvider;

  /**
   * This and the next builder provider belong to the same shared fragment group as the fields at
   * the top of the class, even though they are declared separately here.
   */
  private Provider<ConversationFragmentModule.Subcomponent.Builder> conversationBuilder;

  private Provider<NearbyFragmentModule.Subcomponent.Builder> nearbyBuilder;

  /**
   * Private, so Builder.build is the only way in, and that runs only after appModule has been
   * checked for null. All providers are assigned before the constructor returns.
   */
  private AppComponentImpl(Builder builder) {
    initialize(builder);
  }

  /**
   * Starts a fresh Builder. Every built component has its own set of memoized singletons, so two
   * components never share instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds a new six-entry map on each call, keyed by activity class. The raw Provider casts let a
   * provider of a concrete subcomponent builder stand in for a provider of
   * AndroidInjector.Factory. An activity class missing from this map gets no factory from the
   * dispatcher.
   */
  private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>> activityInjector() {
    return MapBuilder
        .<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>newMapBuilder(
            6)
        .put(MainActivity.class, (Provider) mainActivitySubcomponentBuilder)
        .put(TalentActivity.class, (Provider) talentActivitySubcomponentBuilder)
        .put(OrderConfirmActivity.class, (Provider) orderConfirmActivitySubcomponentBuilder)
        .put(UserInfoActivity.class, (Provider) userInfoActivitySubcomponentBuilder)
        .put(FollowerListActivity.class, (Provider) followerListActivitySubcomponentBuilder)
        .put(TicketActivity.class, (Provider) ticketActivitySubcomponentBuilder).build();
  }

  /**
   * Wraps the activity map in a DispatchingAndroidInjector. The map and the dispatcher are rebuilt
   * on every call, so each injectApp hands the App a new dispatcher over the same builder
   * providers.
   */
  private DispatchingAndroidInjector<Activity> activityDispatchingInjector() {
    return DispatchingAndroidInjector_Factory.<Activity>newDispatchingAndroidInjector(
        activityInjector());
  }

  /**
   * Assigns every provider field once. Only the DoubleCheck bindings depend on order. The
   * anonymous builder providers read nothing when they are created and only touch outer fields
   * later, from inside get() or a subcomponent, so they can sit anywhere in this method.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Each builder provider here ignores the Builder argument and creates an inner builder that
    // can reach this component's provider fields.
    this.mainActivitySubcomponentBuilder = new Provider<MainActivityModule.Subcomponent.Builder>() {
      @Override
      public MainActivityModule.Subcomponent.Builder get() {
        return new MainActivitySubcomponentBuilder();
      }
    };

    this.talentActivitySubcomponentBuilder = new Provider<TalentActivityModule.Subcomponent.Builder>() {
      @Override
      public TalentActivityModule.Subcomponent.Builder get() {
        return new TalentSubcomponentBuilder();
      }
    };

    this.orderConfirmActivitySubcomponentBuilder = new Provider<OrderConfirmActivityModule.Subcomponent.Builder>() {
      @Override
      public OrderConfirmActivityModule.Subcomponent.Builder get() {
        return new OrderConfirmSubcomponentBuilder();
      }
    };

    this.userInfoActivitySubcomponentBuilder = new Provider<UserInfoActivityModule.Subcomponent.Builder>() {
      @Override
      public UserInfoActivityModule.Subcomponent.Builder get() {
        return new UserInfoActivitySubcomponentBuilder();
      }
    };

    this.followerListActivitySubcomponentBuilder = new Provider<FollowerListActivityModule.Subcomponent.Builder>() {
      @Override
      public FollowerListActivityModule.Subcomponent.Builder get() {
        return new FollowerListSubcomponentBuilder();
      }
    };

    this.ticketActivitySubcomponentBuilder = new Provider<TicketActivityModule.Subcomponent.Builder>() {
      @Override
      public TicketActivityModule.Subcomponent.Builder get() {
        return new TicketActivitySubcomponentBuilder();
      }
    };

    // Assignment order in this method matters for the scoped bindings. Each factory's create call
    // captures the provider object passed to it at that moment, so a dependency such as
    // qcAppInfoProvider or contextProvider must be assigned before any binding that reads it;
    // otherwise the factory receives null. DoubleCheck makes each binding lazy and memoized:
    // nothing is built here, and the first get() builds the one instance this component hands out
    // from then on.
    this.qcAppInfoProvider = DoubleCheck.provider(ServiceImplFactory.create());

    // Captures qcAppInfoProvider, so it must stay below the assignment above.
    this.headerProvider =
        DoubleCheck.provider(ServiceAdapterFactory.create(builder.appModule, this.qcAppInfoProvider));

    // The context binding feeds four later bindings: authenticator, stat reporter, API and
    // location. It must stay above all of them.
    this.contextProvider = DoubleCheck.provider(ContextFactory.create(builder.appModule));

    // Reads contextProvider, so it must stay below the context assignment. Nothing is built until
    // injectAppServices calls get().
    this.authenticatorProvider =
        DoubleCheck.provider(
            ContextBoundHelperFactory.create(builder.apiModule, this.contextProvider));

    // Takes only the context provider and no module, yet it is still memoized like the
    // module-backed bindings.
    this.statReporterProvider = DoubleCheck.provider(ServiceHelperFactory.create(contextProvider));

    // Must precede the WeChat, Tencent and Weibo assignments, because their factories capture this
    // provider object when they are created.
    this.appProvider = DoubleCheck.provider(AppInstanceFactory.create(builder.appModule));

    // The ImageLoader binding is built by TrackerFactory from the AppModule. It is the instance
    // returned by getGlideRequests.
    this.imageLoaderProvider = DoubleCheck.provider(TrackerFactory.create(builder.appModule));

    // The main Handler and the HandlerThread bindings depend only on the AppModule, so their
    // position relative to the others does not matter.
    this.mainHandlerProvider = DoubleCheck.provider(HandlerFactory.create(builder.appModule));

    this.handlerThreadProvider = DoubleCheck.provider(HandlerThreadFactory.create(builder.appModule));

    // Captures contextProvider like the authenticator. The result is read by getApi and by the
    // presenter factories in the fragment subcomponents.
    this.apiProvider = DoubleCheck.provider(
        ContextBoundServiceFactory.create(builder.apiModule, this.contextProvider));

    this.appStatusProvider =
        DoubleCheck.provider(ServiceBinderFactory.create(builder.appModule));

    // This and the next two bindings pass appProvider together with the AppModule. Moving them
    // above the appProvider assignment would hand their factories a null provider.
    this.wxApiProvider =
        DoubleCheck.provider(WeChatApiFactory.create(builder.appModule, this.appProvider));

    this.tencentProvider =
        DoubleCheck.provider(TencentFactory.create(builder.appModule, this.appProvider));

    this.weiboAuthProvider =
        DoubleCheck.provider(WeiboAuthInfoFactory.create(builder.appModule, this.appProvider));

    this.gsonProvider = DoubleCheck.provider(GsonFactory.create(builder.appModule));

    // The ActionHandler binding comes from the AppModule alone and is exposed through
    // getPushAction.
    this.pushActionProvider =
        DoubleCheck.provider(ServiceManagerFactory.create(builder.appModule));

    // Captures contextProvider and is later read by the nearby subcomponent's presenter factory.
    this.locationProvider =
        DoubleCheck.provider(ContextCacheFactory.create(builder.appModule, contextProvider));

    // The PropertyStore binding is exposed through getDataStore.
    this.propertyStoreProvider = DoubleCheck.provider(StorageFactory.create(builder.appModule));

    // Fragment builder providers are anonymous classes as well: each get() yields a new builder.
    // Activity subcomponents read these fields only when they build their fragment maps, which
    // happens after initialize has finished.
    this.conversationBuilder = new Provider<ConversationFragmentModule.Subcomponent.Builder>() {
      @Override
      public ConversationFragmentModule.Subcomponent.Builder get() {
        return new ConversationSubcomponentBuilder();
      }
    };

    this.nearbyBuilder = new Provider<NearbyFragmentModule.Subcomponent.Builder>() {
      @Override
      public NearbyFragmentModule.Subcomponent.Builder get() {
        return new NearbyFragmentSubcomponentBuilder();
      }
    };

    // Like the conversation and nearby builders, this one is shared by all six activity fragment
    // maps.
    this.talentDetailSubcomponentBuilder =
        new Provider<TalentDetailFragmentModule.Subcomponent.Builder>() {
          @Override
          public TalentDetailFragmentModule.Subcomponent.Builder get() {
            return new TalentDetailSubcomponentBuilder();
          }
        };

    this.orderFragmentSubcomponentBuilder = new Provider<OrderFragmentModule.Subcomponent.Builder>() {
      @Override
      public OrderFragmentModule.Subcomponent.Builder get() {
        return new OrderFragmentSubcomponentBuilder();
      }
    };

    this.payFragmentSubcomponentBuilder = new Provider<PayFragmentModule.Subcomponent.Builder>() {
      @Override
      public PayFragmentModule.Subcomponent.Builder get() {
        return new PayFragmentSubcomponentBuilder();
      }
    };

    this.userInfoFragmentSubcomponentBuilder =
        new Provider<UserInfoFragmentModule.Subcomponent.Builder>() {
          @Override
          public UserInfoFragmentModule.Subcomponent.Builder get() {
            return new UserInfoFragmentSubcomponentBuilder();
          }
        };

    // The FollowListFragment builder is exposed under the UserSubcomponentModule builder type.
    this.followListFragmentSubcomponentBuilder = new Provider<UserSubcomponentModule.Subcomponent.Builder>() {
      @Override
      public UserSubcomponentModule.Subcomponent.Builder get() {
        return new FollowListSubcomponentBuilder();
      }
    };

    // Last assignment in initialize. Activity subcomponents read it only later, when they build
    // their fragment maps.
    this.myTicketListSubcomponentBuilder =
        new Provider<MyTicketListFragmentModule.Subcomponent.Builder>() {
          @Override
          public MyTicketListFragmentModule.Subcomponent.Builder get() {
            return new MyTicketListSubcomponentBuilder();
          }
        };
  }

  /**
   * Entry point for the App instance. It fills the App's fields and returns the same object it was
   * given. A second call fetches the same memoized singletons again but installs a new activity
   * dispatcher.
   */
  @Override
  public App injectApp(App app) {
    return injectAppServices(app);
  }

  /**
   * Each getter below simply calls get() on its memoized provider. The first call builds the
   * instance, together with anything it depends on, and later calls return that same instance.
   */
  @Override
  public App getApp() {
    return appProvider.get();
  }

  @Override
  public Context getContext() {
    return contextProvider.get();
  }

  /**
   * Returns the ImageLoader binding, the same object that PayFragment receives as its helper.
   */
  @Override
  public ImageLoader getGlideRequests() {
    return imageLoaderProvider.get();
  }

  /**
   * Returns the header provider built from the AppModule and the QcAppInfoProvider binding.
   */
  @Override
  public HeaderInterceptor.HeaderProvider getApiBinding() {
    return headerProvider.get();
  }

  @Override
  public Handler getMainHandler() {
    return mainHandlerProvider.get();
  }

  @Override
  public HandlerThread getHandlerThread() {
    return handlerThreadProvider.get();
  }

  @Override
  public ApiService getApi() {
    return apiProvider.get();
  }

  @Override
  public StatusProvider getAppStatus() {
    return appStatusProvider.get();
  }

  @Override
  public IWXAPI getWxApi() {
    return wxApiProvider.get();
  }

  @Override
  public Tencent getTencent() {
    return tencentProvider.get();
  }

  @Override
  public AuthInfo getWeiboAuthInfo() {
    return weiboAuthProvider.get();
  }

  @Override
  public Gson getGson() {
    return gsonProvider.get();
  }

  /**
   * Returns the ActionHandler memoized from the AppModule binding.
   */
  @Override
  public ActionHandler getPushAction() {
    return pushActionProvider.get();
  }

  @Override
  public StatReporter getStatReporter() {
    return statReporterProvider.get();
  }

  @Override
  public PropertyStore getDataStore() {
    return propertyStoreProvider.get();
  }

  /**
   * The App receives the activity injector plus three app-wide singletons. Fetching them here
   * makes the first injectApp call construct those instances, along with the bindings they depend
   * on, such as the context and the QcAppInfoProvider.
   */
  private App injectAppServices(App app) {
    // Installs a newly built dispatcher over the six activity builder providers. Activities whose
    // classes appear in that map can later be injected through the App.
    AppInjector.injectActivityInjector(app, activityDispatchingInjector());

    // Calling get() here builds the header binding and, through it, the QcAppInfoProvider binding.
    AppInjector.injectComponentFactory(app, headerProvider.get());

    // The Authenticator is installed under the injectRepositoryProvider name. Fetching it here
    // builds the context binding first if it is not built yet.
    AppInjector.injectRepositoryProvider(app, authenticatorProvider.get());

    // Last of the three singletons fetched eagerly during injectApp. It shares the context binding
    // with the authenticator.
    AppInjector.injectServiceHelper(app, statReporterProvider.get());

    return app;
  }

  /**
   * Collects the two modules. appModule is mandatory, and apiModule falls back to a default
   * instance in build when it is not set.
   */
  public static final class Builder {
    private AppModule appModule;

    private ApiModule apiModule;

    private Builder() {}

    /**
     * Validates and constructs the component. For example, builder().appModule(m).build() creates
     * a new ApiModule and succeeds, while builder().build() throws IllegalStateException naming
     * AppModule. Each call yields a separate component with its own singletons.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      // An unset ApiModule is not an error: a new default instance is stored in this builder
      // before the component is constructed.
      if (apiModule == null) {
        this.apiModule = new ApiModule();
      }
      return new AppComponentImpl(this);
    }

    /**
     * A null module is rejected at once by checkNotNull rather than later in build. Calling this
     * twice keeps the last module passed.
     */
    public Builder appModule(AppModule module) {
      this.appModule = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Same rules as appModule: null is rejected and the last value wins. Calling this is optional.
     */
    public Builder apiModule(ApiModule module) {
      this.apiModule = Preconditions.checkNotNull(module);
      return this;
    }
  }

  /**
   * Inner class, so the subcomponent it builds can reach the root's provider fields. seedInstance
   * must run before build, otherwise buildSubcomponent throws.
   */
  private final class MainActivitySubcomponentBuilder
      extends MainActivityModule.Subcomponent.Builder {
    private MainActivity activity;

    @Override
    public AndroidInjector<MainActivity> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(MainActivity instance) {
      setActivity(instance);
    }

    /**
     * Fails with IllegalStateException when no activity was seeded, and otherwise creates a new
     * subcomponent for this one build.
     */
    public MainActivityModule.Subcomponent buildSubcomponent() {
      if (activity == null) {
        throw new IllegalStateException(MainActivity.class.getCanonicalName() + " must be set");
      }
      return new MainActivitySubcomponentImpl(this);
    }

    /**
     * Rejects null immediately, so the null check in buildSubcomponent only catches a builder that
     * was never seeded.
     */
    public void setActivity(MainActivity activity) {
      this.activity = Preconditions.checkNotNull(activity);
    }
  }

  /**
   * The only activity subcomponent with state of its own: it owns the RecommendListFragment
   * builder provider that the other activity subcomponents lack.
   */
  private final class MainActivitySubcomponentImpl implements MainActivityModule.Subcomponent {
    /**
     * Held here rather than on the root, so RecommendListFragment can be injected only inside a
     * MainActivity's fragment dispatcher.
     */
    private Provider<RecommendListFragmentModule.Subcomponent.Builder> recommendListBuilder;

    private MainActivitySubcomponentImpl(MainActivitySubcomponentBuilder builder) {
      initialize(builder);
    }

    /**
     * Nine entries: the eight shared fragment builder providers from the root plus
     * recommendListBuilder. The map is rebuilt on every call.
     */
    private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> createFragmentInjectors() {
      return MapBuilder
          .<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>newMapBuilder(
              9)
          .put(ConversationFragment.class, (Provider) conversationBuilder)
          .put(NearbyFragment.class, (Provider) nearbyBuilder)
          .put(TalentDetailFragment.class, (Provider) talentDetailSubcomponentBuilder)
          .put(OrderFragment.class, (Provider) orderFragmentSubcomponentBuilder)
          .put(PayFragment.class, (Provider) payFragmentSubcomponentBuilder)
          .put(UserInfoFragment.class, (Provider) userInfoFragmentSubcomponentBuilder)
          .put(FollowListFragment.class, (Provider) followListFragmentSubcomponentBuilder)
          .put(MyTicketListFragment.class, (Provider) myTicketListSubcomponentBuilder)
          .put(RecommendListFragment.class, (Provider) recommendListBuilder).build();
    }

    /**
     * Wraps the nine-entry map in a new dispatcher each time it is called. inject calls it once
     * per activity.
     */
    private DispatchingAndroidInjector<Fragment> createFragmentInjector() {
      return DispatchingAndroidInjector_Factory.<Fragment>newDispatchingAndroidInjector(
          createFragmentInjectors());
    }

    /**
     * Sets up only the RecommendListFragment builder provider. The seeded activity is not copied
     * into this subcomponent.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final MainActivitySubcomponentBuilder builder) {
      this.recommendListBuilder = new Provider<RecommendListFragmentModule.Subcomponent.Builder>() {
        @Override
        public RecommendListFragmentModule.Subcomponent.Builder get() {
          return new RecommendListSubcomponentBuilder();
        }
      };
    }

    /**
     * Gives the activity a fragment dispatcher. Fragments attached to it then resolve their
     * subcomponents through that dispatcher.
     */
    @Override
    public void inject(MainActivity activity) {
      injectFragmentInjector(activity);
    }

    /**
     * Goes through MainActivityInjector rather than the FragmentInjector used by some other
     * activities.
     */
    private MainActivity injectFragmentInjector(MainActivity instance) {
      MainActivityInjector.injectFragmentInjector(instance, createFragmentInjector());
      return instance;
    }

    /**
     * Nested inside the MainActivity subcomponent, so it can only be reached through that
     * subcomponent's fragment map.
     */
    private final class RecommendListSubcomponentBuilder
        extends RecommendListFragmentModule.Subcomponent.Builder {
      private RecommendListFragment fragment;

      @Override
      public AndroidInjector<RecommendListFragment> build() {
        return buildSubcomponent();
      }

      @Override
      public void seedInstance(RecommendListFragment instance) {
        setFragment(instance);
      }

      /**
       * Throws IllegalStateException when seedInstance was never called. Otherwise it wraps this
       * builder in a new subcomponent.
       */
      public RecommendListFragmentModule.Subcomponent buildSubcomponent() {
        if (fragment == null) {
          throw new IllegalStateException(
              RecommendListFragment.class.getCanonicalName() + " must be set");
        }
        return new RecommendListSubcomponentImpl(this);
      }

      public void setFragment(RecommendListFragment fragment) {
        this.fragment = Preconditions.checkNotNull(fragment);
      }
    }

    /**
     * Holds the seeded fragment and creates a presenter on demand. Nothing in it is memoized.
     */
    private final class RecommendListSubcomponentImpl
        implements RecommendListFragmentModule.Subcomponent {
      /**
       * The seeded fragment. createPresenter uses it, rather than the inject argument, when
       * building the presenter. In the usual seed-then-inject sequence both are the same object.
       */
      private RecommendListFragment fragment;

      private RecommendListSubcomponentImpl(RecommendListSubcomponentBuilder builder) {
        initialize(builder);
      }

      /**
       * Each call creates a new HomePresenter around the seeded fragment and then fills its
       * repository field. The presenter is therefore not shared between injections.
       */
      private HomePresenter createPresenter() {
        return injectPresenterFields(ViewModelFactory.create(fragment));
      }

      private void initialize(RecommendListSubcomponentBuilder builder) {
        this.fragment = builder.fragment;
      }

      @Override
      public void inject(RecommendListFragment fragment) {
        injectFragment(fragment);
      }

      /**
       * The repository is the app-wide ApiService singleton, so every HomePresenter shares one
       * instance.
       */
      private HomePresenter injectPresenterFields(HomePresenter instance) {
        ViewModelInjector.injectRepository(instance, apiProvider.get());

        return instance;
      }

      /**
       * Sets the fragment's presenter field through RecommendListInjector. A second inject on the
       * same subcomponent would install a second, separate presenter.
       */
      private RecommendListFragment injectFragment(RecommendListFragment instance) {
        RecommendListInjector.injectFragment(instance, createPresenter());
        return instance;
      }
    }
  }

  /**
   * Seed-then-build builder for TalentActivity. build throws IllegalStateException when no
   * activity was seeded.
   */
  private final class TalentSubcomponentBuilder extends TalentActivityModule.Subcomponent.Builder {
    private TalentActivity activity;

    @Override
    public AndroidInjector<TalentActivity> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(TalentActivity instance) {
      setActivity(instance);
    }

    public TalentActivityModule.Subcomponent buildSubcomponent() {
      if (activity == null) {
        throw new IllegalStateException(TalentActivity.class.getCanonicalName() + " must be set");
      }
      return new TalentSubcomponentImpl(this);
    }

    public void setActivity(TalentActivity activity) {
      this.activity = Preconditions.checkNotNull(activity);
    }
  }

  /**
   * Stateless apart from access to the root: the constructor ignores the builder, so only the
   * fragment dispatcher is produced.
   */
  private final class TalentSubcomponentImpl implements TalentActivityModule.Subcomponent {
    private TalentSubcomponentImpl(TalentSubcomponentBuilder builder) {
    }

    /**
     * Eight entries, all pointing at the root's shared fragment builder providers. There is no
     * RecommendListFragment entry, so that fragment cannot be injected under this activity.
     */
    private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> createFragmentInjectors() {
      return MapBuilder
          .<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>newMapBuilder(
              8)
          .put(ConversationFragment.class, (Provider) conversationBuilder)
          .put(NearbyFragment.class, (Provider) nearbyBuilder)
          .put(TalentDetailFragment.class, (Provider) talentDetailSubcomponentBuilder)
          .put(OrderFragment.class, (Provider) orderFragmentSubcomponentBuilder)
          .put(PayFragment.class, (Provider) payFragmentSubcomponentBuilder)
          .put(UserInfoFragment.class, (Provider) userInfoFragmentSubcomponentBuilder)
          .put(FollowListFragment.class, (Provider) followListFragmentSubcomponentBuilder)
          .put(MyTicketListFragment.class, (Provider) myTicketListSubcomponentBuilder).build();
    }

    /**
     * A new dispatcher over a newly built map on each call.
     */
    private DispatchingAndroidInjector<Fragment> createFragmentInjector() {
      return DispatchingAndroidInjector_Factory.<Fragment>newDispatchingAndroidInjector(
          createFragmentInjectors());
    }

    @Override
    public void inject(TalentActivity activity) {
      injectFragmentInjector(activity);
    }

    /**
     * Uses the shared FragmentInjector helper, as the order-confirm and follower-list activities
     * do.
     */
    private TalentActivity injectFragmentInjector(TalentActivity instance) {
      FragmentInjector.injectFragment(instance, createFragmentInjector());
      return instance;
    }
  }

  /**
   * Seed-then-build builder for OrderConfirmActivity. An unseeded build throws
   * IllegalStateException.
   */
  private final class OrderConfirmSubcomponentBuilder
      extends OrderConfirmActivityModule.Subcomponent.Builder {
    private OrderConfirmActivity activity;

    @Override
    public AndroidInjector<OrderConfirmActivity> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(OrderConfirmActivity instance) {
      setActivity(instance);
    }

    public OrderConfirmActivityModule.Subcomponent buildSubcomponent() {
      if (activity == null) {
        throw new IllegalStateException(
            OrderConfirmActivity.class.getCanonicalName() + " must be set");
      }
      return new OrderConfirmSubcomponentImpl(this);
    }

    public void setActivity(OrderConfirmActivity activity) {
      this.activity = Preconditions.checkNotNull(activity);
    }
  }

  /**
   * The constructor ignores the builder, and injection installs only a fragment dispatcher.
   */
  private final class OrderConfirmSubcomponentImpl
      implements OrderConfirmActivityModule.Subcomponent {
    private OrderConfirmSubcomponentImpl(OrderConfirmSubcomponentBuilder builder) {
    }

    /**
     * The same eight shared fragment builders as the other non-main activities.
     */
    private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> createFragmentInjectors() {
      return MapBuilder
          .<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>newMapBuilder(
              8)
          .put(ConversationFragment.class, (Provider) conversationBuilder)
          .put(NearbyFragment.class, (Provider) nearbyBuilder)
          .put(TalentDetailFragment.class, (Provider) talentDetailSubcomponentBuilder)
          .put(OrderFragment.class, (Provider) orderFragmentSubcomponentBuilder)
          .put(PayFragment.class, (Provider) payFragmentSubcomponentBuilder)
          .put(UserInfoFragment.class, (Provider) userInfoFragmentSubcomponentBuilder)
          .put(FollowListFragment.class, (Provider) followListFragmentSubcomponentBuilder)
          .put(MyTicketListFragment.class, (Provider) myTicketListSubcomponentBuilder).build();
    }

    private DispatchingAndroidInjector<Fragment> createFragmentInjector() {
      return DispatchingAndroidInjector_Factory.<Fragment>newDispatchingAndroidInjector(
          createFragmentInjectors());
    }

    @Override
    public void inject(OrderConfirmActivity activity) {
      injectFragmentInjector(activity);
    }

    /**
     * Installs the dispatcher through FragmentInjector.injectFragment.
     */
    private OrderConfirmActivity injectFragmentInjector(OrderConfirmActivity instance) {
      FragmentInjector.injectFragment(instance, createFragmentInjector());
      return instance;
    }
  }

  /**
   * Seed-then-build builder for UserInfoActivity. It fails in build when nothing was seeded.
   */
  private final class UserInfoActivitySubcomponentBuilder
      extends UserInfoActivityModule.Subcomponent.Builder {
    private UserInfoActivity activity;

    @Override
    public AndroidInjector<UserInfoActivity> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(UserInfoActivity instance) {
      setActivity(instance);
    }

    public UserInfoActivityModule.Subcomponent buildSubcomponent() {
      if (activity == null) {
        throw new IllegalStateException(UserInfoActivity.class.getCanonicalName() + " must be set");
      }
      return new UserInfoActivitySubcomponentImpl(this);
    }

    public void setActivity(UserInfoActivity activity) {
      this.activity = Preconditions.checkNotNull(activity);
    }
  }

  /**
   * No state of its own. It only supplies a fragment dispatcher over the eight shared builders.
   */
  private final class UserInfoActivitySubcomponentImpl
      implements UserInfoActivityModule.Subcomponent {
    private UserInfoActivitySubcomponentImpl(UserInfoActivitySubcomponentBuilder builder) {
    }

    /**
     * The same eight-entry shared fragment map, rebuilt each time it is called.
     */
    private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> createFragmentInjectors() {
      return MapBuilder
          .<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>newMapBuilder(
              8)
          .put(ConversationFragment.class, (Provider) conversationBuilder)
          .put(NearbyFragment.class, (Provider) nearbyBuilder)
          .put(TalentDetailFragment.class, (Provider) talentDetailSubcomponentBuilder)
          .put(OrderFragment.class, (Provider) orderFragmentSubcomponentBuilder)
          .put(PayFragment.class, (Provider) payFragmentSubcomponentBuilder)
          .put(UserInfoFragment.class, (Provider) userInfoFragmentSubcomponentBuilder)
          .put(FollowListFragment.class, (Provider) followListFragmentSubcomponentBuilder)
          .put(MyTicketListFragment.class, (Provider) myTicketListSubcomponentBuilder).build();
    }

    private DispatchingAndroidInjector<Fragment> createFragmentInjector() {
      return DispatchingAndroidInjector_Factory.<Fragment>newDispatchingAndroidInjector(
          createFragmentInjectors());
    }

    @Override
    public void inject(UserInfoActivity activity) {
      injectFragmentInjector(activity);
    }

    /**
     * Goes through UserInfoActivityInjector rather than the shared FragmentInjector.
     */
    private UserInfoActivity injectFragmentInjector(UserInfoActivity instance) {
      UserInfoActivityInjector.injectFragmentInjector(instance, createFragmentInjector());
      return instance;
    }
  }

  /**
   * Seed-then-build builder for FollowerListActivity, with the same null check as its siblings.
   */
  private final class FollowerListSubcomponentBuilder
      extends FollowerListActivityModule.Subcomponent.Builder {
    private FollowerListActivity activity;

    @Override
    public AndroidInjector<FollowerListActivity> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(FollowerListActivity instance) {
      setActivity(instance);
    }

    public FollowerListActivityModule.Subcomponent buildSubcomponent() {
      if (activity == null) {
        throw new IllegalStateException(
            FollowerListActivity.class.getCanonicalName() + " must be set");
      }
      return new FollowerListSubcomponentImpl(this);
    }

    public void setActivity(FollowerListActivity activity) {
      this.activity = Preconditions.checkNotNull(activity);
    }
  }

  /**
   * The constructor ignores the builder. Injection installs an eight-entry fragment dispatcher.
   */
  private final class FollowerListSubcomponentImpl
      implements FollowerListActivityModule.Subcomponent {
    private FollowerListSubcomponentImpl(FollowerListSubcomponentBuilder builder) {
    }

    /**
     * Each entry value is a root-level builder provider, so every FollowerListActivity shares the
     * same provider objects with the other activities.
     */
    private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> createFragmentInjectors() {
      return MapBuilder
          .<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>newMapBuilder(
              8)
          .put(ConversationFragment.class, (Provider) conversationBuilder)
          .put(NearbyFragment.class, (Provider) nearbyBuilder)
          .put(TalentDetailFragment.class, (Provider) talentDetailSubcomponentBuilder)
          .put(OrderFragment.class, (Provider) orderFragmentSubcomponentBuilder)
          .put(PayFragment.class, (Provider) payFragmentSubcomponentBuilder)
          .put(UserInfoFragment.class, (Provider) userInfoFragmentSubcomponentBuilder)
          .put(FollowListFragment.class, (Provider) followListFragmentSubcomponentBuilder)
          .put(MyTicketListFragment.class, (Provider) myTicketListSubcomponentBuilder).build();
    }

    private DispatchingAndroidInjector<Fragment> createFragmentInjector() {
      return DispatchingAndroidInjector_Factory.<Fragment>newDispatchingAndroidInjector(
          createFragmentInjectors());
    }

    @Override
    public void inject(FollowerListActivity activity) {
      injectFragmentInjector(activity);
    }

    /**
     * Uses FragmentInjector.injectFragment, like the talent and order-confirm activities.
     */
    private FollowerListActivity injectFragmentInjector(FollowerListActivity instance) {
      FragmentInjector.injectFragment(instance, createFragmentInjector());
      return instance;
    }
  }

  /**
   * Seed-then-build builder for TicketActivity, which throws when unseeded.
   */
  private final class TicketActivitySubcomponentBuilder
      extends TicketActivityModule.Subcomponent.Builder {
    private TicketActivity activity;

    @Override
    public AndroidInjector<TicketActivity> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(TicketActivity instance) {
      setActivity(instance);
    }

    public TicketActivityModule.Subcomponent buildSubcomponent() {
      if (activity == null) {
        throw new IllegalStateException(TicketActivity.class.getCanonicalName() + " must be set");
      }
      return new TicketActivitySubcomponentImpl(this);
    }

    public void setActivity(TicketActivity activity) {
      this.activity = Preconditions.checkNotNull(activity);
    }
  }

  /**
   * No fields. It only supplies the eight shared fragment builders through a dispatcher.
   */
  private final class TicketActivitySubcomponentImpl
      implements TicketActivityModule.Subcomponent {
    private TicketActivitySubcomponentImpl(TicketActivitySubcomponentBuilder builder) {
    }

    /**
     * Eight entries, so MyTicketListFragment is resolvable here through the root's shared builder
     * provider.
     */
    private Map<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>> createFragmentInjectors() {
      return MapBuilder
          .<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>newMapBuilder(
              8)
          .put(ConversationFragment.class, (Provider) conversationBuilder)
          .put(NearbyFragment.class, (Provider) nearbyBuilder)
          .put(TalentDetailFragment.class, (Provider) talentDetailSubcomponentBuilder)
          .put(OrderFragment.class, (Provider) orderFragmentSubcomponentBuilder)
          .put(PayFragment.class, (Provider) payFragmentSubcomponentBuilder)
          .put(UserInfoFragment.class, (Provider) userInfoFragmentSubcomponentBuilder)
          .put(FollowListFragment.class, (Provider) followListFragmentSubcomponentBuilder)
          .put(MyTicketListFragment.class, (Provider) myTicketListSubcomponentBuilder).build();
    }

    private DispatchingAndroidInjector<Fragment> createFragmentInjector() {
      return DispatchingAndroidInjector_Factory.<Fragment>newDispatchingAndroidInjector(
          createFragmentInjectors());
    }

    @Override
    public void inject(TicketActivity activity) {
      injectFragmentInjector(activity);
    }

    /**
     * Goes through TicketActivityInjector, a per-activity injector like those for MainActivity and
     * UserInfoActivity.
     */
    private TicketActivity injectFragmentInjector(TicketActivity instance) {
      TicketActivityInjector.injectFragmentInjector(instance, createFragmentInjector());
      return instance;
    }
  }

  /**
   * Root-level builder, so a ConversationFragment under any of the six activities is built through
   * this class. The fragment must be seeded before build.
   */
  private final class ConversationSubcomponentBuilder
      extends ConversationFragmentModule.Subcomponent.Builder {
    private ConversationFragment fragment;

    @Override
    public AndroidInjector<ConversationFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(ConversationFragment instance) {
      setFragment(instance);
    }

    public ConversationFragmentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(
            ConversationFragment.class.getCanonicalName() + " must be set");
      }
      return new ConversationSubcomponentImpl(this);
    }

    public void setFragment(ConversationFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Binds the seeded fragment as the conversation view and memoizes one ChatPresenterImpl for this
   * subcomponent.
   */
  private final class ConversationSubcomponentImpl
      implements ConversationFragmentModule.Subcomponent {
    private Provider<ConversationFragment> fragmentProvider;

    private Provider<ConversationContract.ConversationView> providesViewProvider;

    private Provider<ChatPresenterImpl> providesPresenterProvider;

    private ConversationSubcomponentImpl(ConversationSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ConversationSubcomponentBuilder builder) {
      // Wraps the seeded fragment, which the builder has already checked for null, so every get()
      // returns that same fragment.
      this.fragmentProvider = InstanceFactory.create(builder.fragment);
      // The raw cast lets the fragment provider serve as the ConversationView provider. This
      // relies on ConversationFragment implementing ConversationContract.ConversationView.
      this.providesViewProvider =
          DoubleCheck.provider((Provider) fragmentProvider);
      // Memoized, so repeated get() calls on this subcomponent return one presenter. A new
      // fragment injection gets a new subcomponent and thus a new presenter.
      this.providesPresenterProvider =
          DoubleCheck.provider(ChatPresenterFactory.create(providesViewProvider));
    }

    @Override
    public void inject(ConversationFragment fragment) {
      injectPresenter(fragment);
    }

    /**
     * The first get() here constructs the presenter with the fragment as its view.
     */
    private ConversationFragment injectPresenter(ConversationFragment instance) {
      ConversationFragmentInjector.injectPresenter(instance, providesPresenterProvider.get());
      return instance;
    }
  }

  /**
   * Root-level builder for NearbyFragment. It rejects a null seed and an unseeded build.
   */
  private final class NearbyFragmentSubcomponentBuilder
      extends NearbyFragmentModule.Subcomponent.Builder {
    private NearbyFragment fragment;

    @Override
    public AndroidInjector<NearbyFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(NearbyFragment instance) {
      setFragment(instance);
    }

    public NearbyFragmentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(NearbyFragment.class.getCanonicalName() + " must be set");
      }
      return new NearbyFragmentSubcomponentImpl(this);
    }

    public void setFragment(NearbyFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Exposes the concrete NearbyPeoplePresenter as the PeoplePresenter interface. Only the
   * interface binding is memoized.
   */
  private final class NearbyFragmentSubcomponentImpl
      implements NearbyFragmentModule.Subcomponent {
    private Provider<NearbyFragment> fragmentProvider;

    private Provider<PeopleContract.PeopleListView> providesViewProvider;

    private Provider<NearbyPeoplePresenter> presenterProvider;

    private Provider<PeopleContract.PeoplePresenter> providePresenterProvider;

    private NearbyFragmentSubcomponentImpl(NearbyFragmentSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final NearbyFragmentSubcomponentBuilder builder) {
      // Wraps the seeded fragment so the view binding below can hand it out as PeopleListView.
      this.fragmentProvider = InstanceFactory.create(builder.fragment);
      this.providesViewProvider =
          DoubleCheck.provider((Provider) fragmentProvider);
      // The presenter factory itself is unscoped. The DoubleCheck wrapper below is what makes the
      // presenter single within this subcomponent. It also draws the ApiService and
      // LocationProvider singletons from the app component.
      this.presenterProvider =
          PresenterFactory.create(
              providesViewProvider, apiProvider, locationProvider);
      // This memoized interface binding is the one injection reads, so get() on it always returns
      // the same presenter within this subcomponent.
      this.providePresenterProvider =
          DoubleCheck.provider((Provider) presenterProvider);
    }

    @Override
    public void inject(NearbyFragment fragment) {
      injectFragment(fragment);
    }

    /**
     * Installs the memoized presenter. The first call triggers construction with the fragment, the
     * ApiService and the LocationProvider.
     */
    private NearbyFragment injectFragment(NearbyFragment instance) {
      NearbyFragmentInjector.injectFragment(instance, providePresenterProvider.get());

      return instance;
    }
  }

  /**
   * Root-level builder for TalentDetailFragment. build fails when nothing was seeded.
   */
  private final class TalentDetailSubcomponentBuilder
      extends TalentDetailFragmentModule.Subcomponent.Builder {
    private TalentDetailFragment fragment;

    @Override
    public AndroidInjector<TalentDetailFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(TalentDetailFragment instance) {
      setFragment(instance);
    }

    public TalentDetailFragmentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(
            TalentDetailFragment.class.getCanonicalName() + " must be set");
      }
      return new TalentDetailSubcomponentImpl(this);
    }

    public void setFragment(TalentDetailFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Like the recommend-list subcomponent, it keeps the seeded fragment and builds an unmemoized
   * presenter on demand.
   */
  private final class TalentDetailSubcomponentImpl
      implements TalentDetailFragmentModule.Subcomponent {
    private TalentDetailFragment fragment;

    private TalentDetailSubcomponentImpl(TalentDetailSubcomponentBuilder builder) {
      initialize(builder);
    }

    private TalentDetailPresenter createPresenter() {
      // Builds a new presenter on each call from the seeded fragment. Its field is filled after
      // construction with the app-wide ApiService singleton.
      return injectObjectPresenter(TalentPresenterFactory.create(fragment));
    }

    /**
     * Copies the seeded fragment, which createPresenter passes to TalentPresenterFactory.
     */
    private void initialize(final TalentDetailSubcomponentBuilder builder) {
      this.fragment = builder.fragment;
    }

    @Override
    public void inject(TalentDetailFragment fragment) {
      injectPresenter(fragment);
    }

    /**
     * Sets the presenter's field through TalentPresenterMembersInjector.injectApp, handing it the
     * app-wide ApiService.
     */
    private TalentDetailPresenter injectObjectPresenter(TalentDetailPresenter instance) {
      TalentPresenterMembersInjector.injectApp(instance, apiProvider.get());

      return instance;
    }

    /**
     * One inject creates and installs exactly one new TalentDetailPresenter.
     */
    private TalentDetailFragment injectPresenter(TalentDetailFragment instance) {
      TalentDetailFragmentInjector.injectPresenter(instance, createPresenter());
      return instance;
    }
  }

  /**
   * Root-level builder for OrderFragment, with the usual seed check.
   */
  private final class OrderFragmentSubcomponentBuilder
      extends OrderFragmentModule.Subcomponent.Builder {
    private OrderFragment fragment;

    @Override
    public AndroidInjector<OrderFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(OrderFragment instance) {
      setFragment(instance);
    }

    public OrderFragmentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(OrderFragment.class.getCanonicalName() + " must be set");
      }
      return new OrderFragmentSubcomponentImpl(this);
    }

    public void setFragment(OrderFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Binds the fragment as OrderContract.View and exposes the concrete OrderPresenter through a
   * memoized OrderContract.Presenter binding.
   */
  private final class OrderFragmentSubcomponentImpl implements OrderFragmentModule.Subcomponent {
    private Provider<OrderFragment> fragmentProvider;

    private Provider<OrderContract.View> provideViewProvider;

    private Provider<OrderPresenter> orderPresenterProvider;

    private Provider<OrderContract.Presenter> providePresenterProvider;

    private OrderFragmentSubcomponentImpl(OrderFragmentSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final OrderFragmentSubcomponentBuilder builder) {
      // InstanceFactory returns the same seeded fragment on every get().
      this.fragmentProvider = InstanceFactory.create(builder.fragment);
      this.provideViewProvider =
          DoubleCheck.provider(
              (Provider) fragmentProvider);
      // Same pattern as the nearby screen: an unscoped factory made single by the interface
      // binding below. The presenter gets the fragment as its view and the app-wide ApiService.
      this.orderPresenterProvider =
          OrderPresenterFactory.create(provideViewProvider, apiProvider);
      // The raw cast widens the concrete presenter provider to the interface type. Wrapping it
      // makes the presenter single per subcomponent.
      this.providePresenterProvider =
          DoubleCheck.provider((Provider) orderPresenterProvider);
    }

    @Override
    public void inject(OrderFragment fragment) {
      injectPresenter(fragment);
    }

    /**
     * The first get() here builds the OrderPresenter with the fragment and the ApiService.
     */
    private OrderFragment injectPresenter(OrderFragment instance) {
      OrderFragmentInjector.injectPresenter(instance, providePresenterProvider.get());
      return instance;
    }
  }

  /**
   * Root-level builder for PayFragment. An unseeded build throws IllegalStateException.
   */
  private final class PayFragmentSubcomponentBuilder
      extends PayFragmentModule.Subcomponent.Builder {
    private PayFragment fragment;

    @Override
    public AndroidInjector<PayFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(PayFragment instance) {
      setFragment(instance);
    }

    public PayFragmentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(PayFragment.class.getCanonicalName() + " must be set");
      }
      return new PayFragmentSubcomponentImpl(this);
    }

    public void setFragment(PayFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Unlike the order and nearby subcomponents, it memoizes the concrete OrderPayPresenter
   * directly, with no separate interface binding.
   */
  private final class PayFragmentSubcomponentImpl implements PayFragmentModule.Subcomponent {
    private Provider<PayFragment> fragmentProvider;

    private Provider<OrderContract2.PayView> provideViewProvider;

    private Provider<OrderPayPresenter> presenterProvider;

    private PayFragmentSubcomponentImpl(PayFragmentSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final PayFragmentSubcomponentBuilder builder) {
      this.fragmentProvider = InstanceFactory.create(builder.fragment);
      // This provider yields the fragment itself, which the presenter factory below uses as the
      // PayView. It relies on PayFragment implementing OrderContract2.PayView.
      this.provideViewProvider = DoubleCheck.provider((Provider) fragmentProvider);
      // The presenter receives the fragment as its PayView and the app-wide ApiService.
      this.presenterProvider =
          DoubleCheck.provider(
              PayPresenterFactory.create(provideViewProvider, apiProvider));
    }

    @Override
    public void inject(PayFragment fragment) {
      injectFragment(fragment);
    }

    private PayFragment injectFragment(PayFragment instance) {
      // The presenter is memoized per subcomponent. The helper is the app-wide ImageLoader
      // singleton, the same instance getGlideRequests returns.
      PayFragmentInjector.injectPresenter(instance, presenterProvider.get());
      PayFragmentInjector.injectHelper(instance, imageLoaderProvider.get());
      return instance;
    }
  }

  /**
   * Root-level builder for UserInfoFragment, with the same seed check.
   */
  private final class UserInfoFragmentSubcomponentBuilder
      extends UserInfoFragmentModule.Subcomponent.Builder {
    private UserInfoFragment fragment;

    @Override
    public AndroidInjector<UserInfoFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(UserInfoFragment instance) {
      setFragment(instance);
    }

    public UserInfoFragmentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(UserInfoFragment.class.getCanonicalName() + " must be set");
      }
      return new UserInfoFragmentSubcomponentImpl(this);
    }

    public void setFragment(UserInfoFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Binds the fragment as the user-info view and exposes a memoized
   * UserInfoContract.UserInfoPresenter.
   */
  private final class UserInfoFragmentSubcomponentImpl
      implements UserInfoFragmentModule.Subcomponent {
    private Provider<UserInfoFragment> fragmentProvider;

    private Provider<UserInfoContract.UserInfoView> provideViewProvider;

    private Provider<UserInfoPresenter> presenterProvider;

    private Provider<UserInfoContract.UserInfoPresenter> providePresenterProvider;

    private UserInfoFragmentSubcomponentImpl(UserInfoFragmentSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final UserInfoFragmentSubcomponentBuilder builder) {
      this.fragmentProvider = InstanceFactory.create(builder.fragment);
      this.provideViewProvider =
          DoubleCheck.provider((Provider) fragmentProvider);
      // This factory takes only the view provider, so this presenter gets no ApiService from this
      // component.
      this.presenterProvider =
          UserInfoPresenterFactory.create(provideViewProvider);
      // Memoizing the interface binding makes one presenter per subcomponent, even though the
      // factory above is unscoped.
      this.providePresenterProvider =
          DoubleCheck.provider((Provider) presenterProvider);
    }

    @Override
    public void inject(UserInfoFragment fragment) {
      injectPresenter(fragment);
    }

    /**
     * The first get() constructs the UserInfoPresenter around the seeded fragment.
     */
    private UserInfoFragment injectPresenter(UserInfoFragment instance) {
      UserInfoFragmentInjector.injectPresenter(instance, providePresenterProvider.get());
      return instance;
    }
  }

  /**
   * Builder for FollowListFragment, exposed as the UserSubcomponentModule builder and seeded the
   * same way as the others.
   */
  private final class FollowListSubcomponentBuilder
      extends UserSubcomponentModule.Subcomponent.Builder {
    private FollowListFragment fragment;

    @Override
    public AndroidInjector<FollowListFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(FollowListFragment instance) {
      setFragment(instance);
    }

    public UserSubcomponentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(FollowListFragment.class.getCanonicalName() + " must be set");
      }
      return new FollowListSubcomponentImpl(this);
    }

    public void setFragment(FollowListFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Holds the seeded fragment and creates presenters directly, without any factory or field
   * injection.
   */
  private final class FollowListSubcomponentImpl implements UserSubcomponentModule.Subcomponent {
    private FollowListFragment fragment;

    private FollowListSubcomponentImpl(FollowListSubcomponentBuilder builder) {
      initialize(builder);
    }

    /**
     * Calls the constructor directly with the seeded fragment. Each call returns a new presenter
     * with no fields injected.
     */
    private FollowListPresenter createPresenter() {
      return new FollowListPresenter(fragment);
    }

    private void initialize(final FollowListSubcomponentBuilder builder) {
      this.fragment = builder.fragment;
    }

    @Override
    public void inject(FollowListFragment fragment) {
      injectFragment(fragment);
    }

    /**
     * Installs the presenter through FragmentFieldInjector. A repeated inject would replace it
     * with another new instance.
     */
    private FollowListFragment injectFragment(FollowListFragment instance) {
      FragmentFieldInjector.injectPresenter(instance, createPresenter());
      return instance;
    }
  }

  /**
   * Root-level builder for MyTicketListFragment, which throws when no fragment was seeded.
   */
  private final class MyTicketListSubcomponentBuilder
      extends MyTicketListFragmentModule.Subcomponent.Builder {
    private MyTicketListFragment fragment;

    @Override
    public AndroidInjector<MyTicketListFragment> build() {
      return buildSubcomponent();
    }

    @Override
    public void seedInstance(MyTicketListFragment instance) {
      setFragment(instance);
    }

    public MyTicketListFragmentModule.Subcomponent buildSubcomponent() {
      if (fragment == null) {
        throw new IllegalStateException(
            MyTicketListFragment.class.getCanonicalName() + " must be set");
      }
      return new MyTicketListSubcomponentImpl(this);
    }

    public void setFragment(MyTicketListFragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
    }
  }

  /**
   * Memoizes one CouponListPresenter per subcomponent, built from the fragment and the ApiService.
   */
  private final class MyTicketListSubcomponentImpl
      implements MyTicketListFragmentModule.Subcomponent {
    private Provider<MyTicketListFragment> fragmentProvider;

    private Provider<CouponListPresenter> couponListPresenterProvider;

    private MyTicketListSubcomponentImpl(MyTicketListSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final MyTicketListSubcomponentBuilder builder) {
      // The presenter built from this provider is memoized per subcomponent. It also receives the
      // app-wide ApiService.
      this.fragmentProvider = InstanceFactory.create(builder.fragment);
      // The fragment itself is handed over as the ticket view.
      this.couponListPresenterProvider =
          DoubleCheck.provider(
              TicketsPresenterFactory.newFactory(
                  (Provider<TicketContract.TicketView>) (Provider) fragmentProvider,
                  apiProvider));
    }

    @Override
    public void inject(MyTicketListFragment fragment) {
      injectMyTicketListFragment(fragment);
    }

    /**
     * The first get() builds the presenter. Later injections through this subcomponent would reuse
     * that same presenter.
     */
    private MyTicketListFragment injectMyTicketListFragment(MyTicketListFragment instance) {
      TicketListFragmentInjector.injectPresenter(instance, couponListPresenterProvider.get());
      return instance;
    }
  }
}
