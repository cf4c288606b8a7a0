/*
 * Creates a new ChatPresenterImpl on each get, passing it the conversation view taken from the
 * given provider.
 */
package xy.ixbero.vvlive.android.ui.im;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ChatPresenterFactory implements Factory<ChatPresenterImpl>{

	private final Provider<ConversationContract.ConversationView> viewProvider;


	@Override
	public ChatPresenterImpl get(){
		return providePresenter();
	}

	public ChatPresenterFactory(Provider<ConversationContract.ConversationView> viewProvider){
		this.viewProvider = viewProvider;
	}

	/**
	 * There is no memoization here, so sharing one presenter needs a caching provider around this
	 * factory.
	 */
	public ChatPresenterImpl providePresenter(){
		return new ChatPresenterImpl(viewProvider.get());
	}

	public static Factory<ChatPresenterImpl> create(Provider<ConversationContract.ConversationView> viewProvider){
		return new ChatPresenterFactory(viewProvider);
	}
}
