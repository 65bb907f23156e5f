package valvadex.agent;

public class ClassDesc {
	public String superName;
	public String[] interfaces;

	public ClassDesc(String superName, String[] interfaces) {
		this.superName = superName;
		this.interfaces = interfaces;
	}
}
