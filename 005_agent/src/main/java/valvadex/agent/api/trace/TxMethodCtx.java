package valvadex.agent.api.trace;

import valvadex.lang.step.MethodStep;
import valvadex.util.DateUtil;

public class TxMethodCtx {
	public final MethodStep step;
	public final long start = DateUtil.now();

	public TxMethodCtx(MethodStep step) {
		this.step = step;
	}
}
