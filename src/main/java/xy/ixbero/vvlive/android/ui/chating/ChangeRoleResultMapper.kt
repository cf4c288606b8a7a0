/*
 * Ignores the role-change result and returns the MicInfo given at construction, so the chain
 * carries the original assignment forward.
 */
package xy.ixbero.vvlive.android.ui.chating

import com.tencent.livesdk.ILVChangeRoleRes
import io.reactivex.functions.Function
import xy.ixbero.vvlive.android.enums.MicInfo

internal class ChangeRoleResultMapper(private val applied: MicInfo) : Function<ILVChangeRoleRes, MicInfo> {
	override fun apply(t: ILVChangeRoleRes): MicInfo {
		return applied
	}
}
