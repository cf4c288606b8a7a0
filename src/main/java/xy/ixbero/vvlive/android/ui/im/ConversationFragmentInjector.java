package xy.ixbero.vvlive.android.ui.im;

public final class ConversationFragmentInjector{
	/**
	 * Hands p to the fragment through its setPresenter.
	 */
	public static void injectPresenter(ConversationFragment target,ConversationContract.ConversationPresenter p){
		target.setPresenter(p);
	}
}
