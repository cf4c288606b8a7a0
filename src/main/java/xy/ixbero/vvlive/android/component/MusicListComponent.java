/*
 * Gives a MusicListFragment its MusicListContract.Presenter, built from a MusicViewWrapper module.
 * The chain runs from the module to a memoized View2, then to a SongLoader provider, then to the
 * memoized presenter that inject hands to the fragment. build demands both the module and an
 * AppComponent, which are set through viewProvider and appComponent.
 */
package xy.ixbero.vvlive.android.component;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import xy.ixbero.vvlive.android.media.music.MusicAdapterFactory;
import xy.ixbero.vvlive.android.media.music.MusicListContract;
import xy.ixbero.vvlive.android.media.music.MusicListFragment;
import xy.ixbero.vvlive.android.media.music.MusicListInjector;
import xy.ixbero.vvlive.android.media.music.MusicListenerFactory;
import xy.ixbero.vvlive.android.media.music.MusicPresenterFactory;
import xy.ixbero.vvlive.android.media.music.MusicViewWrapper;
import xy.ixbero.vvlive.android.media.music.SongLoader;

public final class MusicListComponent implements MusicListFragmentInjector {
  private Provider<MusicListContract.View2> viewProvider;

  private Provider<SongLoader> presenterProvider;

  private Provider<MusicListContract.Presenter> adapterProvider;

  private MusicListComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.viewProvider = DoubleCheck.provider(MusicListenerFactory.createFactory(builder.module));

    // Not wrapped in DoubleCheck, so any caching of the SongLoader is left to
    // MusicPresenterFactory. It must follow viewProvider, which it receives.
    this.presenterProvider = MusicPresenterFactory.createFactory(viewProvider);

    // Memoized, so every fragment injected by one component receives the same presenter object.
    this.adapterProvider =
        DoubleCheck.provider(MusicAdapterFactory.createFactory(builder.module, presenterProvider));
  }

  @Override
  public void inject(MusicListFragment fragment) {
    injectMusicListFragment(fragment);
  }

  private MusicListFragment injectMusicListFragment(MusicListFragment instance) {
    // The first inject is what builds the presenter; later ones reuse the cached one.
    MusicListInjector.inject(instance, adapterProvider.get());
    return instance;
  }

  public static final class Builder {
    private MusicViewWrapper module;

    private AppComponent parentComponent;

    private Builder() {}

    public MusicListFragmentInjector build() {
      if (module == null) {
        throw new IllegalStateException(
            MusicViewWrapper.class.getCanonicalName() + " must be set");
      }
      if (parentComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new MusicListComponent(this);
    }

    /**
     * Despite its name, this sets the module, rejecting null with NullPointerException.
     */
    public Builder viewProvider(MusicViewWrapper module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    public Builder appComponent(AppComponent parentComponent) {
      this.parentComponent = Preconditions.checkNotNull(parentComponent);
      return this;
    }
  }
}
