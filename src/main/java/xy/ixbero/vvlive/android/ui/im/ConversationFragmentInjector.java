package xy.ixbero.vvlive.android.ui.im;

public final class ConversationFragmentInjector{
	/**
	 * Stores p directly on the fragment, so null passes through.
	 */
	public static void injectPresenter(ConversationFragment target,ConversationContract.ConversationPresenter p){
		target.presenter = p;
	}
}
