/*
 * Supplies the Post from the FlowModel's getFlow, and rejects null with a NullPointerException
 * whose message names the provides-method contract.
 */
package xy.ixbero.vvlive.android.ui.flow;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import xy.ixbero.vvlive.android.model2.Post;

public final class FlowRepositoryFactory implements Factory<Post>{

	private final FlowModel module;


	@Override
	public Post get(){
		return provideRepository();
	}

	public FlowRepositoryFactory(FlowModel module){
		this.module = module;
	}

	/**
	 * There is no caching here; FlowComponentImpl wraps this factory so that getFlow is called at
	 * most once per component.
	 */
	public Post provideRepository(){
		return Preconditions.checkNotNull(module.getFlow(), "Cannot return null from a non-@Nullable @Provides method");
	}

	public static Factory<Post> create(FlowModel module){
		return new FlowRepositoryFactory(module);
	}
}
