package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.asm.IASM;
import valvadex.agent.open.OpenMxEng;

public class Agent {
	public static void premain(String args, Instrumentation inst) {
		Configure.getInstance();
		Logger.println("valvadex agent started (" + IASM.getAsm() + ")");
		inst.addTransformer(new AgentTransformer());
		OpenMxEng.getInstance();
	}
}
